/*
 * Tests the handwriting flow between the app, connected as alice, and bob, a peer on the ChatPad
 * resource who is signed in during setUp before the app connects. Touches on
 * ResearchTouchActivity's canvas become comma-separated batches sent to the open buddy. Text from
 * bob arrives either as batches that are drawn or as commands that change the received paint.
 * nextFromApp delivers pending service intents and then takes the next text bob received, so the
 * asserts read the app's texts in the order they were sent. Canvas state is read through
 * reflection on private fields and by rendering the view.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dravifen.android.components.actionbar.widget.ActionBarItem;
import com.dravifen.android.touch.ResearchTouchActivity;
import com.dravifen.android.touch.SizePicker;
import com.dravifen.android.touch.chatpad.ChatPad;
import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.panels.MainScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The handwriting request, drawing and the drawing tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

	private final AppHost host = new AppHost();
	/**
	 * Created before connect, so bob is already signed in when the app connects.
	 */
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		bob = host.peer("bob", "ChatPad");
		host.connect("alice@localhost");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Delivers pending service intents before reading, so a text the app queued through
	 * MainService goes out first.
	 */
	private String nextFromApp() throws InterruptedException {
		host.deliver();
		return bob.next();
	}

	private ActivityController<ResearchTouchActivity> drawWith(Intent intent) {
		ActivityController<ResearchTouchActivity> drawing = Robolectric.buildActivity(ResearchTouchActivity.class,
				intent.putExtra("buddy", "bob@localhost")).setup();
		host.deliver();
		return drawing;
	}

	private static View canvas(Activity drawing) {
		return (View) Screens.field(drawing, "mView");
	}

	private static Paint paint(Activity drawing, String name) {
		return (Paint) Screens.field(canvas(drawing), name);
	}

	/**
	 * Counts the rendered canvas's non-black pixels. 0 means nothing is drawn on the black
	 * background, as the first assert of the stroke test expects.
	 */
	private static int drawn(Activity drawing) {
		Bitmap shown = Screens.render(canvas(drawing));
		int drawn = 0;
		for (int x = 0; x < shown.getWidth(); x++) {
			for (int y = 0; y < shown.getHeight(); y++) {
				drawn += shown.getPixel(x, y) == Color.BLACK ? 0 : 1;
			}
		}
		return drawn;
	}

	private static void touch(Activity drawing, int action, float x, float y) {
		// Dispatched straight to the canvas view, bypassing the activity, with down time and event
		// time 0.
		canvas(drawing).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Taps the drawing tool of that id on the bar. */
	private static void tap(ResearchTouchActivity drawing, int itemId) {
		// Checks bar positions 0 to 5 and clicks every item with that id.
		for (int position = 0; position < 6; position++) {
			ActionBarItem item = drawing.getActioBar().getItem(position);
			if (item.getItemId() == itemId) {
				item.getItemView().performClick();
			}
		}
	}

	@Test
	public void theHandwritingRequestIsSentNotifiedAndAnswered() throws Exception {
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		ListView handwriting = (ListView) main.findViewById(R.id.ListViewBuddiesDrawingChat);
		// Item 1 of Bob's dialog in the handwriting tab sends him r_r_h.
		main.findViewById(R.id.bDrawingChat).performClick();
		host.waitUntil("bob in the handwriting tab", () -> Screens.row(handwriting, "Bob") != null);
		Screens.tapRow(handwriting, "Bob");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("r_r_h", nextFromApp());

		// The same text from bob makes the app post a notification tagged with his address under
		// the real_time_notif id. Opening its screen sends r_r_h_a and cancels the notification.
		bob.send("alice@localhost", "r_r_h");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		host.waitUntil("the request's notification", () -> notifications.getNotification("bob@localhost", R.string.real_time_notif) != null);
		Notification request = notifications.getNotification("bob@localhost", R.string.real_time_notif);
		Intent open = shadowOf(request.contentIntent).getSavedIntent();
		assertEquals(ResearchTouchActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(ResearchTouchActivity.class, open).setup();
		assertEquals("r_r_h_a", nextFromApp());
		assertNull(notifications.getNotification("bob@localhost", R.string.real_time_notif));

		// Cleared so that the wait sees only the activity started by bob's answer.
		shadowOf(host.app).clearNextStartedActivities();
		bob.send("alice@localhost", "r_r_h_a");
		host.waitUntil("the drawing screen", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		Intent answered = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ResearchTouchActivity.class.getName(), answered.getComponent().getClassName());
		assertEquals("bob@localhost", answered.getStringExtra("buddy"));
	}

	@Test
	public void touchesAreDrawnAndSentAndTheBuddysBatchesAreDrawnInBothModes() throws Exception {
		ResearchTouchActivity drawing = drawWith(new Intent()).get();
		View view = canvas(drawing);
		assertEquals(0, drawn(drawing));
		// A short horizontal stroke starting mid-width a quarter of the way down; its start pixel
		// renders white.
		touch(drawing, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 4);
		touch(drawing, MotionEvent.ACTION_MOVE, view.getWidth() / 2 + 10, view.getHeight() / 4);
		touch(drawing, MotionEvent.ACTION_UP, view.getWidth() / 2 + 10, view.getHeight() / 4);
		assertEquals(Color.WHITE, Screens.render(view).getPixel(view.getWidth() / 2, view.getHeight() / 4));
		host.waitUntil("the batch", () -> !bob.received.isEmpty());
		// Coordinates go out as percents of the view. x is 50, and y is (height/4)/height*100
		// truncated: 25 when the height divides by 4, or 24 for a height of 1001. One more digit
		// follows, 0 here.
		int y = (int) ((float) (view.getHeight() / 4) / view.getHeight() * 100);
		assertTrue(nextFromApp().startsWith("9999,50" + y + "0,"));

		ResearchTouchActivity receiving = drawing;
		int local = drawn(receiving);
		// bob's points draw on the same canvas and raise the non-black count. After the mode text,
		// a five-group batch draws more and the receive paint's style becomes STROKE.
		bob.send("alice@localhost", "9999,5050,5252,5454");
		host.waitUntil("the received points", () -> drawn(receiving) > local);
		int pad = drawn(receiving);

		bob.send("alice@localhost", "r_r_h_d_m_n");
		bob.send("alice@localhost", "9999,20200,22220,24240,26260,28281");
		host.waitUntil("the received stroke", () -> drawn(receiving) > pad);
		assertSame(Paint.Style.STROKE, paint(receiving, "mReceivePaint").getStyle());
	}

	@Test
	public void strokesGoToTheBuddyWhoseScreenIsOpenAndPadModeDrawsNoMarker() throws Exception {
		Peer carol = host.peer("carol", "ChatPad");
		ResearchTouchActivity withBob = drawWith(new Intent()).get();
		View view = canvas(withBob);
		// A received point at 50 percent leaves the bottom-right corner black.
		bob.send("alice@localhost", "9999,5050");
		host.waitUntil("the received point", () -> drawn(withBob) > 0);
		assertEquals(Color.BLACK, Screens.render(view).getPixel(view.getWidth() * 99 / 100, view.getHeight() * 99 / 100));
		touch(withBob, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 4);
		host.waitUntil("the batch to bob", () -> !bob.received.isEmpty());
		assertTrue(bob.next().startsWith("9999,"));

		// A second screen opened for carol: her touch goes to her, and bob's queue stays empty, as
		// the last assert checks.
		ResearchTouchActivity withCarol = Robolectric.buildActivity(ResearchTouchActivity.class,
				new Intent().putExtra("buddy", "carol@localhost")).setup().get();
		touch(withCarol, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 4);
		host.waitUntil("the batch to carol", () -> !carol.received.isEmpty());
		assertTrue(carol.next().startsWith("9999,"));
		assertTrue(bob.received.isEmpty());
	}

	@Test
	public void aBatchArrivesInArraysOfTenPoints() throws Exception {
		// Per the asserts below, each four-digit group reads as a two-digit x then a two-digit y.
		// 9999 gives x 99 first and 0909 gives y 9 tenth. The 13 groups split into broadcasts of
		// 10 and 3, and the last holds 1212 with x 12.
		bob.send("alice@localhost", "9999,0101,0202,0303,0404,0505,0606,0707,0808,0909,1010,1111,1212");
		ArrayList<JSONArray> arrays = new ArrayList<JSONArray>();
		// Counts only handwriting broadcasts; exactly 2 are expected for this one batch.
		host.waitUntil("both arrays", () -> shadowOf(host.app).getBroadcastIntents().stream()
				.filter(broadcast -> ChatPad.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED.equals(broadcast.getAction())).count() == 2);
		for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
			if (ChatPad.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED.equals(broadcast.getAction())) {
				assertEquals("bob@localhost", broadcast.getStringExtra("buddy"));
				arrays.add(new JSONArray(broadcast.getStringExtra("msg")));
			}
		}
		assertEquals(10, arrays.get(0).length());
		assertEquals(99, arrays.get(0).getJSONObject(0).getInt("x"));
		assertEquals(9, arrays.get(0).getJSONObject(9).getInt("y"));
		assertEquals(3, arrays.get(1).length());
		assertEquals(12, arrays.get(1).getJSONObject(2).getInt("x"));
	}

	@Test
	public void theToolsChangeTheLocalPaintAndTellTheBuddy() throws Exception {
		ActivityController<ResearchTouchActivity> controller = drawWith(new Intent());
		ResearchTouchActivity drawing = controller.get();
		tap(drawing, R.id.action_bar_color_pen);
		// Swatch 3 of the first row is red and swatch 7 is blue. The colour goes to the local
		// paint and out as r_r_h_p_p followed by the colour as a signed int.
		ViewGroup swatches = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) swatches.getChildAt(0)).getChildAt(3).performClick();
		assertEquals(Color.RED, paint(drawing, "mPaint").getColor());
		assertEquals("r_r_h_p_p" + Color.RED, nextFromApp());

		tap(drawing, R.id.action_bar_color_background);
		swatches = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) swatches.getChildAt(0)).getChildAt(7).performClick();
		assertEquals("r_r_h_b_p" + Color.BLUE, nextFromApp());
		// The background change repaints the canvas, so pixel (5, 5) is blue.
		assertEquals(Color.BLUE, Screens.render(canvas(drawing)).getPixel(5, 5));

		tap(drawing, R.id.action_bar_clear);
		assertEquals("r_r_h_c", nextFromApp());

		tap(drawing, R.id.action_bar_pick_brush_size);
		Intent pick = shadowOf(host.app).getNextStartedActivity();
		// The size picker starts at 50 and is set to 80. Its result is handed to the drawing
		// screen with receiveResult.
		assertEquals(50, pick.getIntExtra("size", 0));
		SizePicker picker = Robolectric.buildActivity(SizePicker.class, pick).setup().get();
		((SeekBar) picker.findViewById(R.id.sbSize)).setProgress(80);
		picker.findViewById(R.id.bOk).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(drawing).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("r_r_h_p_s80", nextFromApp());
		// A second text scales the size to the canvas width per thousand: 80 on a 480 px width
		// gives (int) 166.66, which is 166.
		assertEquals("r_r_h_l_p_s" + (int) (80f / canvas(drawing).getWidth() * 1000), bob.next());
		assertEquals(80f, paint(drawing, "mPaint").getStrokeWidth(), 0);

		tap(drawing, R.id.action_bar_pick_brush_type);
		// Item 1 of the brush type dialog sets a mask filter on the pen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("r_r_h_b_t_e", nextFromApp());
		assertNotEquals(null, paint(drawing, "mPaint").getMaskFilter());

		tap(drawing, R.id.action_bar_pick_drawing_mode);
		// Opening the mode dialog first resends the size 80; item 1 then sets the pen to STROKE.
		assertEquals("r_r_h_p_s80", nextFromApp());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("r_r_h_d_m_n", nextFromApp());
		assertSame(Paint.Style.STROKE, paint(drawing, "mPaint").getStyle());

		// Closing the screen sends the scaled size again, followed by r_r_h_x.
		controller.pause().stop().destroy();
		assertEquals("r_r_h_l_p_s" + (int) (80f / canvas(drawing).getWidth() * 1000), nextFromApp());
		assertEquals("r_r_h_x", bob.next());
	}

	@Test
	public void theBuddysCommandsChangeTheReceivedPaintAndExitClosesTheScreen() throws Exception {
		ResearchTouchActivity drawing = drawWith(new Intent()).get();
		// r_r_h_p_sbig carries no number. The wait only needs the later 90, read from the static
		// localsize_r, and the blue background. The red colour and the mask filter land on
		// mReceivePaint, not the local pen.
		bob.send("alice@localhost", "r_r_h_p_sbig");
		bob.send("alice@localhost", "r_r_h_p_p" + Color.RED);
		bob.send("alice@localhost", "r_r_h_b_t_b");
		bob.send("alice@localhost", "r_r_h_p_s90");
		bob.send("alice@localhost", "r_r_h_b_p" + Color.BLUE);
		host.waitUntil("the commands", () -> ResearchTouchActivity.localsize_r == 90
				&& Screens.render(canvas(drawing)).getPixel(5, 5) == Color.BLUE);
		assertEquals(Color.RED, paint(drawing, "mReceivePaint").getColor());
		assertNotEquals(null, paint(drawing, "mReceivePaint").getMaskFilter());

		// r_r_h_x from bob finishes the screen, and the latest wake lock is released.
		bob.send("alice@localhost", "r_r_h_x");
		host.waitUntil("the screen to close", drawing::isFinishing);
		host.waitUntil("the wake lock's release", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pointsKeptWhileTheServiceIsDownGoOutApartOnceItRuns() throws Exception {
		ResearchTouchActivity drawing = drawWith(new Intent()).get();
		View view = canvas(drawing);
		// While the static flag is false the touches are only kept, 700 ms apart. Once it is true
		// again, the first text bob gets has three comma-separated parts: the leading 9999 and two
		// groups.
		MainService.IsRunning = false;
		touch(drawing, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 4);
		Thread.sleep(700);
		touch(drawing, MotionEvent.ACTION_MOVE, view.getWidth() / 2 + 10, view.getHeight() / 4);
		Thread.sleep(700);
		MainService.IsRunning = true;
		host.waitUntil("the kept points", () -> !bob.received.isEmpty());
		assertEquals(3, nextFromApp().split(",").length);
	}
}
