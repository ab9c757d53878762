/*
 * Toast.makeText needs a thread with a Looper, so this should run on one, such as the main thread.
 * It shows the text for the short duration.
 */
package com.googlecode.evtevik.tools;

import android.content.Context;
import android.widget.Toast;

/** Shows a text as a toast on the thread that runs it. */
public class DisplayToast implements Runnable {

	private final String mText;
	private final Context mContext;

	/** The tag names the caller; the toast shows the text alone. */
	public DisplayToast(String text, String tag, Context ctx) {
		mText = text;
		mContext = ctx;
	}

	@Override
	public void run() {
		Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
	}
}
