package com.dravifen.android.chatpad.Webservice;

/**
 * What a ServiceHandler hands to its listeners.
 */
public abstract class WebServiceObject
{
}
