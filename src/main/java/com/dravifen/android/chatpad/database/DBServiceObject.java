/*
 * Carrier passed between DBController, DBReadServiceHandler and MessageHelper. The buddy and
 * activity say whose history to read and where, and the messages hold the rows that are saved or
 * read.
 */
package com.dravifen.android.chatpad.database;

import android.app.Activity;

import com.dravifen.android.chatpad.Webservice.WebServiceObject;

import java.util.ArrayList;

/**
 * Message rows going to or coming from the store, for one buddy.
 */
public class DBServiceObject extends WebServiceObject
{
	String							buddy;
	Activity						activity;
	/**
	 * The getter and setter pass this list itself, so every holder of the object shares the same
	 * rows.
	 */
	ArrayList<ArrayList<String>>	messages;

	public String getBuddy()
	{
		return buddy;
	}

	public void setBuddy(String buddy)
	{
		this.buddy = buddy;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public ArrayList<ArrayList<String>> getMessages()
	{
		return messages;
	}

	public void setMessages(ArrayList<ArrayList<String>> messages)
	{
		this.messages = messages;
	}
}
