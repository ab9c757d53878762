/*
 * Process-wide singleton that caches the default SharedPreferences in public fields and reloads
 * all of them on any change. The constructor registers both listeners before the first import.
 * getSettingsManager keeps the first instance it builds, whichever context later callers pass.
 */
package com.googlecode.evtevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.evtevik.panels.StateListener_SP_SETTINGS;

/**
 * The app's settings, read from the default preferences that LoginActivity and Preferences write.
 * The fields follow each commit.
 */
public class SettingsManager {

	private static SettingsManager sSettingsManager;

	public String notifiedAddress;
	public String login;
	public String password;
	public boolean connectOnMainscreenShow;
	public boolean showStatusIcon;
	public String displayIconIndex;

	private final SharedPreferences mPreferences;
	private final StateListener_SP_SETTINGS mStateListener = new StateListener_SP_SETTINGS();
	/**
	 * Kept in a field because SharedPreferences holds registered listeners weakly; a listener
	 * passed without a strong reference could be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mReloadListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					importPreferences();
				}
			};

	private SettingsManager(Context ctx) {
		// The application context keeps the singleton from holding an activity.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		mPreferences.registerOnSharedPreferenceChangeListener(mStateListener);
		mPreferences.registerOnSharedPreferenceChangeListener(mReloadListener);
		importPreferences();
	}

	public static synchronized SettingsManager getSettingsManager(Context ctx) {
		if (sSettingsManager == null) {
			sSettingsManager = new SettingsManager(ctx);
		}
		return sSettingsManager;
	}

	private void importPreferences() {
		// Unset keys fall back to empty strings, false, and true for showStatusIcon.
		notifiedAddress = mPreferences.getString("notifiedAddress", "");
		// There is no separate login key; login always equals the notified address.
		login = notifiedAddress;
		password = mPreferences.getString("password", "");
		connectOnMainscreenShow = mPreferences.getBoolean("connectOnMainscreenShow", false);
		showStatusIcon = mPreferences.getBoolean("showStatusIcon", true);
		displayIconIndex = mPreferences.getString("displayIconIndex", "");
	}

	/**
	 * Each call returns a new editor. Once it commits, both listeners run and the fields reload.
	 */
	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}

	/**
	 * Drops the screens' state listener. The instance stays one for the process and its fields keep
	 * following each commit, since MainService holds it for its life.
	 */
	public void Destroy() {
		mPreferences.unregisterOnSharedPreferenceChangeListener(mStateListener);
	}
}
