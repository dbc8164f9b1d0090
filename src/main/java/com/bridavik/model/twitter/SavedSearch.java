package com.bridavik.model.twitter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

/**
 * A saved search as stored in the savedsearches table, found by its query.
 */
public class SavedSearch {

	private long id = -1;
	private long remoteId = -1;
	private int accountId = -1;
	private final String query;

	/** Reads the stored search with this query; when none is stored, getAccountId() is -1. */
	public SavedSearch(SQLiteDatabase db, String query) {
		this.query = query;
		Cursor c = db.query("savedsearches", new String[] {"id", "remote_id", "account"}, "searchstring = ?",
				new String[] {query}, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				id = c.getLong(0);
				remoteId = c.getLong(1);
				accountId = c.getInt(2);
			}
		} finally {
			c.close();
		}
	}

	public int getAccountId() {
		return accountId;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Deletes the search on Twitter (for the account the api is set to) and then from the table.
	 * False when it is not stored or Twitter refuses.
	 */
	public boolean delete(SQLiteDatabase db, TwitterApiWrapper api) {
		if (id < 0) {
			return false;
		}
		if (remoteId > 0) {
			try {
				api.destroySavedSearch(remoteId);
			} catch (TwitterException e) {
				UCLogger.e("SavedSearch", "could not delete " + query, e);
				return false;
			}
		}
		return db.delete("savedsearches", "id = ?", new String[] {String.valueOf(id)}) > 0;
	}
}
