/*
 * Runs ReceiveChatTextAction, the Utils helpers and MainService under Robolectric, with a fresh
 * AppHost that tearDown stops after each test. The notification test reads the posted notification
 * back through the NotificationManager shadow. The service test needs Peer's server on localhost,
 * where bob receives what the signed-in alice sends. That test then feeds ChatPadConnection two
 * points and checks the list it returns.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dravifen.android.touch.chatpad.ChatPadConnection;
import com.dravifen.android.touch.chatpad.ReceiveChatTextAction;
import com.dravifen.android.utilities.Utils;
import com.googlecode.evtevik.MainService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ReceiveChatTextAction and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

	/**
	 * One host per test instance; JUnit builds a new instance for every test, so no state leaks
	 * between them.
	 */
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void receiveChatTextActionPostsANotification() {
		Robolectric.buildActivity(ReceiveChatTextAction.class, new Intent().putExtra("message", "hello")
				.putExtra("from", "bob@localhost")).setup();
		// The notification is looked up under the id R.string.about_authors.
		Notification posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.about_authors);
		assertEquals("ChatPad message: hello", posted.tickerText.toString());
		assertEquals("bob@localhost", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("hello", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void utilsAnswerAsTheirCallersExpect() {
		assertTrue(Utils.isNullOrEmpty(null));
		assertTrue(Utils.isNullOrEmpty(""));
		// Blank is not empty: only null and "" count.
		assertFalse(Utils.isNullOrEmpty(" "));
		assertEquals("1.0", Utils.getVersionName(host.app));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Utils.isSdcardAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Utils.isSdcardAvailable());
		assertEquals("UMTS", Utils.getNetworkType(TelephonyManager.NETWORK_TYPE_UMTS));
		assertEquals("HSUPA", Utils.getNetworkType(TelephonyManager.NETWORK_TYPE_HSUPA));
		// For a type that Utils has no name for, the constant's number comes back as text;
		// NETWORK_TYPE_LTE is 13.
		assertEquals("13", Utils.getNetworkType(TelephonyManager.NETWORK_TYPE_LTE));
	}

	@Test
	public void theServiceShowsToastsAndSendsTextAndPointsAreCollected() throws Exception {
		Peer bob = host.peer("bob", "Phone");
		MainService service = host.connect("alice@localhost");
		MainService.displayToast("hello toast", "test");
		// The toast shows only once the main looper has run what displayToast queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello toast", ShadowToast.getTextOfLatestToast());
		service.send("hello bob", "bob@localhost");
		assertEquals("hello bob", bob.next());
		ChatPadConnection points = new ChatPadConnection(host.app, "bob@localhost");
		// The first call's result is ignored. The second returns one pair per call: 1.7 and 2.2
		// give "1" and "2", and 3 and 4.9 give "3" and "4". The coordinates are therefore
		// truncated, not rounded.
		points.transferPointArray(1.7f, 2.2f, 1, 1);
		assertEquals(List.of(List.of("1", "2"), List.of("3", "4")), points.transferPointArray(3f, 4.9f, 1, 1));
	}
}
