/*
 * Test fixture that each test builds first. Its constructor resets the app's static singletons, so
 * one JVM can run tests one after another. startService must run before deliver or waitUntil,
 * because both use the service controller. Tests drive the app by starting intents and then
 * calling deliver or waitUntil, which run the main looper and feed each queued service start to
 * the one MainService. Peers reply in real time over a local server, so waitUntil polls against
 * the wall clock. stop destroys the service and closes every Peer made through peer.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dravifen.android.chatpad.database.DBServiceObject;
import com.dravifen.android.touch.chatpad.ChatPad;
import com.dravifen.android.touch.chatpad.ChatPadConnection;
import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.SettingsManager;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.databases.MessageHelper;
import com.googlecode.evtevik.panels.MainScreen;
import com.googlecode.evtevik.receivers.IncomingReceiver;
import com.googlecode.evtevik.tools.Tools;
import com.googlecode.evtevik.xmpp.XmppBuddies;
import com.googlecode.evtevik.xmpp.XmppStatus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does under Robolectric what Android does for the app: it creates MainService, binds it for the
 * CONNECT intent and hands it every intent that the app starts for it. It also clears the app's
 * process-wide objects, since one JVM runs many tests.
 */
public class AppHost {

	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<MainService> service;
	private int startId;
	private final ArrayList<Peer> peers = new ArrayList<Peer>();

	/**
	 * Nulls the singletons' static fields so that lazily built ones, such as XmppStatus, are
	 * rebuilt on next use. The two MainScreen lists and the received-message list are emptied in
	 * place. A renamed field fails here with a RuntimeException.
	 */
	public AppHost() {
		setStatic(SettingsManager.class, "sSettingsManager", null);
		setStatic(XmppManager.class, "sXmppManager", null);
		setStatic(XmppBuddies.class, "sXmppBuddies", null);
		setStatic(XmppStatus.class, "sXmppStatus", null);
		setStatic(MessageHelper.class, "messageHelper", null);
		setStatic(ChatPadConnection.class, "chatPadConnection", null);
		setStatic(MainService.class, "sXmppMgr", null);
		((List<?>) getStatic(MainScreen.class, "mFriends")).clear();
		((List<?>) getStatic(MainScreen.class, "mFriendsDrawingChat")).clear();
		IncomingReceiver.messages.clear();
		MainService.IsRunning = false;
		ChatPad.isChatPadForeground = false;
	}

	public MainService startService() {
		// create() runs onCreate. The binder from onBind(null) is then registered, so any
		// bindService with the CONNECT action reaches this same instance.
		service = Robolectric.buildService(MainService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(MainService.ACTION_CONNECT),
				new ComponentName(app, MainService.class), service.get().onBind(null));
		return service.get();
	}

	/**
	 * Runs the main looper for a frame and hands MainService the intents started for it until none
	 * is left.
	 */
	public void deliver() {
		// Runs the main-looper work that falls due within 20 ms of fake time, both before the
		// first intent and after each one, so the app's delayed posts move forward with every
		// call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// startId keeps counting across all deliver calls on this host (1, 2, 3 and so on), as
			// Android's start ids do; the flags are always 0.
			service.get().onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public void waitUntil(String what, BooleanSupplier condition) {
		// The 15 s limit is real time. Each round delivers, checks, then sleeps 50 ms so a peer's
		// replies can arrive. The condition is tested before the deadline, so a condition that has
		// just become true still returns. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity that the app started last, created and shown. */
	public <T extends Activity> T startedActivity(Class<T> type) {
		// This takes the next started activity rather than peeking at it, so it is consumed. A
		// null intent or another class fails the test before setup creates and shows anything.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public void signIn(String account, String password) {
		// Only stores the credentials. Nothing connects until a CONNECT intent is delivered or the
		// service starts.
		SettingsManager.getSettingsManager(app).getEditor().putString("notifiedAddress", account)
				.putString("password", password).commit();
	}

	/** Signs in with the account and waits until MainService has told that it is connected. */
	public MainService connect(String account) {
		signIn(account, "secret");
		startService();
		Tools.startSvcIntent(app, MainService.ACTION_CONNECT);
		// Scans every broadcast so far, because the one with new_state 3 may sit among other state
		// changes. The default 0 keeps a broadcast without the extra from matching.
		waitUntil("the connection", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(broadcast ->
				MainService.ACTION_XMPP_CONNECTION_CHANGED.equals(broadcast.getAction()) && broadcast.getIntExtra("new_state", 0) == 3));
		return service.get();
	}

	/** Stores a message row (buddy, text, "true" when received, time) as the app does. */
	public void save(String... row) {
		// Wraps the one row in the list-of-rows shape that saveMessage takes. For example,
		// save("bob@localhost", "hi", "true", "1") stores one received message at time 1.
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		rows.add(new ArrayList<String>(Arrays.asList(row)));
		DBServiceObject stored = new DBServiceObject();
		stored.setMessages(rows);
		MessageHelper.getMessageHelper(app).saveMessage(stored);
	}

	/** Signs in another account of the local server, closed with stop(). */
	public Peer peer(String user, String resource) throws Exception {
		// The peer is added to peers before it is returned, so stop closes it even if the test
		// fails later.
		Peer peer = new Peer(user, resource);
		peers.add(peer);
		return peer;
	}

	public void stop() {
		// service is null when a test never started it. The service is destroyed before the peers
		// are closed.
		if (service != null) {
			service.destroy();
		}
		for (Peer peer : peers) {
			peer.close();
		}
	}

	/**
	 * Reads a private static field by name. A missing field throws a RuntimeException that wraps
	 * the NoSuchFieldException.
	 */
	static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same lookup as getStatic. Setting a static final field fails with a wrapped
	 * IllegalAccessException.
	 */
	static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
