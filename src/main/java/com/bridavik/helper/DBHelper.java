package com.bridavik.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.solronex.helper.UCLogger;

/**
 * SQL helpers that wait out a database another thread holds locked.
 */
public final class DBHelper {

	private static final String TAG = "DBHelper";
	private static final int TRIES = 5;
	private static final long WAIT_MILLIS = 50;

	private DBHelper() {
	}

	/**
	 * Runs the statement, trying again while the database is locked, at most five times.
	 */
	public static void locksafeExecSQL(SQLiteDatabase db, String sql) {
		for (int i = 1; ; i++) {
			try {
				db.execSQL(sql);
				return;
			} catch (SQLiteDatabaseLockedException e) {
				if (i == TRIES) {
					throw e;
				}
				UCLogger.w(TAG, "database locked, trying again: " + sql);
				try {
					Thread.sleep(WAIT_MILLIS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	/** The number of rows in the table. */
	public static long getRowsCount(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}
}
