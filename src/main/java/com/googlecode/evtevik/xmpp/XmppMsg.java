/*
 * Carries one message text between Android components as a Parcelable. The string is the only
 * thing written to the parcel, and CREATOR reads it back to build an equal message.
 */
package com.googlecode.evtevik.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

/** The text of a message to send. */
public class XmppMsg implements Parcelable {

	private final String mMessage;

	public XmppMsg(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return mMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads back exactly this one string, so any new field must be written here and
		// read there in the same order.
		dest.writeString(mMessage);
	}

	public static final Parcelable.Creator<XmppMsg> CREATOR = new Parcelable.Creator<XmppMsg>() {
		@Override
		public XmppMsg createFromParcel(Parcel source) {
			return new XmppMsg(source.readString());
		}

		@Override
		public XmppMsg[] newArray(int size) {
			return new XmppMsg[size];
		}
	};
}
