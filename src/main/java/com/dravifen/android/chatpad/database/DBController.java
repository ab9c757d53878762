/*
 * Handles an EventParcel from a screen. For a bulletin click it moves the screen's message rows
 * into a DBServiceObject and saves them through MessageHelper. It then passes the same parcel to
 * every registered ListenerUI, for this and for any other event.
 */
package com.dravifen.android.chatpad.database;

import com.googlecode.evtevik.databases.MessageHelper;
import com.dravifen.android.chatpad.template.EventParcel;
import com.dravifen.android.chatpad.template.GenException;
import com.dravifen.android.chatpad.template.ListenerUI;
import com.dravifen.android.chatpad.template.UIEvent;

import java.util.ArrayList;

/**
 * Stores the message rows that a screen hands over, then tells its listeners.
 */
public class DBController
{
	private final ArrayList<ListenerUI>	listeners	= new ArrayList<ListenerUI>();

	public void addListener(ListenerUI listener)
	{
		listeners.add(listener);
	}

	public void doAction(EventParcel eventParcel) throws GenException
	{
		if (eventParcel.getEvent() == UIEvent.BULLETIN_BUTTON_CLICK)
		{
			DBServiceObject dbServiceObject = new DBServiceObject();
			// For this event the parcel's object must be a DBUIObject, or the cast throws
			// ClassCastException.
			dbServiceObject.setMessages(((DBUIObject) eventParcel.getObject()).getMessages());
			try
			{
				MessageHelper.getMessageHelper(eventParcel.getCtx()).saveMessage(dbServiceObject);
			}
			catch (RuntimeException e)
			{
				// A failed save ends here, before any listener is told.
				throw new GenException(e);
			}
		}
		for (ListenerUI listener : listeners)
			listener.listenerUICallbackUI(eventParcel);
	}
}
