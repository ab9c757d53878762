/*
 * Built by a screen and passed to DBController.doAction. That method reads the event, reaches the
 * store through the context, and casts the object according to the event.
 */
package com.dravifen.android.chatpad.template;

import android.content.Context;

/**
 * An action for DBController: what happened, the context to act in and the object it concerns.
 */
public class EventParcel
{
	UIEvent	event;
	Context	ctx;
	/**
	 * For BULLETIN_BUTTON_CLICK this must be a DBUIObject.
	 */
	Object	object;

	public EventParcel(UIEvent event, Context ctx, Object object)
	{
		this.event = event;
		this.ctx = ctx;
		this.object = object;
	}

	/**
	 * The sender's tag is not read by anything.
	 */
	public EventParcel(UIEvent event, Context ctx, Object object, int tag)
	{
		this(event, ctx, object);
	}

	public UIEvent getEvent()
	{
		return event;
	}

	public Context getCtx()
	{
		return ctx;
	}

	public Object getObject()
	{
		return object;
	}
}
