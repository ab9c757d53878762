/*
 * Turns touch coordinates into percentages of a view's size and sends them to a buddy as text in
 * batches. Callers add points to a JSONArray with transferPoint and queue each array with
 * sendPoint. The DataCollectionServiceHandler started in the constructor calls
 * listenerCallbackWeb, which drains the queue into stringBuffer as "xxyyt," units and sends them
 * with sendMsg. The callback then calls runThread(300) again, and the fifoQueue lock keeps
 * sendPoint and the callback from using the queue at the same time.
 */
package com.dravifen.android.touch.chatpad;

import android.content.Context;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.SettingsManager;
import com.googlecode.evtevik.tools.Tools;
import com.dravifen.android.chatpad.Webservice.ListenerWeb;
import com.dravifen.android.chatpad.Webservice.ServiceHandler;
import com.dravifen.android.chatpad.Webservice.WebEvent;
import com.dravifen.android.chatpad.Webservice.WebServiceObject;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPadConnection implements ListenerWeb
{
	SettingsManager							mSettingsMgr;
	String									currentBud									= "";

	private int								mCurX;
	private int								mCurY;
	private float							mCurPressure;
	private float							mCurSize;

	static ChatPadConnection				chatPadConnection;

	ServiceHandler							serviceHandler;

	/**
	 * Point arrays waiting to be sent, in arrival order; every use is under this list's own
	 * monitor.
	 */
	LinkedList<JSONArray>					fifoQueue;

	/**
	 * Text built from drained points; it is emptied only after a send in sendMsg, so while
	 * MainService is not running it keeps every unit across callbacks.
	 */
	StringBuffer							stringBuffer;

	public ChatPadConnection(Context ctx, String bud)
	{
		currentBud = bud;

		mSettingsMgr = SettingsManager.getSettingsManager(ctx);
		array = new ArrayList<ArrayList<String>>();
		stringBuffer = new StringBuffer();
		fifoQueue = new LinkedList<JSONArray>();

		DataCollectionObject dataCollectionObject = new DataCollectionObject();
		dataCollectionObject.setCtx(ctx);
		// Starts the collection cycle with runThread(100); each callback then calls runThread(300)
		// again.
		serviceHandler = new DataCollectionServiceHandler(dataCollectionObject);
		serviceHandler.addListener(this, WebEvent.BULLETIN_WEB_SERVICE);
		serviceHandler.runThread(100);

	}

	/**
	 * The first call fixes ctx; every call points the one instance at the bud it passes, so the
	 * points go to the buddy whose drawing screen is open.
	 */
	public static ChatPadConnection getInstance(Context ctx, String bud)
	{
		if (chatPadConnection == null)
			chatPadConnection = new ChatPadConnection(ctx, bud);
		chatPadConnection.currentBud = bud;

		return chatPadConnection;
	}

	ArrayList<ArrayList<String>>	array;

	/**
	 * Truncates x and y to ints and appends them as a two-string row to the one array kept across
	 * calls, returning that same array; pressure and size are kept in fields but not written into
	 * the row.
	 */
	public ArrayList<ArrayList<String>> transferPointArray(float x, float y, float pressure, float size)
	{
		mCurX = (int) x;
		mCurY = (int) y;
		mCurPressure = pressure;
		mCurSize = size;

		ArrayList<String> ar = new ArrayList<String>();
		ar.add(Integer.toString(mCurX));
		ar.add(Integer.toString(mCurY));
		array.add(ar);
		return array;

	}

	public JSONArray transferPoint(float x, float y, float pressure, float size, JSONArray jsonArray, int width, int height, int touchUp)
	{
		// Example: x = 540 on width 1080 gives 50; x = 1079 gives 99.9, truncated to 99, while x
		// equal to width gives 100.
		mCurX = (int) ((x / width) * 100);
		mCurY = (int) ((y / height) * 100);
		mCurPressure = pressure;
		mCurSize = size;

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("x", mCurX);
			jsonObject.put("y", mCurY);
			jsonObject.put("t", touchUp);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Appends to the caller's array and returns that same array, so points of one batch
		// collect in one JSONArray.
		jsonArray.put(jsonObject);

		return jsonArray;
	}

	public void sendPoint(Context ctx, JSONArray jArray)
	{
		synchronized ( fifoQueue )
		{
			fifoQueue.addLast(jArray);
		}
	}

	
	@Override
	public void listenerCallbackWeb(WebServiceObject webServiceObject, WebEvent webEvent) throws Exception
	{
		synchronized ( fifoQueue )
		{
			
			// send strings
			for (int i = 0, queued = fifoQueue.size(); i < queued; i++)
			{
				JSONArray jAr = fifoQueue.removeFirst();
				// Every point except the last is written in this loop and the last one below; both
				// paths write the same unit, so each array yields one unit per point.
				for (int j = 0; j < jAr.length() - 1; j++)
				{
					JSONObject jOb = jAr.getJSONObject(j);

					String xStr = jOb.get("x").toString();
					// Single-digit values get a leading zero, so 7 becomes "07"; 100 stays three
					// digits.
					if (xStr.length() == 1)
						xStr = "0" + xStr;
					String yStr = jOb.get("y").toString();
					if (yStr.length() == 1)
						yStr = "0" + yStr;

					// "4" is kept when reading "t" throws; example: x 5, y 42, t 1 gives the unit
					// "05421,".
					String tStr = "4";
					try
					{
						tStr = jOb.get("t").toString();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// each point: zero-padded x, zero-padded y, then the touch flag
					String unit = xStr;
					unit += yStr;
					unit += tStr;
					stringBuffer.append(unit + ",");
				}

				JSONObject jOb = jAr.getJSONObject(jAr.length() - 1);

				String xStr = jOb.get("x").toString();
				if (xStr.length() == 1)
					xStr = "0" + xStr;
				String yStr = jOb.get("y").toString();
				if (yStr.length() == 1)
					yStr = "0" + yStr;

				String tStr = "4";
				try
				{
					tStr = jOb.get("t").toString();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				String unit = xStr;
				unit += yStr;
				unit += tStr;

				stringBuffer.append(unit + ",");

			}

			// Drops the trailing comma left after the last point when the buffer goes out; a kept
			// buffer keeps it to part its last point from the next tick's.
			if (MainService.IsRunning && stringBuffer.toString().endsWith(","))
			{
				stringBuffer.deleteCharAt(stringBuffer.length() - 1);
			}
		}

		Context context = ((DataCollectionObject) webServiceObject).getCtx();

		// Sends only when more than one character is waiting, so an empty buffer never triggers a
		// send.
		if (stringBuffer.length() > 1)
		{
			sendMsg(context);
		}

		synchronized ( serviceHandler )
		{
			serviceHandler.runThread(300);
		}

	}

	public synchronized void sendMsg(Context ctx)
	{
		if (MainService.IsRunning)
		{
			// Puts "9999," ahead of the points, sends the whole buffer to currentBud and then
			// empties it; while MainService is not running nothing is sent and the buffer is kept.
			stringBuffer.insert(0, "9999,");
			Tools.send(stringBuffer.toString(), currentBud, ctx);
			stringBuffer.delete(0, stringBuffer.length());
		}
	}
}
