/*
 * Tests the text chat screen ChatPad, the notifications for incoming messages, and the
 * MessageHelper store. Stored rows are written with host.save and shown through openChat, which
 * also delivers any service intents the screen starts. waitForRows then polls the list until it
 * has exactly the expected number of children. The live tests connect the app and exchange
 * messages with peer accounts. The store test reads the same rows back both as lists and as a
 * cursor.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravifen.android.touch.chatpad.ChatPad;
import com.googlecode.evtevik.databases.MessageHelper;
import com.googlecode.evtevik.panels.Preferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Text chat, message notifications and the message store. */
@RunWith(RobolectricTestRunner.class)
public class ChatPadTest {

	/**
	 * Two fixed instants in different months, so the month label differs between the two rows
	 * built from them.
	 */
	private static final long JANUARY = 1767605400000L; // 2026-01-05
	private static final long FEBRUARY = 1770717600000L; // 2026-02-10

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	private MessageHelper store() {
		return MessageHelper.getMessageHelper(host.app);
	}

	/**
	 * setup creates, starts and resumes the screen; deliver then hands MainService whatever
	 * intents the screen started.
	 */
	private ChatPad openChat(Intent intent) {
		ChatPad chat = Robolectric.buildActivity(ChatPad.class, intent).setup().get();
		host.deliver();
		return chat;
	}

	/**
	 * The count must be exact, not a minimum, so an extra row keeps the wait going until it times
	 * out.
	 */
	private ListView waitForRows(ChatPad chat, int rows) {
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		host.waitUntil(rows + " rows", () -> list.getChildCount() == rows);
		return list;
	}

