/*
 * Signs in through the login screen with AppHost running MainService. The first test checks that
 * the account lands in the default shared preferences and that MainScreen opens with a green LED
 * once connected. The second checks that a buddy list closed before sign-in does not stop the
 * connection. The third checks that, with no account stored, a connect request opens the
 * connection settings, whose values the next connect then uses.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.panels.LoginActivity;
import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.panels.Preferences;
import com.googlecode.evtevik.tools.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in, and the connection settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void signInStoresTheAccountOpensTheBuddyListAndConnects() {
		host.startService();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The version line shows the app's versionName, which Utils.getVersionName reads as "1.0".
		assertEquals("Version - 1.0", ((TextView) login.findViewById(R.id.tvVersion)).getText().toString());
		((TextView) login.findViewById(R.id.etUsername)).setText("alice@localhost");
		((TextView) login.findViewById(R.id.etPassword)).setText("secret");
		login.findViewById(R.id.bLogin).performClick();

		// Signing in finishes the login screen instead of leaving it below the buddy list.
		assertTrue(login.isFinishing());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals("alice@localhost", preferences.getString("notifiedAddress", null));
		assertEquals("secret", preferences.getString("password", null));
		MainScreen main = host.startedActivity(MainScreen.class);
		// The connection comes up asynchronously, so the test waits for the LED instead of
		// checking it once.
		host.waitUntil("the green LED", () -> Screens.led(main) == R.drawable.led_green);
		assertEquals(3, host.service.get().getConnectionStatus());
		// The full address carries the resource ChatPad after the stored account.
		assertEquals("alice@localhost/ChatPad", XmppManager.getInstance(host.app).getmConnection().getUser());
	}

	@Test
	public void signInAfterABuddyListWasClosedStillConnects() {
		host.startService();
		// A buddy list runs through its whole life cycle before any sign-in; deliver then lets the
		// service handle what that left for it.
		Robolectric.buildActivity(MainScreen.class).setup().pause().stop().destroy();
		host.deliver();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.etUsername)).setText("alice@localhost");
		((TextView) login.findViewById(R.id.etPassword)).setText("secret");
		login.findViewById(R.id.bLogin).performClick();
		host.waitUntil("the connection", () -> host.service.get().getConnectionStatus() == 3);
	}

	@Test
	public void withNoAccountTheServiceOpensTheConnectionSettingsWhichTheConnectionThenUses() {
		host.startService();
		Tools.startSvcIntent(host.app, MainService.ACTION_CONNECT);
		host.deliver();
		// With no address and password stored, connecting opens Preferences on the connection
		// panel and leaves the status at 1.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		assertEquals(R.xml.prefs_connection, intent.getIntExtra("panel", 0));
		assertEquals(1, host.service.get().getConnectionStatus());

		// EditTextPreference.setText persists its value, so the second connect reads bob's address
		// and password from the shared preferences.
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		((EditTextPreference) settings.findPreference("notifiedAddress")).setText("bob@localhost");
		((EditTextPreference) settings.findPreference("password")).setText("secret");
		Tools.startSvcIntent(host.app, MainService.ACTION_CONNECT);
		host.waitUntil("the connection", () -> host.service.get().getConnectionStatus() == 3);
		assertEquals("bob@localhost/ChatPad", XmppManager.getInstance(host.app).getmConnection().getUser());
	}
}
