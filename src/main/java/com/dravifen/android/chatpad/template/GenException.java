/*
 * Checked wrapper that DBController throws when saving messages fails at runtime.
 */
package com.dravifen.android.chatpad.template;

public class GenException extends Exception
{
	public GenException(Throwable cause)
	{
		super(cause);
	}
}
