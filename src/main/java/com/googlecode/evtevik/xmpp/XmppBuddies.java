/*
 * Singleton RosterListener that turns presences into ACTION_XMPP_PRESENCE_CHANGED broadcasts. Each
 * carries the bare and full sender address, the roster name, an XmppFriend state code and the
 * status text. XmppManager registers it on the roster, forwards the account's own presences to
 * presenceChanged, and calls retrieveFriendList once after connecting so that everything already
 * known is broadcast. It keeps no state of its own and reads the connection from XmppManager each
 * time, so any call made without a connection does nothing.
 */
package com.googlecode.evtevik.xmpp;

import android.content.Context;
import android.content.Intent;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.XmppManager;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/** Broadcasts the contacts of the roster and each change of their presence. */
public class XmppBuddies implements RosterListener {

	private static XmppBuddies sXmppBuddies;

	private final Context mContext;

	private XmppBuddies(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public static synchronized XmppBuddies getInstance(Context ctx) {
		if (sXmppBuddies == null) {
			sXmppBuddies = new XmppBuddies(ctx);
		}
		return sXmppBuddies;
	}

	/**
	 * Broadcasts every presence of every contact and of the account itself; an offline contact has
	 * one, unavailable.
	 */
	public void retrieveFriendList() {
		XMPPConnection connection = XmppManager.getInstance(mContext).getmConnection();
		if (connection == null) {
			return;
		}
		Roster roster = connection.getRoster();
		for (RosterEntry entry : roster.getEntries()) {
			Iterator<Presence> presences = roster.getPresences(entry.getUser());
			while (presences.hasNext()) {
				// A contact with several resources produces one broadcast per resource. The roster
				// name may be null when the contact has none.
				broadcastPresence(entry.getName(), presences.next());
			}
		}
		Iterator<Presence> own = roster.getPresences(StringUtils.parseBareAddress(connection.getUser()));
		while (own.hasNext()) {
			// The account's own presences are sent with no name.
			broadcastPresence(null, own.next());
		}
	}

	private void broadcastPresence(String name, Presence presence) {
		Intent intent = new Intent(MainService.ACTION_XMPP_PRESENCE_CHANGED);
		// userid drops the resource and fullid keeps it, so receivers can tell apart the resources
		// of one contact.
		intent.putExtra("userid", StringUtils.parseBareAddress(presence.getFrom()));
		intent.putExtra("fullid", presence.getFrom());
		intent.putExtra("name", name);
		intent.putExtra("state", stateOf(presence));
		intent.putExtra("status", presence.getStatus());
		mContext.sendBroadcast(intent);
	}

	private static int stateOf(Presence presence) {
		// Being unavailable wins over any mode. An available presence with no mode, or with chat
		// mode, counts as available.
		if (!presence.isAvailable()) {
			return XmppFriend.OFFLINE;
		}
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.away) {
			return XmppFriend.AWAY;
		} else if (mode == Presence.Mode.xa) {
			return XmppFriend.EXTENDED_AWAY;
		} else if (mode == Presence.Mode.dnd) {
			return XmppFriend.BUSY;
		}
		return XmppFriend.AVAILABLE;
	}

	@Override
	public void presenceChanged(Presence presence) {
		XMPPConnection connection = XmppManager.getInstance(mContext).getmConnection();
		if (connection != null) {
			// Looked up by bare address. A sender not on the roster, including the account itself,
			// gets a null name.
			RosterEntry entry = connection.getRoster().getEntry(StringUtils.parseBareAddress(presence.getFrom()));
			broadcastPresence(entry == null ? null : entry.getName(), presence);
		}
	}

	/**
	 * Roster additions, updates and removals are not broadcast; only presences are.
	 */
	@Override
	public void entriesAdded(Collection<String> addresses) {
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
	}
}
