package com.dravifen.android.chatpad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;

/** What the screens show, read back for the tests. */
public class Screens {

	/** The resource that a drawable was loaded from. */
	public static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}
}
