/*
 * Service handler whose excecute passes its DataCollectionObject to specialCallback with
 * BULLETIN_WEB_SERVICE and prints any exception instead of throwing it.
 */
package com.dravifen.android.touch.chatpad;

import com.dravifen.android.chatpad.Webservice.ServiceHandler;
import com.dravifen.android.chatpad.Webservice.WebEvent;
import com.dravifen.android.chatpad.Webservice.WebServiceObject;

public class DataCollectionServiceHandler extends ServiceHandler
{

	public DataCollectionServiceHandler(WebServiceObject webServiceObject)
	{
		super(webServiceObject);
		// Keeps a reference typed as DataCollectionObject for excecute; passing any other
		// WebServiceObject fails this cast.
		this.webServiceObject = (DataCollectionObject) webServiceObject;
	}
	
	DataCollectionObject webServiceObject;

	@Override
	public void excecute()
	{
		try
		{
			super.specialCallback(webServiceObject, WebEvent.BULLETIN_WEB_SERVICE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
