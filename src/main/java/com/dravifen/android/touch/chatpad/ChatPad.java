/*
 * Shows the stored chat with one buddy as a scrolling list and lets the user send new text to that
 * buddy. The buddy comes from the "buddy" extra in onCreate and onNewIntent, or from a
 * LOCAL_TEXT_CHAT_RECEIVED broadcast while the screen is resumed. Each of these paths, and each
 * resume, starts a DBReadServiceHandler. Its result reaches listenerCallbackWeb, which replaces
 * the static listDataArray on the UI thread and scrolls to the last row. Sending appends a row to
 * that same list and passes it to DBController for storage. MyListAdapter draws the list, where
 * every row holds four strings: buddy, message text, a "true"/"false" flag and the time in
 * milliseconds.
 */
package com.dravifen.android.touch.chatpad;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.SettingsManager;
import com.googlecode.evtevik.panels.Preferences;
import com.googlecode.evtevik.receivers.IncomingReceiver;
import com.googlecode.evtevik.tools.Tools;
import com.dravifen.android.chatpad.R;
import com.dravifen.android.chatpad.Webservice.ListenerWeb;
import com.dravifen.android.chatpad.Webservice.WebEvent;
import com.dravifen.android.chatpad.Webservice.WebServiceObject;
import com.dravifen.android.chatpad.database.DBController;
import com.dravifen.android.chatpad.database.DBReadServiceHandler;
import com.dravifen.android.chatpad.database.DBServiceObject;
import com.dravifen.android.chatpad.database.DBUIObject;
import com.dravifen.android.chatpad.template.EventParcel;
import com.dravifen.android.chatpad.template.GenException;
import com.dravifen.android.chatpad.template.ListenerUI;
import com.dravifen.android.chatpad.template.UIEvent;
import com.dravifen.android.components.actionbar.main.KVFragmentActivity;
import com.dravifen.android.utilities.DateTime;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatPad extends KVFragmentActivity implements ListenerUI, ListenerWeb
{
	private static final String					TAG									= ChatPad.class.getSimpleName();

	/**
	 * Intent action names kept as public constants; of these, this class registers only
	 * LOCAL_TEXT_CHAT_RECEIVED, in onResume.
	 */
	public static final String					TEXT_CHAT_RECEIVED					= "com.dravifen.android.intent.action.TEXT_CHAT_RECEIVED";
	public static final String					PEN_SIZE_PAINT_RECEIVED				= "com.dravifen.android.intent.action.PEN_SIZE_PAINT_RECEIVED";
	public static final String					LINE_PEN_SIZE_PAINT_RECEIVED		= "com.dravifen.android.intent.action.LINE_PEN_SIZE_PAINT_RECEIVED";
	public static final String					PEN_PAINT_RECEIVED					= "com.dravifen.android.intent.action.PEN_PAINT_RECEIVED";
	public static final String					BRUSH_TYPE_RECEIVED					= "com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED";
	public static final String					BACKGROUND_PAINT_RECEIVED			= "com.dravifen.android.intent.action.BACKGROUND_PAINT_RECEIVED";
	public static final String					REAL_TIME_HANDWRITING_CHAT_RECEIVED	= "com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_RECEIVED";
	public static final String					REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED	= "com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED";
	public static final String					LOCAL_TEXT_CHAT_RECEIVED			= "com.dravifen.android.intent.action.LOCAL_TEXT_CHAT_RECEIVED";
	public static final String					REAL_TIME_HANDWRITING_LOCAL_CHAT_RECEIVED	= "com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_LOCAL_CHAT_RECEIVED";
	public static final String					REAL_TIME_HANDWRITING_CLEAR			= "com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CLEAR";
	public static final String					REAL_TIME_HANDWRITING_EXIT			= "com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_EXIT";
	public static final String					DRAWING_MODE_RECEIVED				= "com.dravifen.android.intent.action.DRAWING_MODE_RECEIVED";
	
	/**
	 * Public and static, so it can be read without a reference to the activity; it is true only
	 * from onResume until onPause.
	 */
	public static boolean 						isChatPadForeground 				= false;

	/**
	 * Guards the unregisterReceiver call in onPause so it only follows a matching
	 * registerReceiver.
	 */
	boolean										mReceiversRegistered				= false;
	SettingsManager								mSettingsMgr;

	ListView									listView;
	MyListAdapter								myListAdapter;

	TextView 									tVWriteChat;

	static ArrayList<String>					listData;
	/**
	 * Static so that the static nested MyListAdapter can reach it; onCreate replaces it with a new
	 * empty list, and the adapter, sending and the read callback all work on this one list.
	 */
	static ArrayList<ArrayList<String>>			listDataArray;

	/**
	 * Registered only while resumed; on a local text-chat broadcast it switches currentBud to the
	 * intent's buddy and starts a new read, whose rows arrive in listenerCallbackWeb.
	 */
	private final BroadcastReceiver				local_Incoming_receiver 			= new BroadcastReceiver()
	{
		Context										ctx;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			ctx = context;

			if (intent.getAction().equals(LOCAL_TEXT_CHAT_RECEIVED))
			{
			    Bundle b = intent.getExtras();
				currentBud = b.getString("buddy");
	
				DBServiceObject dbServiceObject = new DBServiceObject();
				dbServiceObject.setBuddy(currentBud);
				dbServiceObject.setActivity(ChatPad.this);
	
				DBReadServiceHandler dbReadServiceHandler = new DBReadServiceHandler(dbServiceObject);
				dbReadServiceHandler.addListener(ChatPad.this, WebEvent.ASKSHARE_WEB_SERVICE);
				dbReadServiceHandler.runThread();
			}

		}
	};

	/**
	 * Buddy whose chat is shown. It starts empty and is used both as the buddy for database reads
	 * and as the tag for cancelling the notification.
	 */
	String									currentBud							= "";

	@Override
	protected void onResume()
	{
		super.onResume();
		isChatPadForeground = true;
		// Registration is paired with the unregister in onPause, so these broadcasts reach the
		// screen only while it is in the foreground.
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(ChatPad.LOCAL_TEXT_CHAT_RECEIVED);

		this.registerReceiver(this.local_Incoming_receiver, intentToReceiveFilter);
		this.mReceiversRegistered = true;

		// read messages
		DBServiceObject dbServiceObject = new DBServiceObject();
		// Rereads the current buddy on every resume so the list matches the database after a
		// pause; before any buddy is known this read uses the empty string.
		dbServiceObject.setBuddy(currentBud);
		dbServiceObject.setActivity(this);

		DBReadServiceHandler dbReadServiceHandler = new DBReadServiceHandler(dbServiceObject);
		dbReadServiceHandler.addListener(ChatPad.this, WebEvent.ASKSHARE_WEB_SERVICE);
		dbReadServiceHandler.runThread();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isChatPadForeground = false;
		if (this.mReceiversRegistered)
		{
			this.unregisterReceiver(this.local_Incoming_receiver);
			this.mReceiversRegistered = false;
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.chat_pad);

		mSettingsMgr = SettingsManager.getSettingsManager(getApplicationContext());
		
		tVWriteChat = (TextView) findViewById(R.id.writeACommentText);
		
		// Resetting both lists here means a new instance starts with no rows; rows only come back
		// through the database read below.
		listData = new ArrayList<String>();
		listDataArray = new ArrayList<ArrayList<String>>();

		listView = (ListView) this.findViewById(R.id.listView1);

		myListAdapter = new MyListAdapter(this);

		// The adapter is attached while the list is still empty, so the view shows nothing until
		// listenerCallbackWeb fills listDataArray.
		listView.setAdapter(myListAdapter);
		try
		{
			// If the launching intent has no extras this throws; the catch leaves currentBud empty
			// and starts no read, but the notification cancel below still runs with the empty tag.
			currentBud = this.getIntent().getExtras().getString("buddy");
			this.setTitle(currentBud);

			DBServiceObject dbServiceObject = new DBServiceObject();
			dbServiceObject.setBuddy(currentBud);
			dbServiceObject.setActivity(this);

			DBReadServiceHandler dbReadServiceHandler = new DBReadServiceHandler(dbServiceObject);
			dbReadServiceHandler.addListener(ChatPad.this, WebEvent.ASKSHARE_WEB_SERVICE);
			dbReadServiceHandler.runThread();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// clear notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted with the buddy as tag and R.string.about_authors as id,
		// then empties IncomingReceiver.messageTotal.
		nm.cancel(currentBud, R.string.about_authors);
		IncomingReceiver.messageTotal="";
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		try
		{
			// Same steps as onCreate for a buddy delivered to the running activity; here the
			// notification cancel sits inside the try, so it is skipped when the intent has no
			// extras.
			currentBud = intent.getExtras().getString("buddy");
			this.setTitle(currentBud);

			DBServiceObject dbServiceObject = new DBServiceObject();
			dbServiceObject.setBuddy(currentBud);
			dbServiceObject.setActivity(this);

			DBReadServiceHandler dbReadServiceHandler = new DBReadServiceHandler(dbServiceObject);
			dbReadServiceHandler.addListener(ChatPad.this, WebEvent.ASKSHARE_WEB_SERVICE);
			dbReadServiceHandler.runThread();

			// clear notification
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(currentBud, R.string.about_authors);
			IncomingReceiver.messageTotal="";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onHandleHomeItemClick(int position) {

		Intent intent = new Intent(this, Preferences.class);
		// Opens the Preferences screen on the prefs_connection panel and reports the click as
		// handled.
		intent.putExtra("panel", R.xml.prefs_connection);
		startActivity(intent);
		return true;
	}
	
	public void on_click_chat_send(View v)
	{
		InputMethodManager mgr = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Text is sent over the network only while MainService is running, but the row below is
		// stored and shown either way.
		if (MainService.IsRunning)
		{
			Tools.send(tVWriteChat.getText().toString(), currentBud, this.getApplicationContext());
		}
				
		Calendar cal = Calendar.getInstance();
		long time=cal.getTimeInMillis();
		
		// Builds one row in the four-field layout the adapter reads, flagged "false" and stamped
		// with the current time; it is wrapped in a list because DBUIObject takes a list of rows.
		ArrayList<ArrayList<String>> tempDataArray = new ArrayList<ArrayList<String>>();
		ArrayList<String> data = new ArrayList<String>();
		data.add(currentBud);
		data.add(tVWriteChat.getText().toString());
		data.add("false");
		data.add(Long.toString(time));
		tempDataArray.add(data);

		DBUIObject dbuiObject = new DBUIObject();
		dbuiObject.setMessages(tempDataArray);
		try
		{
			DBController dbController = new DBController();
			dbController.addListener(this);
			// Hands the row to DBController as a BULLETIN_BUTTON_CLICK event; any exception is
			// swallowed, so the row still appears on screen even if storing it fails.
			EventParcel eventParcelToBe = new EventParcel(UIEvent.BULLETIN_BUTTON_CLICK, this, dbuiObject);
			dbController.doAction(eventParcelToBe);
		}
		catch (GenException e)
		{

		}
		catch (Exception e)
		{

		}

		// The same row object goes straight into the shown list instead of waiting for a reread;
		// the list then scrolls to its last row and refreshes, and the input box is emptied.
		listDataArray.add(data);

		if(listView!=null && myListAdapter!=null)
			listView.setSelection(myListAdapter.getCount()-1);
		myListAdapter.notifyDataSetChanged();

		tVWriteChat.setText("");
	}
	
	/**
	 * Adapter over the outer static listDataArray. A row flagged "true" fills textView2 and shows
	 * linearLayout2; any other flag fills textView1 and shows linearLayout1. Month, date and time
	 * labels appear only when they differ from the row above.
	 */
	private static class MyListAdapter extends BaseAdapter
	{
		/**
		 * Holds the row's view lookups, stored as the view's tag, so recycled rows skip
		 * findViewById.
		 */
		static class ViewHolder
		{
			TextView	textView1;
			LinearLayout linearLayout1;
			TextView	textView2;
			LinearLayout linearLayout2;
			TextView	textViewMonth;
			TextView	textViewDate;
			TextView	textViewTime;
		}

		Context									ctx;
		private LayoutInflater					mInflater;

		/**
		 * Holds the time of the row before the one being bound (position - 1), or this starting
		 * value for the first row, as getView sets it. It is compared so the month, date and time
		 * labels appear only when they differ from that row.
		 */
		static long 							previousDateMili					= 1328497342;

		public MyListAdapter(Context context)
		{
			ctx = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return listDataArray.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the row's data.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row view is inflated and its holder built only when no view is offered for
			// reuse; a reused view gets its holder back from the tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_row, null);

				holder = new ViewHolder();
				holder.textViewMonth = (TextView) convertView.findViewById(R.id.textViewMonth);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				
				holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
				holder.linearLayout1 = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
				
				holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
				holder.linearLayout2 = (LinearLayout) convertView.findViewById(R.id.linearLayout2);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Example: for position 3 this reads row 2's time; if rows 2 and 3 were both sent at
			// 9:15 PM on the same day, the month, date and time labels on row 3 all end up GONE.
			previousDateMili = position == 0 ? 1328497342 : Long.parseLong(listDataArray.get(position - 1).get(3));
			// Only the exact string "true" picks the second layout; "false", as set when sending,
			// and any other value fall to the else branch.
			if(listDataArray.get(position).get(2).equals("true"))
			{
				holder.textView2.setText(listDataArray.get(position).get(1));
				Linkify.addLinks(holder.textView2, Linkify.ALL); // to make URLS work

				long dateMili=Long.parseLong(listDataArray.get(position).get(3));
				
				// Comparing formatted strings rather than raw milliseconds means only changes of
				// month and year, of day, or of minute count as different.
				String tempMonthNow = DateTime.getDate(dateMili, "MMM yyyy");
				String tempMonthPrev = DateTime.getDate(previousDateMili, "MMM yyyy");
				
				if(!tempMonthNow.equals(tempMonthPrev))
				{
					holder.textViewMonth.setVisibility(View.VISIBLE);
					holder.textViewMonth.setText(tempMonthNow);
				}
				else
				{
					holder.textViewMonth.setVisibility(View.GONE);
				}
				
				String tempDateNow = DateTime.getDate(dateMili, "EEE, dd");
				String tempDatePrev = DateTime.getDate(previousDateMili, "EEE, dd");
				
				if(!tempDateNow.equals(tempDatePrev))
				{
					holder.textViewDate.setVisibility(View.VISIBLE);
					holder.textViewDate.setText(tempDateNow);
				}
				else
				{
					holder.textViewDate.setVisibility(View.GONE);
				}
				
				// Two rows in the same minute show the time only on the first of them.
				String tempTimeNow = DateTime.getDate(dateMili, "h:mm a");
				String tempTimePrev = DateTime.getDate(previousDateMili, "h:mm a");
				if(!tempTimeNow.equals(tempTimePrev))
				{
					holder.textViewTime.setVisibility(View.VISIBLE);
					holder.textViewTime.setText(tempTimeNow);
				}
				else
				{
					holder.textViewTime.setVisibility(View.GONE);
				}

				// Sets this row's time text again; the visibility chosen above is left unchanged,
				// so a hidden label stays hidden.
				String onDate=DateTime.getDate(Long.parseLong(listDataArray.get(position).get(3)), "h:mm a");
				holder.textViewTime.setText(onDate);
				
				// Only one of the two layouts is visible per row; setting both matters because a
				// reused view may come from a row of the other kind.
				holder.linearLayout1.setVisibility(View.GONE);
				holder.linearLayout2.setVisibility(View.VISIBLE);
			}
			else
			{
				// Same header logic as the branch above, applied to the first layout.
				holder.textView1.setText(listDataArray.get(position).get(1));
				Linkify.addLinks(holder.textView1, Linkify.ALL); // to make URLS work

				long dateMili=Long.parseLong(listDataArray.get(position).get(3));

				String tempMonthNow = DateTime.getDate(dateMili, "MMM yyyy");
				String tempMonthPrev = DateTime.getDate(previousDateMili, "MMM yyyy");
								
				if(!tempMonthNow.equals(tempMonthPrev))
				{
					holder.textViewMonth.setVisibility(View.VISIBLE);
					holder.textViewMonth.setText(tempMonthNow);
				}
				else
				{
					holder.textViewMonth.setVisibility(View.GONE);
				}
				
				String tempDateNow = DateTime.getDate(dateMili, "EEE, dd");
				String tempDatePrev = DateTime.getDate(previousDateMili, "EEE, dd");
				
				if(!tempDateNow.equals(tempDatePrev))
				{
					holder.textViewDate.setVisibility(View.VISIBLE);
					holder.textViewDate.setText(tempDateNow);
				}
				else
				{
					holder.textViewDate.setVisibility(View.GONE);
				}
				
				String tempTimeNow = DateTime.getDate(dateMili, "h:mm a");
				String tempTimePrev = DateTime.getDate(previousDateMili, "h:mm a");
				if(!tempTimeNow.equals(tempTimePrev))
				{
					holder.textViewTime.setVisibility(View.VISIBLE);
					holder.textViewTime.setText(tempTimeNow);
				}
				else
				{
					holder.textViewTime.setVisibility(View.GONE);
				}

				String onDate=DateTime.getDate(Long.parseLong(listDataArray.get(position).get(3)), "h:mm a");
				holder.textViewTime.setText(onDate);
				
				holder.linearLayout2.setVisibility(View.GONE);
				holder.linearLayout1.setVisibility(View.VISIBLE);
			
			}

			return convertView;
		}
	}

	/**
	 * Events for the DBController listener added in on_click_chat_send arrive here and are
	 * ignored.
	 */
	@Override
	public void listenerUICallbackUI(EventParcel eventParcel)
	{
	}
	
	@Override
	public void listenerCallbackWeb(WebServiceObject webServiceObject, WebEvent webEvent) throws Exception
	{

		// The adapter's list and the ListView are changed only inside this runnable on the UI
		// thread; each result replaces every row with the rows just read.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					listDataArray.clear();
					// The cast expects the DBServiceObject built by every read this class starts;
					// if the cast or the read fails, the catch prints it and the list stays
					// cleared.
					ArrayList<ArrayList<String>> messages = ((DBServiceObject) webServiceObject).getMessages();
					for (int i = 0; i < messages.size(); i++)
					{
						ArrayList<String> data = messages.get(i);
						listDataArray.add(data);
					}
					// Empties the result's own list after copying; the row lists inside are shared
					// with listDataArray, not copied.
					messages.clear();
		   
					myListAdapter.notifyDataSetChanged();
					
					if (listView != null && myListAdapter != null)
						listView.setSelection(myListAdapter.getCount() - 1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}	
			}
		});
	}
	
}
