// Stand-in for the ad SDK's banner sizes (see AdView).
package com.google.ads;

public class AdSize {

	/**
	 * BANNER carries no dimensions here, whereas the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
