/*
 * Preference change listener whose callback does nothing, so registering it leaves changes
 * unhandled.
 */
package com.googlecode.evtevik.panels;

import android.content.SharedPreferences;

public class StateListener_SP_SETTINGS implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// preference changes are not handled here
	}

}
