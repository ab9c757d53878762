/*
 * Turns the buddy-list presence numbers into display text and back. Only the four online states
 * survive the round trip, because every other number, 4 and 5 included, prints as "Offline".
 */
package com.googlecode.evtevik.xmpp;

/** The presence numbers of the buddy list: 0 available, 1 and 2 away, 3 busy, 5 offline. */
public class XmppFriend {

	public static final int AVAILABLE = 0;
	public static final int AWAY = 1;
	public static final int EXTENDED_AWAY = 2;
	public static final int BUSY = 3;
	public static final int OFFLINE = 5;

	public static String stateToString(int state) {
		switch (state) {
		case AVAILABLE:
			return "Available";
		case AWAY:
			return "Away";
		case EXTENDED_AWAY:
			return "Extended away";
		case BUSY:
			return "Busy";
		default:
			return "Offline";
		}
	}

	/** The presence number of a text that stateToString gives, with or without a line end. */
	public static int stateFromString(String text) {
		// Only 0 to 3 are tried, so "Offline" throws. The trim drops a line end or spaces, so
		// "Busy\n" gives 3, and a null text throws on the trim.
		for (int state = AVAILABLE; state <= BUSY; state++) {
			if (stateToString(state).equals(text.trim())) {
				return state;
			}
		}
		throw new IllegalArgumentException("Not an online state: " + text);
	}
}
