/*
 * Signs in to the XMPP server on localhost port 5222 with Smack, using the fixed password
 * "secret". It queues the body of every chat message that arrives, so a test can take them in
 * order with next(); send and saveAvatar act as the contact, and close disconnects.
 */
package com.dravifen.android.chatpad;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/** An account of the local server, signed in with Smack, that a test drives as the app's contact. */
public class Peer {

	public final XMPPConnection connection;
	/**
	 * Filled by Smack's listener on Smack's own thread and drained by next() on the test thread,
	 * so a blocking, thread-safe queue is needed.
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public Peer(String user, String resource) throws XMPPException {
		connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
		connection.connect();
		// The listener goes on before login so that nothing sent right after sign-in is lost. The
		// filter passes only chat messages, so the cast to Message holds.
		connection.addPacketListener(packet -> received.add(((Message) packet).getBody()),
				new MessageTypeFilter(Message.Type.chat));
		connection.login(user, "secret", resource);
	}

	/** Saves a vCard with a small avatar for this account. */
	public void saveAvatar() throws XMPPException {
		// A 4 by 4 magenta square, saved as PNG, is enough to give the account an avatar other
		// than the app's placeholder.
		Bitmap avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(Color.MAGENTA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray());
		card.save(connection);
	}

	public void send(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		connection.sendPacket(message);
	}

	/** The next message that reached this account. */
	public String next() throws InterruptedException {
		// Waits at most 15 seconds; a timeout gives null, which fails the test with "no message
		// arrived" instead of hanging.
		String body = received.poll(15, TimeUnit.SECONDS);
		assertNotNull("no message arrived", body);
		return body;
	}

	public void close() {
		connection.disconnect();
	}
}
