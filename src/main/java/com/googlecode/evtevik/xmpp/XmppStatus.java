/*
 * Keeps one process-wide record of the last connection state in a private preferences file, so the
 * value outlives this object and the service that wrote it.
 */
package com.googlecode.evtevik.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

/** The last connection state, kept across a restart of the service. */
public class XmppStatus {

	private static XmppStatus sXmppStatus;

	private final SharedPreferences mPreferences;

	private XmppStatus(Context ctx) {
		// The singleton keeps the application context rather than the caller's, so it never holds
		// on to an activity.
		mPreferences = ctx.getApplicationContext().getSharedPreferences("XmppStatus", Context.MODE_PRIVATE);
	}

	public static synchronized XmppStatus getInstance(Context ctx) {
		if (sXmppStatus == null) {
			sXmppStatus = new XmppStatus(ctx);
		}
		return sXmppStatus;
	}

	/** 1, disconnected, until a state is recorded. */
	public int getLastKnowState() {
		return mPreferences.getInt("state", 1);
	}

	public void setState(int state) {
		mPreferences.edit().putInt("state", state).commit();
	}
}
