/*
 * Loads the preference xml named by the caller's panel extra, or the connection panel when the
 * extra is absent. Its values go to the default preferences that SettingsManager watches.
 */
package com.googlecode.evtevik.panels;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravifen.android.chatpad.R;

/**
 * Shows the settings panel named by the extra "panel", an xml resource.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getIntent().getIntExtra("panel", R.xml.prefs_connection));
	}
}
