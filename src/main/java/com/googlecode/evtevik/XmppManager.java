/*
 * Singleton that owns the one XMPPConnection, built from the address and password in
 * SettingsManager, and records its state as an int from 1 to 6. Every change goes through
 * updateStatus, which stores the state, hands it to XmppStatus and broadcasts the old state, the
 * new state and the TLS and compression flags. xmppRequestStateChange and the connection-error
 * callback both lock the instance, so state changes run one at a time. Once connected, chat
 * messages go to MainService and presences go to XmppBuddies.
 */
package com.googlecode.evtevik;

import android.content.Context;
import android.content.Intent;

import com.googlecode.evtevik.xmpp.XmppBuddies;
import com.googlecode.evtevik.xmpp.XmppMsg;
import com.googlecode.evtevik.xmpp.XmppStatus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds the XMPP connection of the account in the settings and moves it between the states
 * 1 disconnected, 2 connecting, 3 connected, 4 disconnecting, 5 waiting to connect and
 * 6 waiting for the network. Every change is recorded and broadcast.
 */
public class XmppManager {

	public static final String RESOURCE = "ChatPad";
	/**
	 * 5222 is the standard XMPP client port.
	 */
	private static final int PORT = 5222;

	private static XmppManager sXmppManager;

	private final Context mContext;
	private XMPPConnection mConnection;
	/**
	 * Starts at 1, disconnected.
	 */
	private int mStatus = 1;

	private XmppManager(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public static synchronized XmppManager getInstance(Context ctx) {
		if (sXmppManager == null) {
			sXmppManager = new XmppManager(ctx);
		}
		return sXmppManager;
	}

	public XMPPConnection getmConnection() {
		return mConnection;
	}

	public int getConnectionStatus() {
		return mStatus;
	}

	public boolean getTLSStatus() {
		return mConnection != null && mConnection.isUsingTLS();
	}

	public boolean getCompressionStatus() {
		return mConnection != null && mConnection.isUsingCompression();
	}

	public String statusString() {
		return statusAsString(mStatus);
	}

	public static String statusAsString(int status) {
		switch (status) {
		case 1:
			return "Disconnected";
		case 2:
			return "Connecting";
		case 3:
			return "Connected";
		case 4:
			return "Disconnecting";
		case 5:
			return "Waiting to connect";
		case 6:
			return "Waiting for network";
		default:
			return "Unknown (" + status + ")";
		}
	}

	public static void broadcastStatus(Context ctx, int oldState, int newState) {
		Intent intent = new Intent(MainService.ACTION_XMPP_CONNECTION_CHANGED);
		intent.putExtra("old_state", oldState);
		intent.putExtra("new_state", newState);
		// Static, so it reads the flags from the singleton when one exists; without one, or
		// without a connection, both are false.
		intent.putExtra("TLS", sXmppManager != null && sXmppManager.getTLSStatus());
		intent.putExtra("Compression", sXmppManager != null && sXmppManager.getCompressionStatus());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Reached only with the instance lock held, from xmppRequestStateChange, connect or the error
	 * callback, so broadcasts leave in the order the changes happen.
	 */
	private void updateStatus(int status) {
		int oldStatus = mStatus;
		mStatus = status;
		XmppStatus.getInstance(mContext).setState(status);
		broadcastStatus(mContext, oldStatus, status);
	}

	/** Moves to the state asked for: 3 connects, 1 disconnects, 6 disconnects and waits. */
	public synchronized void xmppRequestStateChange(int newState) {
		// Asking for the current state does nothing and broadcasts nothing.
		if (newState == mStatus) {
			return;
		}
		if (newState == 3) {
			connect();
		} else {
			// Only a live connection passes through 4 first. For example, from 3 a request for 6
			// broadcasts 3 to 4, then 4 to 6, while from 5 a request for 1 broadcasts 5 to 1
			// directly.
			if (mStatus == 3) {
				updateStatus(4);
			}
			if (mConnection != null) {
				// The field is cleared before disconnect, so a later connectionClosedOnError for
				// this connection finds a different mConnection and changes nothing.
				XMPPConnection connection = mConnection;
				mConnection = null;
				connection.disconnect();
			}
			updateStatus(newState);
		}
	}

	/**
	 * Runs with the lock held, so connecting and logging in block other state requests until they
	 * finish.
	 */
	private void connect() {
		updateStatus(2);
		SettingsManager settings = SettingsManager.getSettingsManager(mContext);
		// The part of the address after the @ serves as both the host and the service name.
		String server = StringUtils.parseServer(settings.notifiedAddress);
		ConnectionConfiguration config = new ConnectionConfiguration(server, PORT, server);
		// Smack's own reconnection is off, so a dropped connection goes to state 5 and stays there
		// until a new request.
		config.setReconnectionAllowed(false);
		final XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			// The login name is the part of the address before the @.
			connection.login(StringUtils.parseName(settings.notifiedAddress), settings.password, RESOURCE);
		} catch (Exception e) {
			Log.w("connection failed: " + e);
			// On failure the connection is closed and the state becomes 5. mConnection is not set
			// to this connection.
			connection.disconnect();
			updateStatus(5);
			return;
		}
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				// Chat packets without a body are skipped.
				if (message.getBody() != null) {
					Intent intent = new Intent(MainService.ACTION_XMPP_MESSAGE_RECEIVED);
					// An explicit intent delivers the text and the full sender address to
					// MainService.
					intent.setClass(mContext, MainService.class);
					intent.putExtra("message", message.getBody());
					intent.putExtra("from", message.getFrom());
					mContext.startService(intent);
				}
			}
		}, new MessageTypeFilter(Message.Type.chat));
		connection.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				synchronized (XmppManager.this) {
					// Only an error on the current connection changes the state; a connection
					// already replaced or closed on request is ignored.
					if (mConnection == connection) {
						mConnection = null;
						updateStatus(5);
					}
				}
			}

			@Override
			public void connectionClosed() {
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
		// Published before retrieveFriendList, which finds the connection through getmConnection.
		mConnection = connection;
		connection.getRoster().addRosterListener(XmppBuddies.getInstance(mContext));
		// The roster holds no entry for the account itself, so its own resources' presences are
		// heard here.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				XmppBuddies.getInstance(mContext).presenceChanged((Presence) packet);
			}
		}, new AndFilter(new PacketTypeFilter(Presence.class), new FromMatchesFilter(StringUtils.parseBareAddress(connection.getUser()))));
		// State 3 is broadcast before the friend list, so receivers see the connection as up
		// before the presence broadcasts arrive.
		updateStatus(3);
		XmppBuddies.getInstance(mContext).retrieveFriendList();
	}

	/** Sends the text as a chat message. */
	public void send(XmppMsg message, String to) {
		// Read once into a local because another thread may clear the field. With no connection
		// the message is not sent.
		XMPPConnection connection = mConnection;
		if (connection != null) {
			Message msg = new Message(to, Message.Type.chat);
			// The body is the text of XmppMsg.toString().
			msg.setBody(message.toString());
			connection.sendPacket(msg);
		}
	}
}
