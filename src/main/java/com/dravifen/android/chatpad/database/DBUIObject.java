/*
 * Wraps a screen's rows for DBController, which moves the same list into a DBServiceObject for
 * saving.
 */
package com.dravifen.android.chatpad.database;

import java.util.ArrayList;

/**
 * Message rows from a screen: buddy, text, "true" when received, time in milliseconds.
 */
public class DBUIObject
{
	ArrayList<ArrayList<String>>	messages;

	public ArrayList<ArrayList<String>> getMessages()
	{
		return messages;
	}

	public void setMessages(ArrayList<ArrayList<String>> messages)
	{
		this.messages = messages;
	}
}
