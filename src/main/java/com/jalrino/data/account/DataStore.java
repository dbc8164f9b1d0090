package com.jalrino.data.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.dao.sqlite.UTDatabaseOpenHelper;
import com.bridavik.helper.BridavikPreferences;

import java.util.regex.Pattern;

/**
 * The timeline store: it opens the app's database once, and every part of the app shares that
 * connection.
 */
public class DataStore {

	public static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\w&])#\\w+");

	private static final DataStore instance = new DataStore();

	private SQLiteDatabase database;
	private BridavikPreferences timelineSettings;

	private DataStore() {
	}

	public static DataStore getInstance() {
		return instance;
	}

	public synchronized void init(Context context) {
		if (database == null) {
			database = new UTDatabaseOpenHelper(context).getWritableDatabase();
		}
	}

	/** The shared database; null until init has run. */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	public synchronized void setTimelineSettings(BridavikPreferences settings) {
		this.timelineSettings = settings;
	}
}
