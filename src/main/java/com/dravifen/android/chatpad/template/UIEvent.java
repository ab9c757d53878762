/*
 * Actions a screen sends to DBController; this one makes it save rows.
 */
package com.dravifen.android.chatpad.template;

public enum UIEvent
{
	BULLETIN_BUTTON_CLICK
}
