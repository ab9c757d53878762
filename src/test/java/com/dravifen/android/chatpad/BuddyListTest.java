/*
 * Checks MainScreen's buddy list against real presences sent by peer accounts on the local server.
 * Each test connects the app's account, opens MainScreen and polls until the rows are bound. It
 * then inspects the rows' names, status texts and icons, the dialogs shown on a tap, and the
 * static mFriends and mFriendsDrawingChat lists read by reflection. The last test drives the
 * change-user flow from the action bar and checks that the connection and the stored chats are
 * gone.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravifen.android.touch.chatpad.ChatPad;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.databases.MessageHelper;
import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.panels.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buddy list, and changing the user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuddyListTest {

	/**
	 * A fresh host per test resets the app's singletons before anything else runs.
	 */
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * rows is the full child count, offline buddies included: 3 in every test here, whichever
	 * peers are online. The wait also needs the last row's name, because a row can exist before
	 * its text is bound.
	 */
	private MainScreen showBuddies(int rows) {
		host.connect("alice@localhost");
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		ListView buddies = (ListView) main.findViewById(R.id.ListViewBuddies);
		host.waitUntil("the buddy list", () -> buddies.getChildCount() == rows
				&& Screens.text(buddies.getChildAt(rows - 1), R.id.text_username).length() > 0);
		return main;
	}

	/**
	 * Resolves the drawable resource id that the ImageView shows, so it can be compared with
	 * R.drawable ids.
	 */
	private static int icon(View row, int id) {
		return Screens.drawableId(((ImageView) row.findViewById(id)).getDrawable());
	}

	@Test
	public void contactsShowWithPresenceStatusAndAvatarOrderedByPresence() throws Exception {
		Peer bob = host.peer("bob", "ChatPad");
		bob.saveAvatar();
		// Sent before the app connects, so the app must pick up a presence that is already in
		// place.
		bob.connection.sendPacket(new Presence(Presence.Type.available, "Drawing", 0, Presence.Mode.away));
		host.peer("carol", "Phone");

		MainScreen main = showBuddies(3);
		ListView buddies = (ListView) main.findViewById(R.id.ListViewBuddies);
		// Bob is expected last, at index 2, because away sorts below available. Waiting on his
		// status text also waits for his presence to arrive. Carol is found by name.
		host.waitUntil("the presences", () -> Screens.text(buddies.getChildAt(2), R.id.tvStatus).equals("Drawing"));
		View carol = Screens.row(buddies, "Carol");
		View bobRow = buddies.getChildAt(2);
		assertEquals("Carol", Screens.text(carol, R.id.text_username));
		assertEquals(R.drawable.buddy_available, icon(carol, R.id.ivBuddyState));
		assertEquals("Bob", Screens.text(bobRow, R.id.text_username));
		assertEquals(R.drawable.buddy_away, icon(bobRow, R.id.ivBuddyState));
		// Only Bob saved an avatar, so only his row leaves the placeholder image.
		assertNotEquals(R.drawable.no_user_image, icon(bobRow, R.id.profileImage));
		assertEquals(R.drawable.no_user_image, icon(carol, R.id.profileImage));

		ListView handwriting = (ListView) main.findViewById(R.id.ListViewBuddiesDrawingChat);
		main.findViewById(R.id.bDrawingChat).performClick();
		assertEquals(View.VISIBLE, handwriting.getVisibility());
		// The handwriting list holds 2 entries of the 3 buddies; which two is not asserted.
		assertEquals(2, handwriting.getAdapter().getCount());
	}

	@Test
	public void aTapOffersTheChatsAndOnYourselfSaysThisIsYou() throws Exception {
		host.peer("bob", "ChatPad");
		MainScreen main = showBuddies(3);
		ListView buddies = (ListView) main.findViewById(R.id.ListViewBuddies);
		// The dialog's choices are checked only after Bob's available icon shows.
		host.waitUntil("bob online", () -> icon(Screens.row(buddies, "Bob"), R.id.ivBuddyState) == R.drawable.buddy_available);
		Screens.tapRow(buddies, "Bob");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Text chat", "Handwriting chat"), items(dialog));
		// Item 0, text chat, starts ChatPad with the buddy's address in the buddy extra.
		shadowOf(dialog).clickOnItem(0);
		Intent chat = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ChatPad.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringExtra("buddy"));

		// Carol has no peer in this test, so her dialog offers text chat only.
		Screens.tapRow(buddies, "Carol");
		assertEquals(Arrays.asList("Text chat"), items(ShadowAlertDialog.getLatestAlertDialog()));

		// The account itself, signed in again from another client.
		host.peer("alice", "Phone").connection.sendPacket(new Presence(Presence.Type.available, "On the phone", 0, Presence.Mode.available));
		// The account's own row appears under its full address rather than a display name. The
		// wait also needs the other client's status text to be bound.
		host.waitUntil("yourself", () -> Screens.row(buddies, "alice@localhost") != null
				&& Screens.text(Screens.row(buddies, "alice@localhost"), R.id.tvStatus).equals("On the phone"));
		Screens.tapRow(buddies, "alice@localhost");
		assertEquals("This is you.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Finds Bob's map in the named static list. An empty map when he is absent lets the waits call
	 * containsKey and get without a null check.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> bob(String list) {
		for (Map<String, String> buddy : (List<Map<String, String>>) AppHost.getStatic(MainScreen.class, list)) {
			if (buddy.get("userid").equals("bob@localhost")) {
				return buddy;
			}
		}
		return new HashMap<String, String>();
	}

	@Test
	public void aBuddyStaysOnlineWhileAnotherOfItsResourcesIs() throws Exception {
		host.peer("bob", "ChatPad");
		Peer phone = host.peer("bob", "Phone");
		showBuddies(3);
		// Each resource adds its own location_ key: here the Phone resource shows in mFriends and
		// the ChatPad resource in mFriendsDrawingChat.
		host.waitUntil("bob's two resources", () -> bob("mFriends").containsKey("location_bob@localhost/Phone")
				&& bob("mFriendsDrawingChat").containsKey("location_bob@localhost/ChatPad"));
		phone.close();
		// Closing one resource removes only its key. In both lists the remaining resource keeps
		// Bob available, with 0 in stateint and the buddy_available id, as a string, in state.
		host.waitUntil("the phone offline", () -> !bob("mFriends").containsKey("location_bob@localhost/Phone"));
		for (String list : new String[] {"mFriends", "mFriendsDrawingChat"}) {
			assertEquals(String.valueOf(R.drawable.buddy_available), bob(list).get("state"));
			assertEquals("0", bob(list).get("stateint"));
		}
	}

	private static ArrayList<String> items(AlertDialog dialog) {
		ArrayList<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	@Test
	public void changingTheUserDisconnectsAndClearsTheListsAndChats() throws Exception {
		MainScreen main = showBuddies(3);
		// Stores one received message so that its deletion can be checked.
		host.save("bob@localhost", "hello", "true", "1");

		((android.view.ViewGroup) main.getActioBar()).getChildAt(0).performClick();
		// The action bar's first child opened this warning. Confirming it and idling the looper
		// runs the change.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The settings open on the connection panel. The buddy adapter is already empty before the
		// service has finished disconnecting.
		Intent settings = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		assertEquals(R.xml.prefs_connection, settings.getIntExtra("panel", 0));
		assertEquals(0, ((ListView) main.findViewById(R.id.ListViewBuddies)).getAdapter().getCount());
		// Status 1 is the disconnected state, the same value XmppStatus reports by default.
		host.waitUntil("the disconnection and the chats' deletion", () -> host.service.get().getConnectionStatus() == 1
				&& MessageHelper.getMessageHelper(host.app).getMessageHistory("bob@localhost").isEmpty());
		assertNull(XmppManager.getInstance(host.app).getmConnection());
	}
}
