/*
 * Carries the Context that DataCollectionServiceHandler hands back to ChatPadConnection's
 * callback.
 */
package com.dravifen.android.touch.chatpad;

import android.content.Context;

import com.dravifen.android.chatpad.Webservice.WebServiceObject;

public class DataCollectionObject extends WebServiceObject
{
	Context	ctx;

	public Context getCtx()
	{
		return ctx;
	}

	public void setCtx(Context ctx)
	{
		this.ctx = ctx;
	}
	
	
}
