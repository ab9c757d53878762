/*
 * Shows the signed-in user's XMPP buddies in two tabbed lists and lets the user start a
 * handwriting chat, open a profile, toggle the connection or switch accounts. Presence and
 * connection broadcasts from the service are registered in onResume and removed in onPause; they
 * update the shared static lists mFriends and mFriendsDrawingChat and the status LED in the action
 * bar. Both list adapters read those lists under their own locks, and each row loads the buddy's
 * vCard avatar on an AsyncTask before it fills its text and icons. A tap on a row stores the buddy
 * in currentBud and opens a dialog whose choices then read that field.
 */
package com.googlecode.evtevik.panels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.SettingsManager;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.databases.MessageHelper;
import com.googlecode.evtevik.tools.Tools;
import com.googlecode.evtevik.xmpp.XmppFriend;
import com.dravifen.android.chatpad.R;
import com.dravifen.android.components.actionbar.main.KVActivity;
import com.dravifen.android.components.actionbar.widget.ActionBarItem;
import com.dravifen.android.components.actionbar.widget.NormalActionBarItem;
import com.dravifen.android.touch.ResearchTouchActivity;
import com.dravifen.android.touch.chatpad.ChatPad;
import com.dravifen.android.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smackx.packet.VCard;

public class MainScreen extends KVActivity {

	/**
	 * Static, so every instance of this screen and the static adapter classes share it; code that
	 * touches it synchronizes on the list itself. Each map holds name, userid, status, state (a
	 * drawable id as text), stateint and one location_<full id> entry per online resource.
	 */
	private static ArrayList<HashMap<String, String>> mFriends = new ArrayList<HashMap<String, String>>(); 
	/**
	 * Subset of buddies with a resource whose full id contains "ChatPad", built from the same
	 * presence broadcasts as mFriends and drawn by ListAdapterDrawingChat.
	 */
	private static ArrayList<HashMap<String, String>> mFriendsDrawingChat = new ArrayList<HashMap<String, String>>(); 
	ListView mBuddiesListViewDrawingChat;
	ListView mBuddiesListView;
	
	/**
	 * Dialog ids passed to showDialog and built by onCreateDialog.
	 */
	private static final int        FILTER = 0;
	private static final int        FILTER_CHATPAD = 1;
	private static final int        CHANGE_USER = 2;
	
	
	/**
	 * Set once onResume registers local_Incoming_receiver, so onPause unregisters it only when it
	 * was registered.
	 */
	boolean mRealTimeReceiversRegistered = false;
	
	//DrawingChat tab header
	Button bDrawingChat;
	Button bOthers;
	
	
	/**
	 * Buddy chosen by the last row tap; the filter dialogs read it when an item is clicked, so it
	 * must be set before showDialog.
	 */
	String currentBud = "";
	
	NormalActionBarItem normalActionBarItem;
	
	BuddiesListAdapter buddiesListAdapter;
	ListAdapterDrawingChat listAdapterDrawingChat;
	
	private AdView adView;
	
	private SettingsManager mSettingsMgr;
	private MainService mMainService;
	private final static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	/**
	 * Maps a connection status code from the service to the LED drawable on the action bar item: 1
	 * red, 2 and 4 orange, 3 green, 5 the time-wait orange, 6 no network. Any other code throws
	 * IllegalStateException. normalActionBarItem must already exist, which createView ensures
	 * before onResume binds the service.
	 */
	private void updateStatus(int status, boolean tls, boolean compression) {
		switch (status) {
		case 1:
			normalActionBarItem.setDrawable(getResources().getDrawable(R.drawable.led_red));
			break;
		case 2:
		case 4:
			normalActionBarItem.setDrawable(getResources().getDrawable(R.drawable.led_orange));
			break;
		case 3:
			normalActionBarItem.setDrawable(getResources().getDrawable(R.drawable.led_green));
			break;
		case 5:
			normalActionBarItem.setDrawable(getResources().getDrawable(R.drawable.led_orange_timewait));
			break;
		case 6:
			normalActionBarItem.setDrawable(getResources().getDrawable(R.drawable.no_network));
			break;
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Bound in onResume and unbound in onPause; mMainService is non-null only between connect and
	 * disconnect.
	 */
	private ServiceConnection _mainServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the LED is synced to the current status and the service is asked to
			// resend buddies, whose presence then arrives through mXmppreceiver.
			mMainService = ((MainService.LocalBinder) service).getService();
			updateStatus(mMainService.getConnectionStatus(),
					mMainService.getTLSStatus(),
					mMainService.getCompressionStatus());
			mMainService.updateBuddies();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMainService = null;
		}
	};
	
