/*
 * Static helpers that reach MainService by explicit intents: send packs the text and recipient
 * under ACTION_SEND, and startSvcIntent starts the service with a bare action. setLocale resets
 * the resources' configuration to the default locale.
 */
package com.googlecode.evtevik.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.SettingsManager;

import java.util.Locale;

public class Tools {

	/**
	 * The platform line separator, for building multi-line texts.
	 */
	public static final String LineSep = System.getProperty("line.separator");

	/** Has MainService send the text to the given address. */
	public static void send(String message, String to, Context ctx) {
		Intent intent = new Intent(MainService.ACTION_SEND);
		intent.setClass(ctx, MainService.class);
		intent.putExtra("message", message);
		intent.putExtra("to", to);
		ctx.startService(intent);
	}

	public static void startSvcIntent(Context ctx, String action) {
		Intent intent = new Intent(action);
		intent.setClass(ctx, MainService.class);
		ctx.startService(intent);
	}

	/** The settings hold no language, so the context keeps the system's. */
	public static void setLocale(SettingsManager settingsManager, Context ctx) {
		Configuration config = ctx.getResources().getConfiguration();
		// Changes the configuration object that the resources return, then applies it through
		// updateConfiguration.
		config.locale = Locale.getDefault();
		ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
	}
}
