/*
 * Runs on ServiceHandler's thread. It loads the buddy's stored history through MessageHelper into
 * the shared DBServiceObject and passes that same object to the listeners.
 */
package com.dravifen.android.chatpad.database;

import com.googlecode.evtevik.databases.MessageHelper;
import com.dravifen.android.chatpad.Webservice.ServiceHandler;
import com.dravifen.android.chatpad.Webservice.WebEvent;

/**
 * Reads one buddy's stored rows and hands them to the ASKSHARE_WEB_SERVICE listeners.
 */
public class DBReadServiceHandler extends ServiceHandler
{
	DBServiceObject	dbServiceObject;

	public DBReadServiceHandler(DBServiceObject dbServiceObject)
	{
		super(dbServiceObject);
		this.dbServiceObject = dbServiceObject;
	}

	@Override
	public void excecute()
	{
		try
		{
			// The activity and buddy must be set on the object before runThread.
			dbServiceObject.setMessages(MessageHelper.getMessageHelper(dbServiceObject.getActivity())
					.getMessageHistory(dbServiceObject.getBuddy()));
			super.specialCallback(dbServiceObject, WebEvent.ASKSHARE_WEB_SERVICE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
