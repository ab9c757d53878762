package com.googlecode.evtevik;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.panels.Preferences;
import com.googlecode.evtevik.tools.DisplayToast;
import com.googlecode.evtevik.tools.Tools;
import com.googlecode.evtevik.xmpp.XmppBuddies;
import com.googlecode.evtevik.xmpp.XmppMsg;
import com.googlecode.evtevik.xmpp.XmppStatus;
import com.dravifen.android.chatpad.R;
import com.dravifen.android.chatpad.database.DBController;
import com.dravifen.android.chatpad.database.DBUIObject;
import com.dravifen.android.chatpad.template.EventParcel;
import com.dravifen.android.chatpad.template.GenException;
import com.dravifen.android.chatpad.template.ListenerUI;
import com.dravifen.android.chatpad.template.UIEvent;
import com.dravifen.android.touch.chatpad.ChatPad;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that controls and maintains the xmpp connection to the server.
 */
public class MainService extends Service implements ListenerUI {

  /** Broadcast the current connection status. */
  public static final String ACTION_BROADCAST_STATUS = "com.googlecode.evtevik.action.BROADCAST_STATUS";

  /** receive an action and command and send them to the jabber server */
  public static final String ACTION_SEND = "com.googlecode.evtevik.action.SEND";
  
  /** Retrieve an action and command and execute them */
  public static final String ACTION_COMMAND = "com.googlecode.evtevik.action.COMMAND";

  public static final String ACTION_SMS_RECEIVED = "com.googlecode.evtevik.action.SMS_RECEIVED";
  public static final String ACTION_SMS_SENT = "com.googlecode.evtevik.action.SMS_SENT";
  public static final String ACTION_SMS_DELIVERED = "com.googlecode.evtevik.action.SMS_DELIVERED";

  /** check/toggle the current connection status. */
  public static final String ACTION_TOGGLE = "com.googlecode.evtevik.action.TOGGLE";
  
  /**
   * Start a connection attempt with the user defined behavior of
   * "reconnect if disconnected".
   */
  public static final String ACTION_CONNECT = "com.googlecode.evtevik.action.CONNECT";
  
  /**
   * Broadcast when the XMPP connection status changes.
   */
  public static final String ACTION_XMPP_CONNECTION_CHANGED = "com.googlecode.evtevik.action.XMPP.CONNECTION_CHANGED";
  
  /** Triggered when we receive a message from a subscribed buddy using XMPP */
  public static final String ACTION_XMPP_MESSAGE_RECEIVED = "com.googlecode.evtevik.action.XMPP.MESSAGE_RECEIVED";
  
  /** Triggered when we receive a buddy presence change using XMPP */
  public static final String ACTION_XMPP_PRESENCE_CHANGED = "com.googlecode.evtevik.action.XMPP.PRESENCE_CHANGED";
  
  /**
   * A network wide event has occurred.
   * parameter boolean network Availability (not any relation to our service's availability)
   */
  public static final String ACTION_NETWORK_CHANGED = "com.googlecode.evtevik.action.NETWORK_CHANGED";

  public static final String ACTION_WIDGET_ACTION = "com.googlecode.evtevik.action.widget.ACTION";
  public static boolean IsRunning = false;

  /** XmppManager to control the connection to the jabber server. */
  private static XmppManager sXmppMgr;

  private static PowerManager.WakeLock sWl;
  private static PowerManager sPm;

  private static SettingsManager sSettingsMgr;
  

  private static BroadcastReceiver sXmppConChangedReceiver;

  private static Context sUiContext;

  /** Whether the connection listeners are currently active. */
  private static boolean sListenersActive = false;

  /**
   * Intent to execute on clicking the service Notification.
   */
  private static PendingIntent sContentIntent = null;

  /**
   * Internal integer used to store and access the service notification icon.
   */
  public final static int ID = 1;

