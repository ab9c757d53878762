/*
 * Callback that DBController calls with the same parcel after handling each action.
 */
package com.dravifen.android.chatpad.template;

/**
 * Told by DBController once an action is done.
 */
public interface ListenerUI
{
	void listenerUICallbackUI(EventParcel eventParcel);
}
