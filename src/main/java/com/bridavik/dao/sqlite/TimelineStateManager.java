/*
 * Stores one saved reading position per timeline identifier and account in a separate SQLite file.
 * init must be called with a Context before any other method; otherwise getDatabase throws
 * IllegalStateException. The helper creates the table the first time the file is opened.
 * saveTimelineState updates the matching row or inserts a new one, getTimelineState reads it back
 * into a TimelineState, and deleteTimelineState removes it.
 */
package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalrino.fragments.base.TimelineState;

public class TimelineStateManager {
	private static TimelineStateManager instance;
	private SQLiteDatabase db;
	
	private TimelineStateManager() {
	}
	
	public static synchronized TimelineStateManager getInstance() {
		if (instance == null) {
			instance = new TimelineStateManager();			
		}
		return instance;
	}

	private SQLiteDatabase getDatabase() {
		if (db == null) {
			throw new IllegalStateException("Must call init() first to use instance");
		}
		return db;
	}

	/**
	 * Opens the database once; later calls keep the first handle, whatever Context they pass.
	 */
	public void init(Context c) {
		if (db == null) {
			TSMOpenHelper helper = new TSMOpenHelper(c);
			db = helper.getWritableDatabase();
		}
	}
	
	public void saveTimelineState(String identifier, long timelineId, long messageId, long accountId, int yPos, long lastRemoteMessageId) {
		
		Log.e("ECHOSYNC", "ECHOSYNC saveTimelineState for " + identifier + " tweetid: " + messageId + " timestamp: " + timelineId + " remoteLastMesssageId: " + lastRemoteMessageId);
		
		SQLiteDatabase db = getDatabase();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("timeline", identifier);
		initialValues.put("account_id", accountId);
		
		// Ids of 0 or less and a negative yPos are left out, so an update keeps the stored column
		// value instead of overwriting it.
		if (messageId > 0) {
			initialValues.put("message_id", messageId);
		}
		if (timelineId > 0) {
			initialValues.put("timestamp", timelineId);
		}
		if (yPos >= 0) {
			initialValues.put("yPos", yPos);
		}
		
		if (lastRemoteMessageId > 0) {
			initialValues.put("last_remote_message_id", lastRemoteMessageId);
		}

		long result = 0;
		
		Cursor check = db.query(TSMOpenHelper.TABLE_COLUMNSTATE, TimelineState.KEY_ALL, "account_id=" + accountId + " and timeline=?", new String[] { String.valueOf(identifier) }, null, null, null);
		
		// The composite primary key allows at most one row per timeline and account, so the count
		// here is 0 or 1.
		if (check.getCount() > 0) {
			//do an update
			result = db.update(TSMOpenHelper.TABLE_COLUMNSTATE, initialValues, "account_id=" + accountId + " and timeline=?", new String[] { String.valueOf(identifier) });
		} else {
			//save it
			if (initialValues.containsKey("message_id")) {
				result = db.insert(TSMOpenHelper.TABLE_COLUMNSTATE, null, initialValues);
			} else if (initialValues.containsKey("last_remote_message_id")) {
				initialValues.put("timestamp", lastRemoteMessageId);
				initialValues.put("message_id", 0);
				result = db.insert(TSMOpenHelper.TABLE_COLUMNSTATE, null, initialValues);
			}
		}
		Log.e("ECHOSYNC", "result: " + result);

		check.close();
		
	}
	
	public TimelineState getTimelineState(String identifier, long accountId) {
		Log.e("Timeline", "getting timeline for " + identifier);
		Cursor c = getDatabase().query(TSMOpenHelper.TABLE_COLUMNSTATE, TimelineState.KEY_ALL, "account_id=" + accountId + " and timeline=?", new String[] { String.valueOf(identifier) }, null, null, null, "1");
		
		try {
			// Returns the first matching row. Any read error is logged and gives null, and the
			// finally block closes the cursor on every path.
			if (c.moveToNext()) {
				return new TimelineState(c.getString(c.getColumnIndex("timeline")), 
						c.getLong(c.getColumnIndex("account_id")), 
						c.getLong(c.getColumnIndex("message_id")), 
						c.getLong(c.getColumnIndex("timestamp")), 
						c.getInt(c.getColumnIndex("yPos")),
						c.getLong(c.getColumnIndex("last_remote_message_id")));
			}
			
			Log.e("Timeline", "no timeline saved");
		} catch (Exception e) {
			Log.e("Timeline", "", e);
		} finally {
			c.close();
		}
		
		return null;
	}
	
	public void deleteTimelineState(String identifier, long accountId) {
		getDatabase().delete(TSMOpenHelper.TABLE_COLUMNSTATE, "account_id=" + accountId + " and timeline=?", new String[] { String.valueOf(identifier) });
	}
	
	public class TSMOpenHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "TimelineState.db";
		private static final int DB_VERSION = 1;
		
		public static final String TABLE_COLUMNSTATE = "column_state";
		
		/**
		 * The composite key (timeline, account_id) makes each timeline's state separate per
		 * account.
		 */
		private static final String CREATE_TABLE_COLUMNSTATE = "create table column_state " +
				"(timeline text not null, account_id integer not null, message_id integer not null, timestamp integer not null, yPos integer DEFAULT 0, last_remote_message_id integer DEFAULT 0," +
						"PRIMARY KEY (timeline,account_id)" +
				");";
		
		public TSMOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);

		}
		/**
		 * Drops any existing table first and ignores the error when none exists, so creation
		 * starts from an empty table.
		 */
		private void create_columnstate(SQLiteDatabase db) {
			try {
				db.execSQL("drop table column_state;");
			} catch (Exception ignored) {
			}

			try {
				db.execSQL(CREATE_TABLE_COLUMNSTATE);
			} catch (SQLiteException ex) {
			}
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			create_columnstate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}
}
