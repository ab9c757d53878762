// Stand-in for the ad SDK's banner view, which no registry serves: it keeps the banner's place,
// 320 by 50 dp, loads nothing and shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * The size and ad unit id are ignored, whereas the SDK's view uses them to request its banner.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Converts dp to pixels: at density 2 it measures 640 by 100. The measure specs are never
		// consulted, and the casts truncate fractions.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (320 * density), (int) (50 * density));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
