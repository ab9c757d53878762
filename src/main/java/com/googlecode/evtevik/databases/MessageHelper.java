/*
 * Lazily creates one shared helper that forwards each call to MessageDatabase's static methods.
 * Creating the helper constructs a MessageDatabase with the first context given.
 */
package com.googlecode.evtevik.databases;

import android.content.Context;
import android.database.Cursor;

import com.dravifen.android.chatpad.database.DBServiceObject;

import java.util.ArrayList;

public class MessageHelper {

	private MessageHelper(Context ctx) {
		// The MessageDatabase object is not kept; only its constructor's effect on the inherited
		// database setup matters.
		new MessageDatabase(ctx); this.ctx=ctx;
	}

	private Context ctx = null;

	private static MessageHelper messageHelper=null;

	public static synchronized MessageHelper getMessageHelper(Context ctx) 
	{
		// Once the helper exists, later calls ignore their context argument.
		if(messageHelper==null) { messageHelper = new MessageHelper(ctx); } 
		return messageHelper;
	}

	public void saveMessage(DBServiceObject dbServiceObject) 
	{
		MessageDatabase.saveFormDetails(dbServiceObject);
	}
	
	public ArrayList<ArrayList<String>> getMessageHistory(String buddy) {
		return MessageDatabase.getMessageHistory(buddy);
	}
	
	public Cursor getMessageHistoryCursor(String buddy) {
		return MessageDatabase.getMessageHistoryCursor(buddy);
	}
	
	public boolean deleteAllChatHistory() {
		return MessageDatabase.deleteAllChatHistory();
	}
	
}