	@Test
	public void theStoredChatShowsWithItsLabelsAndLiveLinks() {
		// Carol's row shares the store but must not show in Bob's chat.
		host.save("bob@localhost", "see http://example.com", "true", Long.toString(JANUARY));
		host.save("carol@localhost", "not for bob", "true", Long.toString(JANUARY));
		host.save("bob@localhost", "mine", "false", Long.toString(FEBRUARY));
		ChatPad chat = openChat(new Intent().putExtra("buddy", "bob@localhost"));
		assertEquals("bob@localhost", chat.getTitle().toString());

		// Two rows, Bob's only, oldest first: the received one, then the sent one.
		ListView list = waitForRows(chat, 2);
		View received = list.getChildAt(0);
		View sent = list.getChildAt(1);
		assertEquals("see http://example.com", Screens.text(received, R.id.textView2));
		// Received rows show linearLayout2 with the text in textView2, and sent rows use
		// linearLayout1 and textView1. The URL becomes exactly one link span.
		assertEquals(View.VISIBLE, received.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(View.GONE, received.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals(1, ((TextView) received.findViewById(R.id.textView2)).getUrls().length);
		// The expected labels are formatted here in the JVM's default locale and time zone.
		assertEquals(new SimpleDateFormat("MMM yyyy").format(new Date(JANUARY)), Screens.text(received, R.id.textViewMonth));
		assertEquals("mine", Screens.text(sent, R.id.textView1));
		assertEquals(View.VISIBLE, sent.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals(new SimpleDateFormat("MMM yyyy").format(new Date(FEBRUARY)), Screens.text(sent, R.id.textViewMonth));
		assertEquals(new SimpleDateFormat("EEE, dd").format(new Date(FEBRUARY)), Screens.text(sent, R.id.textViewDate));
		assertEquals(new SimpleDateFormat("h:mm a").format(new Date(FEBRUARY)), Screens.text(sent, R.id.textViewTime));

		((ViewGroup) chat.getActioBar()).getChildAt(0).performClick();
		// The action bar's first child, clicked above, opens the settings on the connection panel,
		// as it does on the main screen.
		Intent settings = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		assertEquals(R.xml.prefs_connection, settings.getIntExtra("panel", 0));
	}

	@Test
	public void eachLabelStandsOverTheFirstRowOfItsMonthDayAndMinute() {
		// Rows 0 and 1 are 25 minutes apart on one day, and row 2 falls a month later. Row 1
		// shares its month and day with row 0 but not its minute, so only its time label shows,
		// for example 10:15 then 10:40.
		long morning = new GregorianCalendar(2025, Calendar.MARCH, 3, 10, 15).getTimeInMillis();
		host.save("bob@localhost", "one", "true", Long.toString(morning));
		host.save("bob@localhost", "two", "true", Long.toString(morning + 25 * 60000));
		host.save("bob@localhost", "three", "false", Long.toString(new GregorianCalendar(2025, Calendar.APRIL, 3, 9, 0).getTimeInMillis()));
		// A user's touch puts the screen in touch mode, where the list binds from its last row up.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		ListView list = waitForRows(openChat(new Intent().putExtra("buddy", "bob@localhost")), 3);
		// Each inner array holds the month, day and time label visibilities of one row. Row 2
		// starts a new month, so all three of its labels show again.
		int[][] shown = { { View.VISIBLE, View.VISIBLE, View.VISIBLE }, { View.GONE, View.GONE, View.VISIBLE },
				{ View.VISIBLE, View.VISIBLE, View.VISIBLE } };
		for (int row = 0; row < 3; row++) {
			View view = list.getChildAt(row);
			assertArrayEquals("row " + row, shown[row], new int[] { view.findViewById(R.id.textViewMonth).getVisibility(),
					view.findViewById(R.id.textViewDate).getVisibility(), view.findViewById(R.id.textViewTime).getVisibility() });
		}
	}

	@Test
	public void sendSendsStoresAndShowsTheTextAndAnAnswerArrivesInTheOpenChat() throws Exception {
		Peer bob = host.peer("bob", "Phone");
		host.connect("alice@localhost");
		ChatPad chat = openChat(new Intent().putExtra("buddy", "bob@localhost"));
		TextView field = (TextView) chat.findViewById(R.id.writeACommentText);
		field.setText("hello bob");
		// The field gets focus before the send control, the second child of its parent, is
		// clicked.
		shadowOf(chat).setCurrentFocus(field);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		host.deliver();

		// bob.next() returns the next text that peer received. The field is then emptied and the
		// store holds the row with "false" for sent.
		assertEquals("hello bob", bob.next());
		assertEquals("", field.getText().toString());
		// subList(0, 3) leaves out the time column, which the test cannot predict.
		assertEquals(Arrays.asList("bob@localhost", "hello bob", "false"), store().getMessageHistory("bob@localhost").get(0).subList(0, 3));
		ListView list = waitForRows(chat, 1);
		assertEquals("hello bob", Screens.text(list.getChildAt(0), R.id.textView1));

		// The answer lands in the open chat as a received row and is stored with "true".
		bob.send("alice@localhost", "hi alice");
		list = waitForRows(chat, 2);
		assertEquals("hi alice", Screens.text(list.getChildAt(1), R.id.textView2));
		assertEquals(Arrays.asList("bob@localhost", "hi alice", "true"), store().getMessageHistory("bob@localhost").get(1).subList(0, 3));
	}

	@Test
	public void messagesWithNoChatOpenAreStoredAndNotifiedOneNotificationABuddy() throws Exception {
		Peer bob = host.peer("bob", "Phone");
		Peer carol = host.peer("carol", "Phone");
		host.connect("alice@localhost");
		// Three messages with no chat open. Notifications are looked up by the buddy's address as
		// tag and one fixed id, so Bob's two messages share one notification.
		bob.send("alice@localhost", "ping");
		bob.send("alice@localhost", "pong");
		carol.send("alice@localhost", "hey");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The wait requires the text "pong", because a notification for "ping" may show first and
		// then be replaced.
		host.waitUntil("the notifications", () -> notifications.getNotification("carol@localhost", R.string.about_authors) != null
				&& notifications.getNotification("bob@localhost", R.string.about_authors) != null
				&& "pong".equals(notifications.getNotification("bob@localhost", R.string.about_authors).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		// Both of Bob's messages are stored even though only one notification shows.
		assertEquals(2, store().getMessageHistory("bob@localhost").size());
		Notification forBob = notifications.getNotification("bob@localhost", R.string.about_authors);

		// The notification's saved intent opens Bob's chat. Opening it cancels Bob's notification
		// only; Carol's remains.
		Intent open = shadowOf(forBob.contentIntent).getSavedIntent();
		assertEquals(ChatPad.class.getName(), open.getComponent().getClassName());
		ChatPad chat = openChat(open);
		assertEquals("bob@localhost", chat.getTitle().toString());
		assertNull(notifications.getNotification("bob@localhost", R.string.about_authors));
		assertNotNull(notifications.getNotification("carol@localhost", R.string.about_authors));
		assertEquals("pong", Screens.text(waitForRows(chat, 2).getChildAt(1), R.id.textView2));
	}

	@Test
	public void theStoreSavesReadsAsRowsAndCursorAndDeletesAll() {
		// Runs with no connection at all, testing the store alone.
		assertTrue(store().getMessageHistory("bob@localhost").isEmpty());
		host.save("bob@localhost", "one", "true", "5");
		host.save("bob@localhost", "two", "false", "6");
		// Rows come back as string lists in insert order, with the time as text.
		assertEquals(Arrays.asList(Arrays.asList("bob@localhost", "one", "true", "5"), Arrays.asList("bob@localhost", "two", "false", "6")),
				store().getMessageHistory("bob@localhost"));
		Cursor cursor = store().getMessageHistoryCursor("bob@localhost");
		assertEquals(2, cursor.getCount());
		// The cursor has msg and date columns, and date reads back as a number.
		cursor.moveToLast();
		assertEquals("two", cursor.getString(cursor.getColumnIndex("msg")));
		assertEquals(6, cursor.getLong(cursor.getColumnIndex("date")));
		cursor.close();
		// deleteAllChatHistory returns true here, after which the history is empty.
		assertTrue(store().deleteAllChatHistory());
		assertTrue(store().getMessageHistory("bob@localhost").isEmpty());
	}
}
