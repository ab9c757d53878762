/*
 * Turns two chat broadcasts into per-buddy status-bar notifications. For text chat, onReceive
 * checks that the "message" extra is a list of strings with at least two entries, treating entry 0
 * as the buddy and entry 1 as the text, then appends it to the static messages list that ChatPad
 * receives in full. For handwriting chat, the "buddy" extra leads to a notification that opens
 * ResearchTouchActivity. onReceive stores ctx before calling either showNotification, since both
 * depend on it.
 */
package com.googlecode.evtevik.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravifen.android.chatpad.R;
import com.dravifen.android.touch.ResearchTouchActivity;
import com.dravifen.android.touch.chatpad.ChatPad;

import java.util.ArrayList;

public class IncomingReceiver extends BroadcastReceiver {

	public static String messageTotal = "";
	/**
	 * Shared by every broadcast in the process and only ever appended to here, so each ChatPad
	 * intent carries every message received so far, not only the buddy's latest.
	 */
	public static ArrayList<ArrayList<String>> messages = new ArrayList<ArrayList<String>>();
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Must run first: both showNotification overloads read ctx.
		ctx = context;

		String action = intent.getAction();

		if ("com.dravifen.android.intent.action.TEXT_CHAT_RECEIVED".equals(action)) {

			Bundle extras = intent.getExtras();
			Object extra = extras == null ? null : extras.get("message");
			if (!(extra instanceof ArrayList)) {
				return;
			}
			ArrayList<?> raw = (ArrayList<?>) extra;
			if (raw.size() < 2) {
				return;
			}
			// Null entries pass this check; only non-String objects reject the whole broadcast.
			for (Object item : raw) {
				if (item != null && !(item instanceof String)) {
					return;
				}
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> msg = (ArrayList<String>) raw;

			showNotification(msg);

		} else if ("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_RECEIVED"
				.equals(action)) {

			Bundle b = intent.getExtras();
			if (b == null) {
				return;
			}

			String buddy = b.getString("buddy");
			String message = b.getString("message");

			showNotification(buddy, message);

		}
	}

	protected void showNotification(ArrayList<String> msg) {
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		messages.add(msg);

		Intent pIntent = new Intent(ctx, ChatPad.class);
		// Passes the whole accumulated list, so the receiving activity can rebuild the
		// conversation history.
		pIntent.putExtra("messages", messages);
		pIntent.putExtra("buddy", msg.get(0));
		pIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Extras are ignored when matching, so the buddy's request code keeps one PendingIntent a
		// buddy, which FLAG_UPDATE_CURRENT gives the latest message's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, msg.get(0).hashCode(),
				pIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// notify
		String tickerText = "ChatPad Message";
		Notification notif = new Notification(R.drawable.logo_actionbar,
				tickerText, System.currentTimeMillis());

		notif.setLatestEventInfo(ctx, msg.get(0), msg.get(1), contentIntent);
		// Alternates off and on in milliseconds: wait 100, buzz 250, wait 100, buzz 500.
		notif.vibrate = new long[] { 100, 250, 100, 500 };

		// Tag is the buddy and id is fixed, so a new message from the same buddy replaces that
		// buddy's earlier notification.
		nm.notify(msg.get(0), R.string.about_authors, notif);

	}

	protected void showNotification(String buddy, String message) {
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent pIntent = new Intent(ctx, ResearchTouchActivity.class);
		pIntent.putExtra("buddy", buddy);
		pIntent.putExtra("handwriting_request", true);
		pIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, buddy.hashCode(),
				pIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// notify
		String tickerText = "ChatPad Message";
		Notification notif = new Notification(R.drawable.logo_actionbar,
				tickerText, System.currentTimeMillis());

		notif.setLatestEventInfo(ctx, buddy, "Request for Handwriting Chat",
				contentIntent);
		notif.vibrate = new long[] { 100, 250, 100, 500 };

		// Uses a different id from text chat, so one buddy can have a text and a handwriting
		// notification at the same time.
		nm.notify(buddy, R.string.real_time_notif, notif);
	}

}