  /**
   * Thread name that our worker handler executes on, we do this because we need
   * to ensure runs on a seperate thread then the UI.
   */
  public final static String SERVICE_THREAD_NAME = "ChatPad.Service";
  

  /**
   * Handler used to post toasts.
   */
  private static volatile Handler sToastHandler = new Handler();

  /** Handle user requests on a seperate thread. */
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      try {
        // Every exception is swallowed so that the worker looper keeps running. The failing intent
        // is then dropped, and stopSelfResult is not reached for its startId.
        onHandleIntent((Intent) msg.obj, msg.arg1);
      } catch (Exception e) {
      }
    }
  }

  /** Handler that receives messages from the thread. */
  private static volatile ServiceHandler sServiceHandler;
  private static volatile Looper sServiceLooper;
  /** Handler to delay disconnect execution */
  private static Handler sDelayedDisconnectHandler;
  
  public static final int STATUS_ICON_GREEN = 0;
  public static final int STATUS_ICON_ORANGE = 1;
  public static final int STATUS_ICON_RED = 2;
  
  private long mHandlerThreadId;
  
 

  /** This gets executed on worker thread in response to commands that come in. */
  protected void onHandleIntent(final Intent msg, final int startId) {
	
	  if (sXmppMgr == null) {
      setupXmppManagerAndCommands();
    }
  	
  	// A forced disconnect is requested
    if (msg.getBooleanExtra("force", false) && msg.getBooleanExtra("disconnect", false)) {
      sXmppMgr.xmppRequestStateChange(1);
    }    
    // The XMPP manager is only driven from the HandlerThread created in onCreate. A call from any
    // other thread is rejected here.
    if (Thread.currentThread().getId() != mHandlerThreadId) {
      throw new IllegalThreadStateException();
    }
    
    // The state is read once, before the action, so that the toggle and network decisions all use
    // the same value.
    final int initialState = getConnectionStatus();
    updateListenersToCurrentState(initialState);


    final String action = msg.getAction();
    Log.i("handling action '" + action + "' while in state " + XmppManager.statusAsString(initialState));
    

    /*
     * Intent Handling
     * 
     */

    if (action.equals(ACTION_CONNECT)) {
      if (msg.getBooleanExtra("disconnect", false)) {
        sXmppMgr.xmppRequestStateChange(1);
      } else {
        sXmppMgr.xmppRequestStateChange(3);
      }
    }
    
    else if (action.equals(ACTION_TOGGLE)) {
      // 1 (disconnected) and 4 (disconnecting) turn into a connect request. Every live or waiting
      // state turns into a disconnect. Any other value throws, and ServiceHandler swallows it.
      switch (initialState) {
      case 1:
      case 4:
        sXmppMgr.xmppRequestStateChange(3);
        break;
      case 2:
      case 3:
      case 5:
      case 6:
        sXmppMgr.xmppRequestStateChange(1);
        break;
      default:
        throw new IllegalStateException("Unkown initialState while handling" + ACTION_TOGGLE);
      }
    }
    
    else if (action.equals(ACTION_SEND)) {
    	
    	final XmppMsg xmppMsg = msg.getParcelableExtra("xmppMsg");
        if (xmppMsg == null) {
        	sXmppMgr.send(new XmppMsg(msg.getStringExtra("message")), msg.getStringExtra("to"));
          } else {
        	  sXmppMgr.send(xmppMsg, msg.getStringExtra("to"));
          }
    }    
    else if (action.equals(ACTION_XMPP_MESSAGE_RECEIVED)) {
    	  // Keeps the CPU awake while the incoming message is dispatched.
    	  sWl.acquire();
    	  try {
    	  final String message = msg.getStringExtra("message");          
          if (message != null) {
          final String from_user = msg.getStringExtra("from");
          handleCommandFromXMPP(message,from_user);
          } 	  
    	  } finally {
          sWl.release();
    	  }
       }
    else if (action.equals(ACTION_NETWORK_CHANGED)) {
      final boolean available = msg.getBooleanExtra("available", true);
      final boolean failover = msg.getBooleanExtra("failover", false);

      Log.i("network_changed with available=" + available + ", failover=" + failover + " and when in state: " + XmppManager.statusAsString(initialState));
      
      // Only a waiting state (5 or 6) reconnects when the network returns. Losing the network
      // while connected moves to waiting (6), unless a failover is in progress.
      if (available && (initialState == 5 || initialState == 6)) {
        sXmppMgr.xmppRequestStateChange(3);
      } else if (!available && !failover && initialState == 3) {
        sXmppMgr.xmppRequestStateChange(6);
      }
    }
    
    else if (action.equals(ACTION_COMMAND)) {
    }        
    else if (action.equals(ACTION_XMPP_CONNECTION_CHANGED)) {        
    }
    
    Log.i("handled action '" + action + "' - state now: " + sXmppMgr.statusString());
    

    /*
     * Anything in the below if statement should NEVER SET THE STATE OF THE
     * SERVICE.
     */
    if (getConnectionStatus() == 1) {
      // stopSelfResult stops the service only if startId is the newest start delivered. A later
      // pending intent keeps it alive.
      if (stopSelfResult(startId)) {
        Log.i("service is stopping because we are disconnected and no pending intents exist");
      } else {
        Log.i("we are disconnected, but more pending intents to be delivered - service will not stop"); 
      }
    }
  }

  /** Corresponds with XmppManager's status field. */ 
  public int getConnectionStatus() {
    // With no manager yet, the service counts as disconnected (1).
    return sXmppMgr == null ? 1 : sXmppMgr.getConnectionStatus();
  }
  
  public boolean getTLSStatus() {
	  return sXmppMgr == null ? false : sXmppMgr.getTLSStatus();
	  }
  
  public boolean getCompressionStatus() {
	  return sXmppMgr == null ? false : sXmppMgr.getCompressionStatus();
  }
  
  public void updateBuddies() {
	  if (sXmppMgr != null) {
		  XmppBuddies.getInstance(this).retrieveFriendList();
	  }
  }

  private final IBinder mBinder = new LocalBinder();

  public class LocalBinder extends Binder {
	public MainService getService() {
      return MainService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Wake lock held while handling incoming messages
    sPm = (PowerManager) getSystemService(POWER_SERVICE);
    sWl = sPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChatPad WakeLock");

    sSettingsMgr = SettingsManager.getSettingsManager(this);
    
    Log.initialize(sSettingsMgr);

    Tools.setLocale(sSettingsMgr,this);

    final HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
    thread.start();
    // Saved here for the thread check in onHandleIntent.
    mHandlerThreadId = thread.getId();
    sServiceLooper = thread.getLooper();
    sServiceHandler = new ServiceHandler(sServiceLooper);
    // Runs on the service looper, so delayed disconnects execute on the same thread as
    // onHandleIntent.
    sDelayedDisconnectHandler = new Handler(sServiceLooper);

    // Used by displayToast, so toasts need onCreate to have run first.
    sUiContext = this;

    sContentIntent = PendingIntent.getActivity(this, 0,
                                               new Intent(this, MainScreen.class), 0);

    /*
     * After this onCreate event finishes, the service is running.
     */
    Log.i("onCreate(): service thread created - IsRunning is set to true");
    IsRunning = true;

    // On Gingerbread and later, a sticky restart can arrive without the null intent that
    // onStartCommand reacts to, so the restart is detected here instead. A last state of 4 means a
    // disconnect was underway, and no reconnect is issued.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      /*
       * If the last known state differs from the current one and we were not
       * disconnecting, the service has been killed and restarted, so issue
       * a connect intent.
       */

      final int lastStatus = XmppStatus.getInstance(this).getLastKnowState();
      final int currentStatus = sXmppMgr != null ? sXmppMgr.getConnectionStatus() : 1;

      if (lastStatus != currentStatus && lastStatus != 4) {
        Log.i("onCreate(): issuing connect intent because we are on gingerbread (or higher). lastStatus is " + lastStatus + " and currentStatus is " + currentStatus);
        startService(new Intent(ACTION_CONNECT));
      } 
    }
  }
  
  
  @Override
