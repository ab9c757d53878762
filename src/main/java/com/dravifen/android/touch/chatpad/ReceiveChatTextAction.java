/*
 * Turns an incoming chat message, delivered as intent extras, into a status-bar notification.
 * onCreate reads the sender and text, then showNotification builds a notification that vibrates
 * and opens ChatPad when tapped.
 */
package com.dravifen.android.touch.chatpad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravifen.android.chatpad.R;

public class ReceiveChatTextAction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both values come from the launching intent's extras; a missing key yields a null string
		// that is passed straight on to the notification.
		Bundle extras = getIntent().getExtras();
		String messageText = extras.getString("message");
		String from = extras.getString("from");

		this.showNotification(from, messageText);

	}

	protected void showNotification(CharSequence from,
			CharSequence messageText) {

		NotificationManager nm =
			(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
				new Intent(this, ChatPad.class), 0);
		
		// The ticker text is the about_authors string resource, formatted with the message text as
		// its argument.
		String tickerText = this.getString(R.string.about_authors, messageText);
		Notification notif = new Notification(
				R.drawable.logo_actionbar,
				tickerText,
				System.currentTimeMillis());
		
		notif.setLatestEventInfo(this, from, messageText, contentIntent);
		// The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate 250,
		// wait 100, vibrate 500.
		notif.vibrate = new long[]{100, 250, 100, 500};
		// A fixed id means each new message replaces the previous notification instead of adding
		// another.
		nm.notify(R.string.about_authors, notif);
		
	}

}
