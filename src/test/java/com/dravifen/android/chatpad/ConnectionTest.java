/*
 * Tests how MainService moves between connection states in answer to the intents it receives, as
 * seen through MainScreen's LED, the foreground notification and the state broadcast. States are
 * read as numbers from getConnectionStatus: 3 after a successful connect, 1 when disconnected, 5
 * after a rejected sign-in, and 6 while the network is reported down.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.tools.Tools;
import com.googlecode.evtevik.xmpp.XmppStatus;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connection, its LED and its status notification. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * startService called on the service only queues the intent in the shadow app. It runs on the
	 * next host.deliver, which waitForState triggers through waitUntil.
	 */
	private void deliver(Intent intent) {
		host.service.get().startService(intent.setClass(host.app, MainService.class));
	}

	private void waitForState(int state) {
		host.waitUntil("state " + state, () -> host.service.get().getConnectionStatus() == state);
	}

	@Test
	public void theLedTogglesTheConnectionAndTheNotificationFollows() {
		// connect has already waited for state 3, so the screen's LED only has to catch up.
		MainService service = host.connect("alice@localhost");
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		host.waitUntil("the green LED", () -> Screens.led(main) == R.drawable.led_green);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.status_green_, notification.icon);
		assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		View ledItem = main.getActioBar().getItem(0).getItemView();
		// The first action bar item is the LED. A tap while connected disconnects, the
		// notification turns red and reads "Disconnected", and the service stops itself. A second
		// tap brings the connection back.
		ledItem.performClick();
		host.waitUntil("the red LED", () -> Screens.led(main) == R.drawable.led_red);
		assertNull(XmppManager.getInstance(host.app).getmConnection());
		notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.status_red_, notification.icon);
		assertEquals("Disconnected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		host.waitUntil("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());

		ledItem.performClick();
		host.waitUntil("the green LED", () -> Screens.led(main) == R.drawable.led_green);
	}

	@Test
	public void toggleForcedDisconnectAndTheNetworkDriveTheState() {
		host.connect("alice@localhost");
		// Network down gives 6 and network back gives 3. A down notice with failover followed by a
		// toggle gives 1, and a second toggle reconnects.
		deliver(new Intent(MainService.ACTION_NETWORK_CHANGED).putExtra("available", false));
		waitForState(6);
		deliver(new Intent(MainService.ACTION_NETWORK_CHANGED).putExtra("available", true));
		waitForState(3);
		deliver(new Intent(MainService.ACTION_NETWORK_CHANGED).putExtra("available", false).putExtra("failover", true));
		deliver(new Intent(MainService.ACTION_TOGGLE));
		waitForState(1);
		deliver(new Intent(MainService.ACTION_TOGGLE));
		waitForState(3);
		// A forced disconnect sent through CONNECT records 1 in XmppStatus's preferences.
		deliver(new Intent(MainService.ACTION_CONNECT).putExtra("force", true).putExtra("disconnect", true));
		host.waitUntil("the recorded state 1", () -> XmppStatus.getInstance(host.app).getLastKnowState() == 1);
	}

	@Test
	public void aFailedSignInWaits() {
		// No CONNECT intent is sent: starting the service is enough for it to try the stored wrong
		// password, which ends in state 5 with the orange waiting LED and no connection.
		host.signIn("alice@localhost", "wrong");
		host.startService();
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		host.waitUntil("the waiting LED", () -> Screens.led(main) == R.drawable.led_orange_timewait);
		assertEquals(5, host.service.get().getConnectionStatus());
		assertNull(XmppManager.getInstance(host.app).getmConnection());
	}

	@Test
	public void aStatusRequestIsAnsweredWithTheCurrentState() {
		host.connect("alice@localhost");
		// The last broadcast answers the request with old and new state both 3 and TLS false. The
		// default true makes a missing TLS extra fail the test.
		Tools.startSvcIntent(host.app, MainService.ACTION_BROADCAST_STATUS);
		host.deliver();
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(MainService.ACTION_XMPP_CONNECTION_CHANGED, last.getAction());
		assertEquals(3, last.getIntExtra("old_state", 0));
		assertEquals(3, last.getIntExtra("new_state", 0));
		assertFalse(last.getBooleanExtra("TLS", true));
	}

	@Test
	public void restartedAfterBeingKilledWhileConnectedItReconnects() {
		host.connect("alice@localhost");
		// The process dies: its connection drops without a word and its objects are gone.
		XmppManager.getInstance(host.app).getmConnection().disconnect();
		// A new AppHost nulls only the singletons, while the preferences stay, so the stored
		// credentials and recorded state carry over. No sign-in or CONNECT is sent before the wait
		// for 3.
		AppHost restarted = new AppHost();
		restarted.startService();
		restarted.waitUntil("the reconnection", () -> restarted.service.get().getConnectionStatus() == 3);
		restarted.stop();
	}
}
