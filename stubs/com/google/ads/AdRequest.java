// Stand-in for the ad SDK's request (see AdView): it carries nothing, since no ad is loaded.
package com.google.ads;

public class AdRequest {

	/**
	 * The device id is dropped here, whereas the ad SDK's request keeps it.
	 */
	public void addTestDevice(String deviceId) {
	}
}
