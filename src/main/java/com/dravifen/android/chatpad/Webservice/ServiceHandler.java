/*
 * Subclasses put their work in excecute and pass its result to specialCallback, which hands it to
 * the matching listeners. Listeners and events are kept as two parallel lists, so index i pairs a
 * listener with the event it waits for. Only the latest thread is kept, so stopThread reaches only
 * the most recent run.
 */
package com.dravifen.android.chatpad.Webservice;

import java.util.ArrayList;

/**
 * Runs excecute() on a thread of its own, at once or after a delay, and hands results to the
 * listeners added for their event.
 */
public abstract class ServiceHandler
{
	private final ArrayList<ListenerWeb>	listeners	= new ArrayList<ListenerWeb>();
	/**
	 * Same length and order as listeners, because addListener appends to both together.
	 */
	private final ArrayList<WebEvent>		events		= new ArrayList<WebEvent>();
	private Thread							thread;

	public ServiceHandler(WebServiceObject webServiceObject)
	{
	}

	public abstract void excecute();

	public void addListener(ListenerWeb listener, WebEvent event)
	{
		listeners.add(listener);
		events.add(event);
	}

	public void runThread()
	{
		runThread(0);
	}

	public void runThread(final int delayMillis)
	{
		thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(delayMillis);
				}
				catch (InterruptedException e)
				{
					// An interrupt during the delay returns here, so excecute never runs for that
					// start.
					return;
				}
				excecute();
			}
		};
		thread.start();
	}

	/**
	 * Cancels the run that is still waiting for its delay.
	 */
	public void stopThread()
	{
		if (thread != null)
			thread.interrupt();
	}

	public void specialCallback(WebServiceObject webServiceObject, WebEvent event) throws Exception
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			// Enum constants can be compared by identity. A listener added twice for the same
			// event is called twice.
			if (events.get(i) == event)
				listeners.get(i).listenerCallbackWeb(webServiceObject, event);
		}
	}
}
