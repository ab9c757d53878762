/*
 * Thin wrapper over android.util.Log, so callers pass only a message and every line carries the
 * same tag.
 */
package com.googlecode.evtevik;

/**
 * The service's log, written to Android's log under one tag.
 */
public class Log {

	private static final String TAG = "ChatPad";

	/** Nothing in the settings changes the log, so there is nothing to read from them. */
	public static void initialize(SettingsManager settingsManager) {
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}
}
