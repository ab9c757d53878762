/*
 * The kinds of result that ServiceHandler uses to choose which listeners to call.
 */
package com.dravifen.android.chatpad.Webservice;

public enum WebEvent
{
	BULLETIN_WEB_SERVICE, ASKSHARE_WEB_SERVICE
}
