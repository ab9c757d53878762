/*
 * Stores and reads chat messages in a "message" table through the handles inherited from Database:
 * database for writes and databaseRO for reads. Each message moves as a four-string list in buddy,
 * msg, frgn, date order. saveFormDetails inserts rows from that shape, and getMessageHistory
 * rebuilds the same shape from the table. getMessageHistoryCursor instead hands back the raw query
 * cursor.
 */
package com.googlecode.evtevik.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dravifen.android.chatpad.database.DBServiceObject;

import java.util.ArrayList;

public class MessageDatabase extends Database {
	
	public MessageDatabase(Context ctx) {
		super(ctx);
	}
	
	//save data entered in the form to the database
	public static void saveFormDetails(DBServiceObject dbServiceObject){
		ArrayList<ArrayList<String>> messages = dbServiceObject.getMessages();

		// Each inner list needs at least four entries, and index 3 must parse as a long. For
		// example {"bob","hi","false","1234"} stores date 1234. A bad date throws and stops the
		// loop, but rows already inserted stay.
		for(int j=0;j<messages.size();j++) {
			ContentValues values = new ContentValues();
			values.clear();
			// The date is stored as a number, while the other three columns are stored as the
			// given strings.
			values.put("date", Long.parseLong(messages.get(j).get(3)));
			values.put("buddy", messages.get(j).get(0));
			values.put("msg", messages.get(j).get(1));
			values.put("frgn", messages.get(j).get(2));
			database.insert("message", null, values);
		}
	}
	
    /**
     * Returns rows for one buddy in the same buddy, msg, frgn, date order that saveFormDetails
     * takes. The distinct query collapses identical rows. A buddy with no rows gives an empty list;
     * any failure returns null.
     */
    public static synchronized ArrayList<ArrayList<String>> getMessageHistory(String buddy) {
    	ArrayList<ArrayList<String>> messageList = new ArrayList<ArrayList<String>>();
    	
		String[] DB_TEXT_COLUMNS = {"date", "buddy", "msg", "frgn"};
		try 
		{
			// String.valueOf on a null buddy yields the text "null", so a null argument matches
			// rows whose buddy is literally "null". No order is requested, so rows come in
			// whatever order the query returns.
			Cursor cursorForList = databaseRO.query(true, "message", DB_TEXT_COLUMNS, "buddy=?", new String[]{String.valueOf(buddy)}, null, null, null, null);
			try
			{
				int dateColumn = cursorForList.getColumnIndex("date");
				int buddyColumn = cursorForList.getColumnIndex("buddy");
				int msgColumn = cursorForList.getColumnIndex("msg");
				int frgnColumn = cursorForList.getColumnIndex("frgn");

				cursorForList.moveToFirst();

				// The count check keeps the do-while from reading an empty cursor; with zero rows
				// the list stays empty.
				if (cursorForList.getCount() > 0) 
				{
					do {
						ArrayList<String> detailsList = new ArrayList<String>();            		
						// The date is read back as a string, so each rebuilt row matches the
						// string layout that saveFormDetails takes.
						String dateFromDB = cursorForList.getString(dateColumn);
						String buddyFromDB = cursorForList.getString(buddyColumn);
						String msgFromDB = cursorForList.getString(msgColumn);
						String frgnFromDB = cursorForList.getString(frgnColumn);

						detailsList.add(buddyFromDB);
						detailsList.add(msgFromDB);
						detailsList.add(frgnFromDB);
						detailsList.add(dateFromDB);

						messageList.add(detailsList);

					} while (cursorForList.moveToNext());

				}
			} 
			catch (Exception e) 
			{
				// The finally block still runs on this return, so the cursor is closed.
				return null;
			}
			finally
			{
				cursorForList.close();
			}
			return messageList;
		} 
		catch (Exception e) 
		{
			// Reached when the query itself throws; execution then falls through to the null
			// return.
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Runs the same distinct query but returns the open cursor; the caller owns it and must close
     * it. It is null if the query threw.
     */
    public static synchronized Cursor getMessageHistoryCursor(String buddy) {
    	Cursor cursor = null;
		String[] DB_TEXT_COLUMNS = {"date", "buddy", "msg", "frgn"};
		try 
		{
			cursor = databaseRO.query(true, "message", DB_TEXT_COLUMNS, "buddy=?", new String[]{String.valueOf(buddy)}, null, null, null, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return cursor;
    }
    
	public static synchronized boolean deleteAllChatHistory() 
	{
		// Any count of removed rows, 0 when none was stored, is success; a failure throws.
		int ret = database.delete("message", null, null);
		return ret>=0?true:false;
	}

}
