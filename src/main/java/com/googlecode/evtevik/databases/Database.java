/*
 * Constructing an instance creates the message table on first use and stores a writable handle and
 * a readable handle in static fields. Subclasses' static queries then use whatever the last
 * constructed instance opened.
 */
package com.googlecode.evtevik.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and keeps its handles for the static queries of the subclasses.
 */
public class Database {

	private static final String DATABASE_NAME = "chatpad.db";
	private static final int DATABASE_VERSION = 1;

	protected static SQLiteDatabase database;
	protected static SQLiteDatabase databaseRO;

	public Database(Context ctx) {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Each row holds a date, a buddy, the message text and frgn. onUpgrade does
				// nothing, so raising DATABASE_VERSION alone leaves this schema unchanged.
				db.execSQL("CREATE TABLE message (date INTEGER, buddy TEXT, msg TEXT, frgn TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		database = helper.getWritableDatabase();
		databaseRO = helper.getReadableDatabase();
	}
}