public int onStartCommand(final Intent intent, int flags, final int startId) {
	 // A null intent is a sticky restart. Before Gingerbread, the reconnect is issued from here.
	 if (intent==null) {
		  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				 startService(new Intent(ACTION_CONNECT));
		    }
	  } else {
		  Log.i("onStartCommand(): Intent " + intent.getAction()); 
		   // Status requests are answered at once, on the calling thread, with the current status
		   // as both old and new state.
		   if (intent.getAction().equals(ACTION_BROADCAST_STATUS)) {
				int currentStatus = getConnectionStatus();
				XmppManager.broadcastStatus(this, currentStatus, currentStatus);
			} else if ( (sSettingsMgr.notifiedAddress != null && !sSettingsMgr.notifiedAddress.equals("")) && 
					!sSettingsMgr.notifiedAddress.equals("your.login@gmail.com")){
			        Message msg = sServiceHandler.obtainMessage();
			        msg.arg1 = startId;
			        msg.obj = intent;
			        sServiceHandler.sendMessage(msg);
			        
			    } else {
			        Log.w("Preferences not set! Showing preferences page.");
			        Intent settingIntent = new Intent(this, Preferences.class);
			        settingIntent.putExtra("panel", R.xml.prefs_connection);
			        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
			        startActivity(settingIntent);
			    } 
	  }
    // Ask the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    
    Log.i("MainService onDestroy(): IsRunning is set to false");

    IsRunning = false;
    
    // The receiver is registered together with the manager in setupXmppManagerAndCommands, so it
    // is only unregistered when a manager exists.
    if (sXmppMgr != null) {
      unregisterReceiver(sXmppConChangedReceiver);
      sXmppConChangedReceiver = null;

      /* Ask for a disconnection */
      sXmppMgr.xmppRequestStateChange(1);
      
      /* Set the XmppManager object to null */
      sXmppMgr = null;
    }
      

    /* We are shutting down the service, get rid of some resources */
    teardownListenersForConnection();
    // Messages still queued on the worker looper are discarded.
    sServiceLooper.quit();

    // Destroy
    super.onDestroy();
    Log.i("MainService onDestroy(): service destroyed");
  }

  /**
   * Sends a notification to the specified contact.
   * 
   * @param xmppMsg
   *          The text 
   * @param dest
   *            The destination.
   */
  public void send(String xmppMsg, String dest) {
  	XmppMsg message = new XmppMsg(xmppMsg); 
    send(message, dest);
    
  }
  /**
   * Sends a notification to the specified contact.
   * 
   * @param message
   *          The xmppMsg 
   * @param dest
   *            The destination.
   */
  public void send(XmppMsg message, String dest) {
    // Does nothing while no manager exists.
    if (sXmppMgr != null) {
      sXmppMgr.send(message, dest);
    }
  }

  /**
   * Show a toast message in the main UI thread.
   * 
   * @param text Text to display
   * @param tag Caller of the Toast
   */
  public static void displayToast(String text, String tag) {
    // Runs DisplayToast on the thread that owns sToastHandler.
    sToastHandler.post(new DisplayToast(text, tag, sUiContext));
  }
  
  /**
   * Show a toast message in the main UI thread.
   * 
   * @param id Id to the string to convert in the given language
   * @param tag Caller of the Toast
   */
  public static void displayToast(int id, String tag) { 
	  displayToast(sUiContext.getString(id),tag);
  }
  
  /**
   * Creates and configures the XmppManager and related objects in our service.
   */
  private void setupXmppManagerAndCommands() {
    // Runs on the main thread. It updates the notification, then retargets the broadcast at this
    // service, so the change also passes through onHandleIntent and its stop check. Missing state
    // extras arrive as 0, which onConnectionStatusChanged rejects.
    sXmppConChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        intent.setClass(MainService.this, MainService.class);
        onConnectionStatusChanged(intent.getIntExtra("old_state", 0), intent.getIntExtra("new_state", 0));
        startService(intent); 
      }};
    final IntentFilter filter = new IntentFilter(ACTION_XMPP_CONNECTION_CHANGED);
    registerReceiver(sXmppConChangedReceiver, filter);
    // Created only after the receiver is registered.
    sXmppMgr = XmppManager.getInstance(this);
  }
  
  /**
   * Finds the drawable field by name. For example, an index of "1" with green looks up
   * status_green_1. A missing field leaves the id at 0.
   */
  private int getImageStatus(int color) {
	  int id = 0;
	  String prefIndex = sSettingsMgr.displayIconIndex;
	  switch (color) {
      case STATUS_ICON_GREEN:
        try {
          id = R.drawable.class.getField("status_green_" + prefIndex).getInt(null);
        } catch (Exception e) {
        }
        break;
      case STATUS_ICON_ORANGE:
        try {
          id = R.drawable.class.getField("status_orange_" + prefIndex).getInt(null);
        } catch (Exception e) {
        }
        break;
      case STATUS_ICON_RED:
        try {
          id = R.drawable.class.getField("status_red_" + prefIndex).getInt(null);
        } catch (Exception e) {
        }
        break;
      }
	  return id;
  }

  /** Called on the main thread for notification of status changes. */
  private void onConnectionStatusChanged(int oldStatus, int status) {
    // Nothing is shown and startForeground is not called unless the status icon is enabled.
    if (sSettingsMgr.showStatusIcon) {
      String msg = "";
      String msgNotif = "";
      Notification notification = new Notification();

      // 1 is disconnected, 2 connecting, 3 connected, 4 disconnecting, and 5 or 6 waiting. The
      // waiting states use a shorter ticker text than the content text.
      switch (status) {
      case 1:
        msg = getString(R.string.main_service_disconnected);
        notification = new Notification(getImageStatus(STATUS_ICON_RED),
                                        msg, System.currentTimeMillis());
        break;
      case 2:
        msg = getString(R.string.main_service_connecting);
        notification = new Notification(getImageStatus(STATUS_ICON_ORANGE),
                                        msg, System.currentTimeMillis());
        break;
      case 3:
        msg = getString(R.string.main_service_connected);
        notification = new Notification(getImageStatus(STATUS_ICON_GREEN),
                                        msg, System.currentTimeMillis());
        break;
      case 4:
        msg = getString(R.string.main_service_disconnecting);
        notification = new Notification(getImageStatus(STATUS_ICON_ORANGE),
                                        msg, System.currentTimeMillis());
        break;
      case 5:
      case 6:
        msgNotif = getString(R.string.main_service_waiting);
        msg = getString(R.string.main_service_waiting_to_connect);
        notification = new Notification(getImageStatus(STATUS_ICON_ORANGE),
                                        msgNotif, System.currentTimeMillis());
        break;
      default:
        throw new IllegalStateException("onConnectionSTatusChanged: Unkown status int");
      }

      notification.setLatestEventInfo(this, "ChatPad", msg, sContentIntent);
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.flags |= Notification.FLAG_NO_CLEAR;
      // The ticker is cleared, so status changes update the notification without scrolling text.
      notification.tickerText = null;
      // Reusing the same ID replaces the existing notification instead of adding another.
      startForeground(ID, notification);
    }

  }
  
 
  
  /**
   * Exact control words are tested first, then substring markers. The tests run in order and the
   * first match wins, so a message holding several markers is routed only to the first one tested.
   * "r_r_h_l_p_s" does not contain "r_r_h_p_s", so the order of those two does not shadow either
   * one.
   */
  private void handleCommandFromXMPP(String message,String from){
	  if (message.equals("r_r_h")) {
		  // Keeps the part of the sender before the first "/". For example, "user@host/res"
		  // becomes "user@host". A sender with no "/" is kept whole. With limit -1, element 0
		  // always exists.
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("message",message);
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.setAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.equals("r_r_h_x")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.setAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_EXIT");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.equals("r_r_h_a")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.setAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_LOCAL_CHAT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	else if (message.equals("r_r_h_c")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.setAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CLEAR");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_p_p")) {
		  //removing r_r_h_p_p from message
		  //remaining message is the paint value
		  String paint_message = message.replaceAll("r_r_h_p_p", "");
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("paint", paint_message);
			mIntent.setAction("com.dravifen.android.intent.action.PEN_PAINT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_b_t_p")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("brush_type", "plain");
			mIntent.setAction("com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_b_t_e")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("brush_type", "emboss");
			mIntent.setAction("com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_d_m_n")) {
		  //nomal mode
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("drawing_mode", true);
			mIntent.setAction("com.dravifen.android.intent.action.DRAWING_MODE_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_d_m_d")) {
		  //drawing pad mode
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("drawing_mode", false);
			mIntent.setAction("com.dravifen.android.intent.action.DRAWING_MODE_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_b_t_b")) {
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("brush_type", "blur");
			mIntent.setAction("com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_p_s")) {
		  //removing r_r_h_p_s from message
		  //remaining message is the paint value
		  String paint_message = message.replaceAll("r_r_h_p_s", "");
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			// The text left after the marker must be a plain integer. Otherwise parseInt throws,
			// and the exception leaves this method.
			mIntent.putExtra("size", Integer.parseInt(paint_message));
			mIntent.setAction("com.dravifen.android.intent.action.PEN_SIZE_PAINT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_l_p_s")) {
		  //removing r_r_h_l_p_s from message
		  //remaining message is the paint value
		  String paint_message = message.replaceAll("r_r_h_l_p_s", "");
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("size", Integer.parseInt(paint_message));
			mIntent.setAction("com.dravifen.android.intent.action.LINE_PEN_SIZE_PAINT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.contains("r_r_h_b_p")) {
		  //removing r_r_h_b_p from message
		  //remaining message is the background paint value
		  String paint_message = message.replaceAll("r_r_h_b_p", "");
		  String[] from_exact = from.split( "/", -1);
			Intent mIntent = new Intent();
			mIntent.putExtra("buddy", from_exact[0]);
			mIntent.putExtra("paint", paint_message);
			mIntent.setAction("com.dravifen.android.intent.action.BACKGROUND_PAINT_RECEIVED");
			mIntent.setPackage(getPackageName());
			sendBroadcast(mIntent);
	  }
	  else if (message.startsWith("9999")) {
			String[] whole_json_src = message.split(",");
			int tokensInArray = 0;
			/*
			 *  format for converting will be like
			 *  
			 *  0509091330,050309,091330,
			 *  
			 *  {"x":5,"y":9,"t":091330},
			 *  {"x":5,"y":3,"t":091330},	
			 *  
			 *  this format includes time also
			 */
			String total_msg = "";
			JSONArray mainArray = new JSONArray();
			for (int i = 0;i<whole_json_src.length;i++) {
				// Points go into arrays of ten tokens. Tokens 0 to 9 fill the first array. At
				// token 10 the counter is back at 10, so the else branch closes that array into
				// total_msg and starts a new one, which then holds tokens 10 to 19. Tokens of three
				// characters or less are dropped but still count toward the ten. The leading token
				// that starts with "9999" is parsed like any other point.
				if( tokensInArray < 10) {
					JSONObject mJSon = new JSONObject();
					try {
						if (whole_json_src[i].length()>3) {
							// Characters 0 and 1 give x, characters 2 and 3 give y, and the rest
							// gives t. For example, "0509091330" becomes x=5, y=9, t=91330,
							// because parseInt drops the leading zero.
							int intX = Integer.parseInt(whole_json_src[i].subSequence(0, 2).toString());							
							mJSon.put("x", intX);
						     
							int intY = Integer.parseInt(whole_json_src[i].subSequence(2, 4).toString());
							mJSon.put("y", intY);
						     
						     try {
						     // A token of exactly four characters leaves an empty tail here. That
						     // fails to parse, so the point is kept with only x and y.
						     int intT = Integer.parseInt(whole_json_src[i].substring(4));
							     mJSon.put("t", intT);
						     } catch (Exception ex) {
						    	 ex.printStackTrace(); 
						     }						     
						     // The point is added only after x and y have both parsed. If either
						     // throws NumberFormatException, the point is skipped and the partly
						     // built object is discarded.
						     mainArray.put(mJSon);
						}
					} catch (NumberFormatException e) {						
						e.printStackTrace();
					} catch (JSONException e) {						
						e.printStackTrace();
					}
				}
				else {
					// This resets to 0 rather than 1 because the increment at the bottom of the
					// loop also counts this token. The new array therefore holds ten tokens as
					// well.
					tokensInArray = 0;
					total_msg += mainArray.toString();
					mainArray = new JSONArray();
					JSONObject mJSon = new JSONObject();
					try {
						if (whole_json_src[i].length()>3) {
							int intX = Integer.parseInt(whole_json_src[i].subSequence(0, 2).toString());							
							mJSon.put("x", intX);
							
						     int intY = Integer.parseInt(whole_json_src[i].subSequence(2, 4).toString());
						     mJSon.put("y", intY);
						     
						     try {
						     int intT = Integer.parseInt(whole_json_src[i].substring(4));
							     mJSon.put("t", intT);
						     } catch (Exception ex) {
						    	 ex.printStackTrace(); 
						     }						     
						     mainArray.put(mJSon);
						}
					} catch (NumberFormatException e) {						
						e.printStackTrace();
					} catch (JSONException e) {						
						e.printStackTrace();
					}
				}
				tokensInArray++;
			}
			if (mainArray != null) {
				total_msg += mainArray.toString();
			}
			
			/* 
			 * till this point the total json is a concatenation of arrays,
			 * so split it back into separate arrays below
			 */
			
			String[] total_msg_array = total_msg.split("]");
			for(int i=0;i<total_msg_array.length;i++) {
				JSONArray final_json_array = null;
				try {
					// A piece that fails to parse is skipped and does not stop the later pieces.
					final_json_array = new JSONArray(total_msg_array[i] + "]");
				} catch (JSONException e) {}
					if (final_json_array != null) {
						String[] from_exact = from.split( "/", -1);
						Intent mIntent = new Intent();
						mIntent.putExtra("buddy", from_exact[0]);
						mIntent.putExtra("msg", final_json_array.toString());
						mIntent.setAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED");
						mIntent.setPackage(getPackageName());
						sendBroadcast(mIntent);
				}
			}
	  }
	  else{
		  if (ChatPad.isChatPadForeground) {
			  Intent mIntent = new Intent();
			  
			  String[] from_exact = from.split( "/", -1);
			  
			  Calendar c = Calendar.getInstance();
			  long millisecond = c.getTimeInMillis();
			  
			  // Each message row is [buddy, text, "true", receive time in ms]. Both branches build
			  // the same row. They differ only in the extras and action of the broadcast.
			  ArrayList<ArrayList<String>> messages = new ArrayList<ArrayList<String>>();
			  ArrayList<String> rec_message = new ArrayList<String>();
			  rec_message.add(from_exact[0]);
			  rec_message.add(message);
			  rec_message.add("true");
			  rec_message.add(Long.toString(millisecond));
			  messages.add(rec_message);
			  
			  DBUIObject dbuiObject = new DBUIObject();
			  dbuiObject.setMessages(messages);
			  
			  // Failures while storing to the database are swallowed, so the broadcast below is
			  // still sent.
			  try {
				  DBController dbcontroller = new DBController();
				  dbcontroller.addListener(this);
				  EventParcel eventparcel = new EventParcel(UIEvent.BULLETIN_BUTTON_CLICK, getApplicationContext(), dbuiObject, 1);
				  dbcontroller.doAction(eventparcel);
			  } catch (GenException genEx) {
			  } catch (Exception generalEx) {				  	
			  }
			  
			  mIntent.putExtra("messages",messages);
			  mIntent.putExtra("buddy", from_exact[0]);
		      mIntent.setAction("com.dravifen.android.intent.action.LOCAL_TEXT_CHAT_RECEIVED");
		      mIntent.setPackage(getPackageName());
		      sendBroadcast(mIntent);
		  } else {
			  String[] from_exact = from.split( "/", -1);
			  Intent mIntent = new Intent();
			  
			  Calendar c = Calendar.getInstance();
			  long millisecond = c.getTimeInMillis();
			  
			  ArrayList<ArrayList<String>> messages = new ArrayList<ArrayList<String>>();
			  ArrayList<String> rec_message = new ArrayList<String>();
			  rec_message.add(from_exact[0]);
			  rec_message.add(message);
			  rec_message.add("true");
			  rec_message.add(Long.toString(millisecond));
			  messages.add(rec_message);
			  
			  DBUIObject dbuiObject = new DBUIObject();
			  dbuiObject.setMessages(messages);
			  
			  try {
				  DBController dbcontroller = new DBController();
				  dbcontroller.addListener(this);
				  EventParcel eventparcel = new EventParcel(UIEvent.BULLETIN_BUTTON_CLICK, getApplicationContext(), dbuiObject, 1);
				  dbcontroller.doAction(eventparcel);
			  } catch (GenException genEx) {
			  } catch (Exception generalEx) {				  	
			  }
			  
			  // When ChatPad is not in the foreground, the single row goes out under "message" and
			  // no "buddy" extra is added.
			  mIntent.putExtra("message",rec_message);
		      mIntent.setAction("com.dravifen.android.intent.action.TEXT_CHAT_RECEIVED");
		      mIntent.setPackage(getPackageName());
		      sendBroadcast(mIntent);		      
		  }
	  }
  }
  
  /**
   * Handles state changes to listeners and responds accordingly by attaching or detaching listeners.
   * @param currentState
   * @return currentState
   */
  private int updateListenersToCurrentState(final int currentState) {  
    final boolean wantListeners;
    
    // Only state 1 wants no listeners. Any value outside 1 to 6 throws.
    switch (currentState) {
    case 1:
      wantListeners = false;
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      wantListeners = true;
      break;
    default:
      throw new IllegalStateException("updateListeners found invalid  int: " + currentState);
    }

    // Turning listeners on only sets the flag. The foreground notification itself is started by
    // onConnectionStatusChanged.
    if (wantListeners && sListenersActive == false) {
      sListenersActive = true;


    } else if (wantListeners == false && sListenersActive == true) {
      teardownListenersForConnection();
      sListenersActive = false;
    }
    
    return currentState;
  }

  /**
   * Helper function to teardown listeners that run when needing connection state updates.
   * Currently, this is the foreground notification.
   */
  private void teardownListenersForConnection() {
    Log.i("teardownListenersForConnection()");
    // The true argument also removes the status notification.
    stopForeground(true);
  }
  
  /*
   * Looper of the service thread.
   */
  protected static Looper getServiceLooper() {
    return sServiceLooper;
  }
  
  public static Handler getDelayedDisconnectHandler() {
    return sDelayedDisconnectHandler; 
  }
  
	@Override
	public void listenerUICallbackUI(EventParcel eventParcel) {
	}
}
