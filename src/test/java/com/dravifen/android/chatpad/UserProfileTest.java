/*
 * Tests UserProfileView with a Peer named bob who has a saved avatar and the status Around. A long
 * press on his row in MainScreen opens his profile. The profile must show his name, status and an
 * avatar other than no_user_image, and must ignore the back key. Its invite button must open
 * ChatPad for bob, send him INVITATION and store it in the message history. A second test opens
 * the profile straight from an intent and checks that cancel finishes it.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravifen.android.touch.chatpad.ChatPad;
import com.googlecode.evtevik.databases.MessageHelper;
import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.panels.UserProfileView;

import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The user profile that a long press on a contact opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest {

	/**
	 * The exact text that bob must receive, and that the history must hold, after invite.
	 */
	private static final String INVITATION = "Install 'Paint Chat' https://play.google.com/store/apps/details?id=com.dravifen.android.chatpad";

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theProfileShowsTheContactAndInviteSendsStoresAndOpensTheChat() throws Exception {
		Peer bob = host.peer("bob", "Phone");
		bob.saveAvatar();
		// Bob announces himself available with the status Around before alice connects, so the
		// wait below can look for that status.
		bob.connection.sendPacket(new Presence(Presence.Type.available, "Around", 0, Presence.Mode.available));
		host.connect("alice@localhost");
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		ListView buddies = (ListView) main.findViewById(R.id.ListViewBuddies);
		// The row alone is not enough; the wait goes on until the row also shows bob's status.
		host.waitUntil("bob online", () -> Screens.row(buddies, "Bob") != null
				&& "Around".equals(((TextView) Screens.row(buddies, "Bob").findViewById(R.id.tvStatus)).getText().toString()));
		View bobRow = Screens.row(buddies, "Bob");
		// The long-click listener is called directly, as a long press on the row would call it.
		buddies.getOnItemLongClickListener().onItemLongClick(buddies, bobRow, buddies.indexOfChild(bobRow), 0);
		UserProfileView profile = host.startedActivity(UserProfileView.class);
		host.waitUntil("the profile", () -> "Bob".equals(profile.getTitle().toString()));
		assertEquals("Around", ((TextView) profile.findViewById(R.id.tvUserStatus)).getText().toString());
		// Any avatar other than the placeholder means bob's saved vCard image reached the profile.
		assertNotEquals(R.drawable.no_user_image, Screens.drawableId(((ImageView) profile.findViewById(R.id.ivUserImage)).getDrawable()));

		// A full press and release of back; the profile stays open afterwards.
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(profile.isFinishing());

		profile.findViewById(R.id.bInviteUser).performClick();
		Intent chat = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ChatPad.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringExtra("buddy"));
		assertTrue(profile.isFinishing());
		// Lets the service send the invitation before bob waits for it.
		host.deliver();
		assertEquals(INVITATION, bob.next());
		List<String> stored = MessageHelper.getMessageHelper(host.app).getMessageHistory("bob@localhost").get(0);
		// The first stored entry begins with the buddy, the text and "false"; any further columns
		// are not checked.
		assertEquals(List.of("bob@localhost", INVITATION, "false"), stored.subList(0, 3));
	}

	@Test
	public void cancelCloses() {
		// Only the intent's extras feed the profile here, so no server, peer or service is
		// started.
		UserProfileView profile = Robolectric.buildActivity(UserProfileView.class, new Intent()
				.putExtra("name", "Carol").putExtra("userid", "carol@localhost").putExtra("status", "")).setup().get();
		profile.findViewById(R.id.bCancel).performClick();
		assertTrue(profile.isFinishing());
	}
}