	ArrayList<HashMap<String, String>> mHistoryFriends = new ArrayList<HashMap<String, String>>();
	
	private BroadcastReceiver mXmppreceiver;
	
	/* Opens the real time handwriting chat when a local chat is received */
	private final BroadcastReceiver local_Incoming_receiver = new BroadcastReceiver() {
		Context ctx = null;
		@Override
		public void onReceive(Context context, Intent intent) {

			this.ctx = context;
		
		    // Only the local-chat action is handled; the buddy extra is passed on unchanged to
		    // ResearchTouchActivity.
		    if (intent.getAction().equals("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_LOCAL_CHAT_RECEIVED"))
			{
		    	String bud = intent.getExtras().getString("buddy");
		    	//Now we send to chat screen
		    	Intent mIntent = new Intent(getApplicationContext(), ResearchTouchActivity.class);
				mIntent.putExtra("buddy", bud);
				startActivity(mIntent);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the bind and registrations made in onResume, so the two must stay paired.
		unbindService(_mainServiceConnection);
		unregisterReceiver(mXmppreceiver);
		if (mRealTimeReceiversRegistered == true)
         {
			unregisterReceiver(local_Incoming_receiver);
			mRealTimeReceiversRegistered = false;
         }
	}

	/**
	 * Returns a drawable resource id as decimal text, which the adapters later turn back into an
	 * id with Integer.parseInt. AWAY and EXTENDED_AWAY share one icon; OFFLINE and any unknown
	 * state fall through to the offline icon.
	 */
	private static String getStateImg(int stateType)
	{
		String state = String.valueOf(R.drawable.buddy_offline); 
		switch (stateType)
		{
			case XmppFriend.AVAILABLE:
				state = String.valueOf(R.drawable.buddy_available);
				break;
			case XmppFriend.AWAY:
			case XmppFriend.EXTENDED_AWAY:
				state = String.valueOf(R.drawable.buddy_away);
				break;
			case XmppFriend.BUSY:
				state = String.valueOf(R.drawable.buddy_busy); 
				break;
			case XmppFriend.OFFLINE:
			default:
				
				break;
		}
		return state;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is built on every resume because onPause unregisters the previous one.
		mXmppreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Presence updates merge into both lists under the mFriends lock, then decide
				// whether the visible list must be re-sorted and redrawn.
				if (action.equals("com.googlecode.evtevik.action.XMPP.PRESENCE_CHANGED")) {
					HashMap<String, String> map;
					String state;
					String status;
					String userid;
					String userFullId;
					String name;
					int stateInt;

					boolean exist = false;
					boolean existDrawing = false;
					
					// A missing state extra counts as OFFLINE; userid is the bare id and fullid
					// includes the resource.
					stateInt = intent.getIntExtra("state", XmppFriend.OFFLINE);
					userid = intent.getStringExtra("userid");
					userFullId = intent.getStringExtra("fullid");
					name = intent.getStringExtra("name");
					status = intent.getStringExtra("status");
					
					// Icon for a buddy seen for the first time; existing entries instead use
					// shownStateInt computed below.
					state = getStateImg(stateInt);
					
					synchronized (mFriends) {
						Iterator<HashMap<String, String>> it = mFriends
								.iterator();
						while (it.hasNext()) {
							map = it.next();
							// Matches on the bare userid, so several resources of one buddy update
							// a single row.
							if (map.get("userid").equals(userid)) {
								exist = true;
								// An offline resource leaves the state of the first one still online.
								int shownStateInt = stateInt;
								// For an offline resource its location entry is dropped and the
								// first other location_ entry in HashMap iteration order that
								// parses gives the shown state. Example: resources /a online and
								// /b away, /a goes offline, the /b entry is removed? no, /a is
								// removed and the row shows away from /b. With no location left
								// the row stays OFFLINE.
								if (stateInt == XmppFriend.OFFLINE) {
									map.remove("location_" + userFullId);
									for (String key : map.keySet())
									{
										if (key.startsWith("location_"))
										{
											try
											{ 
												shownStateInt = XmppFriend.stateFromString(map.get(key));
											}
											catch (Exception e)
											{
												// An entry that fails to parse is skipped so the
												// scan tries the next location_ key.
												continue;
											}
											break;
										}
									}
								} else if (userFullId != null) {
									// An online resource records or refreshes its own state under
									// its full id, keeping the other resources' entries.
									map.put("location_" + userFullId, XmppFriend.stateToString(stateInt));
								}
								map.put("state", getStateImg(shownStateInt));
								map.put("status", status);
								map.put("stateint", Integer.toString(shownStateInt));
								break;
							}
						}

						// Unknown buddies are appended even when offline; a location entry is
						// added only for an online presence with a full id.
						if (!exist) {
							map = new HashMap<String, String>();
							map.put("name", name);
							map.put("status", status);
							map.put("userid", userid);
							map.put("state", state);
							map.put("stateint", Integer.toString(stateInt));
							if (userFullId != null && stateInt != XmppFriend.OFFLINE)
							{
								map.put("location_" + userFullId,
										XmppFriend.stateToString(stateInt) + '\n');
							}
							mFriends.add(map);
						}
						
						//Drawing chat updates
						Iterator<HashMap<String, String>> itDrawingChat = mFriendsDrawingChat.iterator();
						// Same merge as for mFriends, but an existing entry here also refreshes
						// name and userid.
						while (itDrawingChat.hasNext()) {
							map = itDrawingChat.next();
							if (map.get("userid").equals(userid)) {
								existDrawing = true;
								// An offline resource leaves the state of the first one still online.
								int shownStateInt = stateInt;
								if (stateInt == XmppFriend.OFFLINE) {
									map.remove("location_" + userFullId);
									for (String key : map.keySet())
									{
										if (key.startsWith("location_"))
										{
											try
											{ 
												shownStateInt = XmppFriend.stateFromString(map.get(key));
											}
											catch (Exception e)
											{
												continue;
											}
											break;
										}
									}
								} else if (userFullId != null) {
									map.put("location_" + userFullId, XmppFriend.stateToString(stateInt));
								}
								map.put("name", name);
								map.put("userid", userid);
								map.put("state", getStateImg(shownStateInt));
								map.put("status", status);
								map.put("stateint", Integer.toString(shownStateInt));
								break;
							}
						}
						// New entries join the handwriting list only when the reporting full id
						// contains "ChatPad"; existing entries are updated whatever the resource.
						if (!existDrawing && (userFullId != null) && 
								( userFullId.contains("ChatPad") == true) )
                        {
                             map = new HashMap<String, String>();
							map.put("name", name);
							map.put("status", status);
							map.put("userid", userid);
							map.put("state", state);
							map.put("stateint", Integer.toString(stateInt));
							if (userFullId != null && stateInt != XmppFriend.OFFLINE)
							{
								map.put("location_" + userFullId,
										XmppFriend.stateToString(stateInt) + '\n');
							}
							mFriendsDrawingChat.add(map);
                        }
						
						// mHistoryFriends is the previous snapshot of mFriends holding the same
						// map objects. A buddy already in it triggers a redraw; otherwise a redraw
						// happens only when the count changed. Example: the first ever presence
						// finds an empty snapshot and a list of one, so it redraws.
						boolean isAlredyUpdated = false;
						for (HashMap<String, String> oldmap : mHistoryFriends)
						{
							if (oldmap.get("userid")
									.equals(userid))
							{
								updateBuddiesList();
								isAlredyUpdated = true;
								break;
							}
						}
						
						if (mHistoryFriends.size() != mFriends.size() && isAlredyUpdated == false)
						{
							updateBuddiesList();
						}
						// The snapshot is refreshed on every presence, after the comparison above
						// has used the old one.
						mHistoryFriends.clear();
						mHistoryFriends.addAll(mFriends);
					}

				} else if (action
						.equals("com.googlecode.evtevik.action.XMPP.CONNECTION_CHANGED")) {
					// Connection changes only touch the LED; a missing new_state arrives as 0,
					// which updateStatus rejects with IllegalStateException.
					updateStatus(intent.getIntExtra("new_state", 0),
							intent.getBooleanExtra("TLS", false),
							intent.getBooleanExtra("Compression", false));
				}

			}
		};
		// One filter covers both service actions handled by mXmppreceiver.
		IntentFilter f = new IntentFilter(
				"com.googlecode.evtevik.action.XMPP.PRESENCE_CHANGED");
		f.addAction("com.googlecode.evtevik.action.XMPP.CONNECTION_CHANGED");

		registerReceiver(mXmppreceiver, f);
		Intent connectIntent = new Intent("com.googlecode.evtevik.action.CONNECT");
		// BIND_AUTO_CREATE starts the service if needed; the connection callback then refreshes
		// LED and buddies.
		bindService(connectIntent, _mainServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		/* Register real time handwriting intent receiver */
		IntentFilter mIntentToReceiveFilter = new IntentFilter();
		mIntentToReceiveFilter.addAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_LOCAL_CHAT_RECEIVED");
	    registerReceiver(local_Incoming_receiver, mIntentToReceiveFilter);
	    // Recorded so onPause knows this receiver is registered.
	    mRealTimeReceiversRegistered = true;
		
		// mSettingsMgr is set in onCreate, which runs before onResume, so this normally shows the
		// login as the title.
		if (mSettingsMgr != null)
		{
			setTitle(mSettingsMgr.login);
		}
		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Settings must be loaded before createView, which reads connectOnMainscreenShow and the
		// locale from them.
		mSettingsMgr = SettingsManager.getSettingsManager(this);
		
		createView();
		// Asks the service to connect every time the screen is created.
		Tools.startSvcIntent(this, "com.googlecode.evtevik.action.CONNECT");
	}
	
	@Override
	public void onDestroy()
	{
		// Releases the settings manager and the banner created in createView.
		mSettingsMgr.Destroy();
		adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Builds the layout, both lists and their listeners, the action bar LED item and the ad
	 * banner; onCreate calls it once.
	 */
	private void createView()
	{
		if (mSettingsMgr.connectOnMainscreenShow) {
			Tools.startSvcIntent(this, "com.googlecode.evtevik.action.CONNECT");
		}
		
		// The locale is applied before the layout is inflated so its strings use it.
		Tools.setLocale(mSettingsMgr, this);
	    setActionBarContentView(R.layout.main);
	    
	    bDrawingChat = (Button) findViewById(R.id.bDrawingChat);
	    bOthers=  (Button) findViewById(R.id.bOther);

	    // The Others tab starts selected, matching the handwriting list being hidden below.
	    bOthers.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_onselected));

	    
	    mBuddiesListViewDrawingChat = (ListView) findViewById(R.id.ListViewBuddiesDrawingChat);
	  	listAdapterDrawingChat = new ListAdapterDrawingChat(this);
	  	
	    mBuddiesListViewDrawingChat.setAdapter(listAdapterDrawingChat);
	    // Tapping a handwriting-list row looks up the buddy by position under the list lock, then
	    // chooses a dialog.
	    mBuddiesListViewDrawingChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        	HashMap<String, String> map;
	        	synchronized (mFriendsDrawingChat) {
	        		map = mFriendsDrawingChat.get(pos);
	        	}
	        	AlertDialog.Builder adb = new AlertDialog.Builder(MainScreen.this);
				adb.setTitle(map.get("name"));

				String user = map.get("userid");
				StringBuilder sb = new StringBuilder(user);
				sb.append(Tools.LineSep).append(Tools.LineSep);
				boolean isChatPadUser = false;
				// A buddy counts as a ChatPad user when any location_ key contains "ChatPad". The
				// substring skips "location_" (9 chars), the userid and one separator: key
				// location_bob@x/ChatPad1 with user bob@x gives substring(15) = ChatPad1. A key
				// shorter than that throws, is logged, and that key is skipped.
				for (String key : map.keySet()) {
					try {
						if (key.startsWith("location_")) {
							sb.append(key.substring(10 + user.length()))
									.append(": ").append(map.get(key))
									.append(Tools.LineSep);
							if ( key.contains("ChatPad")) {
								isChatPadUser = true;
							}
						}
					} catch (Exception e) {
						Log.e("chatpad", "Failed to decode buddy name", e);
					}
				}
				// Tapping your own entry shows a plain notice instead of the chat choices.
				if (user.equals(mSettingsMgr.login))
				{
					adb.setMessage("This is you.");
					adb.setPositiveButton("Ok", null);
					adb.show();								
				}
				else
				{
					// currentBud is set first because the dialog's click handlers read it later.
					currentBud = user;
					if (isChatPadUser)
		   		    {
		   	            showDialog(FILTER_CHATPAD);
		   		    }
				    else
					{
					  	showDialog(FILTER);
					}
				}

	        }
	      });
	  		
	    // Hidden until its tab button is pressed; both lists share the same space and only
	    // visibility switches.
	    mBuddiesListViewDrawingChat.setVisibility(View.INVISIBLE);
		
	    //Button listners
	    bDrawingChat.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{
				// Selecting the handwriting tab highlights its button and swaps which list is
				// visible.
				bDrawingChat.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_onselected));
				bOthers.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab));
				mBuddiesListView.setVisibility(View.INVISIBLE);
				mBuddiesListViewDrawingChat.setVisibility(View.VISIBLE);
			}
		});
		
		bOthers.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{
				bOthers.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_onselected));
				bDrawingChat.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab));

				mBuddiesListView.setVisibility(View.VISIBLE);
				mBuddiesListViewDrawingChat.setVisibility(View.INVISIBLE);
			}
		});
		
	    
		// LED item starts green and is replaced by updateStatus once the service reports its
		// status; its id is handled in onHandleActionBarItemClick.
		normalActionBarItem = (NormalActionBarItem) addActionBarItem(getActioBar().newActionBarItem(NormalActionBarItem.class).setDrawable(getResources().getDrawable(R.drawable.led_green)), R.id.action_bar_toggle_login);
		
		//Ad init
		adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
		// The banner is added into the linearLayoutAdd container and requested with one registered
		// test device.
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdd);
		layout.addView(adView);
		AdRequest request = new AdRequest();
     	request.addTestDevice("42583930324648324745");
     	adView.loadAd(request);
	        
	      
		//Friends list init
		mBuddiesListView = (ListView) findViewById(R.id.ListViewBuddies);
		// Main list shows every buddy in mFriends, in the order updateBuddiesList sorts them.
		buddiesListAdapter = new BuddiesListAdapter(this);
	    mBuddiesListView.setAdapter(buddiesListAdapter);
	    mBuddiesListView.setLongClickable(true);
	    
	    // Long press opens the profile screen with name, userid and status; isChatPadUser is only
	    // added, as true, when some location_ key contains "ChatPad". Returning true stops a
	    // normal click from following.
	    mBuddiesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
	        	HashMap<String, String> map;
	        	synchronized (mFriends) {
	        		map = mFriends.get(pos);
	        	}
				Intent mIntent = new Intent(MainScreen.this, UserProfileView.class);
				mIntent.putExtra("name", map.get("name"));
				mIntent.putExtra("userid", map.get("userid"));
				for (String key : map.keySet()) {
					if ((key.startsWith("location_")) && (key.contains("ChatPad"))) {
						mIntent.putExtra("isChatPadUser", true);
					}
				}
				mIntent.putExtra("status", map.get("status"));
				startActivity(mIntent);
				return true;
	        }
	      });
	    
		// Same tap handling as the handwriting list, but over mFriends.
		mBuddiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        	HashMap<String, String> map;
	        	synchronized (mFriends) {
	        		map = mFriends.get(pos);
	        	}
	        	AlertDialog.Builder adb = new AlertDialog.Builder(MainScreen.this);
				adb.setTitle(map.get("name"));

				String user = map.get("userid");
				StringBuilder sb = new StringBuilder(user);
				sb.append(Tools.LineSep).append(Tools.LineSep);
				boolean isChatPadUser = false;
				for (String key : map.keySet()) {
					try {
						if (key.startsWith("location_")) {
							sb.append(key.substring(10 + user.length()))
									.append(": ").append(map.get(key))
									.append(Tools.LineSep);
							if ( key.contains("ChatPad")) {
								isChatPadUser = true;
							}
						}
					} catch (Exception e) {
						Log.e("chatpad", "Failed to decode buddy name", e);
					}
				}
				if (user.equals(mSettingsMgr.login))
				{
					adb.setMessage("This is you.");
					adb.setPositiveButton("Ok", null);
					adb.show();								
				}
				else
				{
					currentBud = user;
					if (isChatPadUser)
		   		    {
		   	            showDialog(FILTER_CHATPAD);
		   		    }
				    else
					{
					  	showDialog(FILTER);
					}
				}

	        }
	      });
	}
	
	/**
	 * Builds the three dialogs showDialog asks for; an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	  AlertDialog.Builder builder;
	  Dialog dialog = null;
	  
	  switch(id) {
	  case FILTER:
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_a_filter);
		builder.setItems(R.array.chat_medium_array_short,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// removeDialog discards the cached dialog so the next showDialog builds it
						// anew.
						removeDialog(FILTER);
						//Call the chatpad screen 
						if(item == 0) {
							Intent mIntent = new Intent(MainScreen.this, ChatPad.class);
							mIntent.putExtra("buddy", currentBud);
							MainScreen.this.startActivity(mIntent);
						}
					}
				});
		dialog = builder.create();
		break;
	// Offers the longer chat_medium_array list; item 0 opens ChatPad and item 1 sends the fixed
	// r_r_h text to currentBud when MainService reports it is running.
	case FILTER_CHATPAD:
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_a_filter);
		builder.setItems(R.array.chat_medium_array,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						removeDialog(FILTER_CHATPAD);
						//Call the chatpad screen
						if(item == 0) {
							Intent mIntent = new Intent(MainScreen.this, ChatPad.class);
							mIntent.putExtra("buddy", currentBud);
							MainScreen.this.startActivity(mIntent);
						} else if ( item == 1) {
							if (MainService.IsRunning == true) {
								Tools.send("r_r_h",
										currentBud, MainScreen.this);
							}
						}
					}
				});
		dialog = builder.create();
		break;
	case CHANGE_USER:
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Sign in as a different user!");
		builder.setMessage("Are you sure you want to sign in as a different user?\n\nWarning : This action will delete all the user specific data(i.e.: Chats, Buddy List).");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Toggles the connection, then empties both lists and their adapters before the
				// history is cleared.
				Tools.startSvcIntent(MainScreen.this, "com.googlecode.evtevik.action.TOGGLE");
				
				if (mFriends != null && buddiesListAdapter != null)
				{
					mFriends.clear();
					buddiesListAdapter.notifyDataSetChanged();
				}
				
				if (mFriendsDrawingChat != null && listAdapterDrawingChat != null)
				{
					mFriendsDrawingChat.clear();
					listAdapterDrawingChat.notifyDataSetChanged();
				}
				
				// Deleting all stored chat history runs off the UI thread; the preferences screen
				// opens without waiting for it.
				AsyncTask<Void, Void, Void> deleteChatHistoryTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						MessageHelper.getMessageHelper(MainScreen.this).deleteAllChatHistory();
						return null;
					}
				};
				deleteChatHistoryTask.execute();
				
				// Opens Preferences on the prefs_connection panel so a new account can be entered.
				Intent mIntent = new Intent(MainScreen.this, Preferences.class);
				mIntent.putExtra("panel", R.xml.prefs_connection);
				startActivity(mIntent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		break;
	}
	return dialog;
	}
		
	/**
	 * The LED item toggles the connection through the service; other items go to the base class.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch(item.getItemId()) {
		case R.id.action_bar_toggle_login:
			Tools.startSvcIntent(this, "com.googlecode.evtevik.action.TOGGLE");
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
	} 
	
	/**
	 * The home item starts the change-user flow by showing its confirmation dialog.
	 */
	@Override
	public boolean onHandleHomeItemClick(int position)
	{
		showDialog(CHANGE_USER);
		return true;
	}
	
	/**
	 * Static so it holds no reference to the activity; it reads the static mFriendsDrawingChat
	 * under its lock.
	 */
	private static class ListAdapterDrawingChat extends BaseAdapter 
	{
	    private LayoutInflater mInflater;

	    public ListAdapterDrawingChat(Context mContext) 
	    {
	        mInflater = LayoutInflater.from(mContext);
	    }

	    public int getCount() 
	    {
	    	synchronized (mFriendsDrawingChat) {
	        return mFriendsDrawingChat.size();
	    	}
	    }

	    /**
	     * Returns the position itself; the click listeners look the buddy up in the list instead.
	     */
	    public Object getItem(int position) 
	    {
	        return position;
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    /**
	     * Reuses a recycled row and its ViewHolder, resets the avatar to the placeholder and hands
	     * the row's views and the buddy's fields to a new task. Name, status and state icon are
	     * written only when that task finishes.
	     */
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        HashMap<String, String> buddy;
	        
	        synchronized (mFriendsDrawingChat) {
	        	buddy = mFriendsDrawingChat.get(position);
	        }
	        
	        ViewHolder holder;
	        
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.list_row_buddies_list, null);
	            holder = new ViewHolder();
	            holder.user_name = (TextView) convertView.findViewById(R.id.text_username);
	            holder.status = (TextView) convertView.findViewById(R.id.tvStatus);
	            holder.userState = (ImageView)convertView.findViewById(R.id.ivBuddyState);
	            holder.userImage = (ImageView)convertView.findViewById(R.id.profileImage);
	            convertView.setTag(holder);
	        } 
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        holder.userImage.setImageResource(R.drawable.no_user_image);
	        
	        // we need to update all of the info
	        Object[] params = new Object[] {buddy.get("userid"),
	        		convertView.getContext(),
	        		holder.userImage,
	        		buddy.get("name"), holder.user_name,
	        		buddy.get("status"),holder.status,
	        		buddy.get("state"), holder.userState};	        	
	        	
        	// The row's image view keeps its latest task, so an older one leaves the row alone.
        	ImageLoadAsyncTask imageLoadAsyncTask = new ImageLoadAsyncTask();
        	// onPostExecute compares this tag with itself before touching the row.
        	holder.userImage.setTag(imageLoadAsyncTask);
        	imageLoadAsyncTask.execute(params);
        	
	        return convertView;
	    }
	    
	    /**
	     * Loads the avatar in the background, then fills the whole row on the UI thread.
	     */
	    private class ImageLoadAsyncTask extends AsyncTask<Object, Void, Bitmap>
	    {
	    	String userID;
	    	
	    	String userName;
	    	String userStatus;
	    	String state;
	    	
	    	TextView textViewName;
	    	TextView textViewStatus;
	    	ImageView imageView;
	    	ImageView imageViewState;
	    	
	    	/**
	    	 * params order must match the array built in getView: userid, context, avatar view,
	    	 * name, name view, status, status view, state, state view.
	    	 */
	    	@Override
	    	protected Bitmap doInBackground(Object... params)
	    	{
	    		userID = (String)params[0];
	    		Context ctx = (Context)params[1];
	    		imageView = (ImageView)params[2]; 
	    		userName = (String)params[3];
	    		textViewName = (TextView)params[4];
	    		userStatus = (String)params[5];
	    		textViewStatus = (TextView)params[6];
	    		state = (String)params[7];
	    		imageViewState = (ImageView)params[8];
	    		
	    		try
	    		{
	    			VCard vCard = new VCard();
	            	// Fetches the buddy's vCard over the XmppManager connection; any failure,
	            	// including a missing avatar or undecodable bytes, ends in null.
	            	vCard.load(XmppManager.getInstance(ctx).getmConnection(), userID);
	            	byte[] imageByte = vCard.getAvatar();
	        		Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

	            	if (bitmap != null) {
	            		return bitmap;
	            	}
	    		}
	    		catch (Exception e) 
	    		{
				}
	    		
	    		return null;
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Bitmap result)
	    	{
	    		 // Only the latest task for this image view may write; a recycled row already
	    		 // given to another buddy is left alone.
	    		 if (imageView != null && imageView.getTag() == this)
	 	        {
	 	        	// The row is reset first so fields the buddy lacks never show the previous
	 	        	// buddy's values.
	 	        	imageView.setImageResource(R.drawable.no_user_image);
	 	        	textViewName.setText("");
	 	        	textViewStatus.setText("");
	 	        	imageViewState.setImageResource(R.drawable.buddy_offline);
	        
		            // Empty or null name falls back to the userid; with both empty the name stays
		            // blank.
		            if ((textViewName != null) && (!Utils.isNullOrEmpty(userName)))
		            {
		            	textViewName.setText(userName);
		            }
		            else if ((textViewName != null) && (Utils.isNullOrEmpty(userName)) && (!Utils.isNullOrEmpty(userID)))
		            {
		            	textViewName.setText(userID);
		            }
		            
		            if ((textViewStatus != null) && (userStatus != null))
		            {
		            	textViewStatus.setText(userStatus);
		            }
		            
		            if ((state != null) && (imageViewState != null))
		            {
		            	// state holds a drawable id as text from getStateImg.
		            	imageViewState.setImageResource(Integer.parseInt(state));
		            }
		        
					// Without an avatar the placeholder set above stays.
					if ((imageView != null) && (result != null)) {
						imageView.setImageBitmap(result);
					}
	 	        }
	    	}
	    }
	    
	    /**
	     * Caches the row's child views in the row's tag so findViewById runs only when a row is
	     * first inflated.
	     */
	    static class ViewHolder 
	    {
	    	TextView user_name;
	    	TextView status;
	    	ImageView userState;
	    	ImageView userImage;
	    }
	}

	/**
	 * Works like ListAdapterDrawingChat but reads the static mFriends under its lock.
	 */
	private static class BuddiesListAdapter extends BaseAdapter 
	{
	    private LayoutInflater mInflater;

	    public BuddiesListAdapter(Context mContext) 
	    {
	        mInflater = LayoutInflater.from(mContext);
	    }

	    public int getCount() 
	    {
	    	synchronized (mFriends) {
	        return mFriends.size();
	    	}
	    }

	    public Object getItem(int position) 
	    {
	        return position;
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    /**
	     * Same row binding as the handwriting list: placeholder avatar now, text and icons once
	     * the task finishes.
	     */
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        HashMap<String, String> buddy;
	        
	        synchronized (mFriends) {
	        	buddy = mFriends.get(position);
	        }
	        
	        ViewHolder holder;
	        
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.list_row_buddies_list, null);
	            holder = new ViewHolder();
	            holder.user_name = (TextView) convertView.findViewById(R.id.text_username);
	            holder.status = (TextView) convertView.findViewById(R.id.tvStatus);
	            holder.userState = (ImageView)convertView.findViewById(R.id.ivBuddyState);
	            holder.userImage = (ImageView)convertView.findViewById(R.id.profileImage);
	            convertView.setTag(holder);
	        } 
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        holder.userImage.setImageResource(R.drawable.no_user_image);
	        
	        // we need to update all of the info
	        Object[] params = new Object[] {buddy.get("userid"),
	        		convertView.getContext(),
	        		holder.userImage,
	        		buddy.get("name"), holder.user_name,
	        		buddy.get("status"),holder.status,
	        		buddy.get("state"), holder.userState};	        	

        	// The row's image view keeps its latest task, so an older one leaves the row alone.
        	ImageLoadAsyncTask imageLoadAsyncTask = new ImageLoadAsyncTask();
        	// Tagging the image view with its newest task lets onPostExecute drop results for rows
        	// reused meanwhile.
        	holder.userImage.setTag(imageLoadAsyncTask);
        	imageLoadAsyncTask.execute(params);
        	
	        return convertView;
	    }
	    
	    /**
	     * Same load-then-fill steps as the handwriting adapter's task.
	     */
	    private class ImageLoadAsyncTask extends AsyncTask<Object, Void, Bitmap>
	    {
	    	String userID;
	    	
	    	String userName;
	    	String userStatus;
	    	String state;
	    	
	    	TextView textViewName;
	    	TextView textViewStatus;
	    	ImageView imageView;
	    	ImageView imageViewState;
	    	
	    	/**
	    	 * params order must match the array built in getView.
	    	 */
	    	@Override
	    	protected Bitmap doInBackground(Object... params)
	    	{
	    		userID = (String)params[0];
	    		Context ctx = (Context)params[1];
	    		imageView = (ImageView)params[2]; 
	    		userName = (String)params[3];
	    		textViewName = (TextView)params[4];
	    		userStatus = (String)params[5];
	    		textViewStatus = (TextView)params[6];
	    		state = (String)params[7];
	    		imageViewState = (ImageView)params[8];
	    		
	    		try
	    		{
	    			VCard vCard = new VCard();
	            	vCard.load(XmppManager.getInstance(ctx).getmConnection(), userID);
	            	byte[] imageByte = vCard.getAvatar();
	        		Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

	            	if (bitmap != null) {
	            		return bitmap;
	            	}
	    		}
	    		catch (Exception e) 
	    		{
				}
	    		
	    		return null;
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Bitmap result)
	    	{
	    		 // Only the task still tagged on this image view updates the row.
	    		 if (imageView != null && imageView.getTag() == this)
	 	        {
	 	        	imageView.setImageResource(R.drawable.no_user_image);
	 	        	textViewName.setText("");
	 	        	textViewStatus.setText("");
	 	        	imageViewState.setImageResource(R.drawable.buddy_offline);
	        
		            if ((textViewName != null) && (!Utils.isNullOrEmpty(userName)))
		            {
		            	textViewName.setText(userName);
		            }
		            else if ((textViewName != null) && (Utils.isNullOrEmpty(userName)) && (!Utils.isNullOrEmpty(userID)))
		            {
		            	textViewName.setText(userID);
		            }
		            
		            if ((textViewStatus != null) && (userStatus != null))
		            {
		            	textViewStatus.setText(userStatus);
		            }
		            
		            if ((state != null) && (imageViewState != null))
		            {
		            	imageViewState.setImageResource(Integer.parseInt(state));
		            }
		        
					if ((imageView != null) && (result != null)) {
						imageView.setImageBitmap(result);
					}
	 	        }
	    	}
	    }
	    
	    static class ViewHolder 
	    {
	    	TextView user_name;
	    	TextView status;
	    	ImageView userState;
	    	ImageView userImage;
	    }
	}
	
    /**
     * Called from the presence receiver while it holds the mFriends lock; the nested synchronized
     * re-enters that same lock.
     */
    private void updateBuddiesList()
    {
    	synchronized(mFriends)
    	{
    		// Collections.sort is stable, so equal keys keep their current order.
    		Collections.sort(mFriends, new Comparator<HashMap<String, String>>() {
    		    @Override public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {
    		        // Orders by the text of stateint, so "1" comes before "3"; if either entry
    		        // lacks stateint both are compared by userid text.
    		        return (p1.get("stateint") == null || p2.get("stateint") == null) 
    		        		? (p1.get("userid").compareTo(p2.get("userid"))) 
    		        		: (p1.get("stateint").compareTo(p2.get("stateint")));
    		    }
    		});
    		
    		// The handwriting list is redrawn too, since the same presence may have changed its
    		// entries.
    		listAdapterDrawingChat.notifyDataSetChanged();
    	}

    	// Drops the current row views before notifying so the main list rebuilds every row from
    	// the sorted data.
    	mBuddiesListView.removeAllViewsInLayout();
    	buddiesListAdapter.notifyDataSetChanged();
    }

	
	/**
	 * Opens the URL through an app chooser; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
	 */
	private void openLink(String url) {
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Intent intent = Intent.createChooser(target, getString(R.string.chat_choose_activity));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
