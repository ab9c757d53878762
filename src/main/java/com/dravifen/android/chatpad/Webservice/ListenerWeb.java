/*
 * Callback that a ServiceHandler calls with a finished result and the event it was registered for.
 */
package com.dravifen.android.chatpad.Webservice;

public interface ListenerWeb
{
	void listenerCallbackWeb(WebServiceObject webServiceObject, WebEvent webEvent) throws Exception;
}
