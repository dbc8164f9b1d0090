/*
 * Keeps an in-memory list of Twitter accounts loaded from the "accounts" table, tracks which one
 * is active, and passes that choice to the API wrapper so its calls run under that account. The
 * singleton takes its database and wrapper from TwitterApiPlus in init, which also loads the list,
 * so every lookup and selection method reads the list built there. Single saves go through
 * saveAccountToDb, which retries on SQLite errors. Bulk saves and token resets run on an AsyncTask
 * that wraps a DatabaseRunnable in an optional transaction. Selecting an account changes only
 * memory and the wrapper; the active flag reaches the database only when that account is saved.
 */
package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.Random;

public class AccountManager {
	private static final String TAG = "AccountManager";
	
	private static AccountManager instance = null;
	/**
	 * Static, yet filled only through the singleton. getAccounts hands out this same list object,
	 * so callers see later reloads and removals.
	 */
	private static ArrayList<TwitterAccount> mAccounts;
	private static TwitterAccount mActiveAccount;
	private TwitterApiWrapper mApiWrapper;
	private TwitterApiPlus mTwitterApi;

	private SQLiteDatabase mDb;

	private AccountManager() {
	}

	/**
	 * Synchronized on the class, so a second caller waits until init has finished loading the
	 * accounts.
	 */
	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
			instance.init();
		}
		return instance;
	}

	private void init() {
		// The field assignments must come before reloadAccounts, which reads mTwitterApi and needs
		// mApiWrapper.
		mTwitterApi = TwitterApiPlus.getInstance();
		mApiWrapper = mTwitterApi.getTwitterApi();
		mDb = mTwitterApi.getDatabase();
		reloadAccounts();
	}

	public ArrayList<TwitterAccount> getAccounts() {
		return mAccounts;
	}
	
	public TwitterAccount getActiveAccount() {
		return mActiveAccount;
	}

	/**
	 * Refills the existing list instead of replacing it, so references already returned by
	 * getAccounts stay valid. A query error is printed and leaves the list with whatever rows were
	 * read before it.
	 */
	public synchronized void reloadAccounts() {
		SQLiteDatabase db = mTwitterApi.getDatabase();
		if (mAccounts == null) {
			mAccounts = new ArrayList<TwitterAccount>();
		} else {
			mAccounts.clear();
		}
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", TwitterAccount.ALL_FIELDS, null, null, null, null, null);
			// moveToFirst is called only when rows exist, and the do-while then builds one
			// TwitterAccount per row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					mAccounts.add(new TwitterAccount(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The first account flagged active wins, with index 0 as the fallback. Example: flags
		// false, true, true select the second account, and flags all false select the first. The
		// fallback does not set that account's flag.
		mActiveAccount = null;
		// check which of the stored accounts is selected
		for (TwitterAccount account : mAccounts) {
			if (account.isCurrentlyActiveAccount()) {
				mActiveAccount = account;
				break;
			}
		}
		if (mActiveAccount == null) {
			// in case no account is selected, select the first one
			// or null if no account is stored
			if (mAccounts.size() > 0) {
				mActiveAccount = mAccounts.get(0);
			}
		}
		// With no accounts stored, the wrapper keeps whatever account it had before.
		if (mActiveAccount != null) {
			mApiWrapper.setAccount(mActiveAccount);
		}
	}

	/**
	 * Matches by Twitter user id and, unlike setAccountById, leaves every account's
	 * currently-active flag unchanged.
	 */
	public boolean setAccountByUserId(long userId) {
		boolean foundAdd = false;

		for (TwitterAccount a : mAccounts) {
			if (a.getUserId() == userId) {
				mApiWrapper.setAccount(a);
				mActiveAccount = a;
				foundAdd = true;
				break;
			}

		}
		return foundAdd;
	}
	
	public TwitterAccount getAccountByUserId(long userId) {
		for (TwitterAccount a : mAccounts) {
			if (a.getUserId() == userId) {
				return a;
			}
		}
		return null;		
	}

	public boolean setAccountByUserName(String userName) {
		TwitterAccount selected = null;
		for (TwitterAccount account : mAccounts) {
			// A case-sensitive String.equals on the stored username.
			if (account.getUsername().equals(userName)) {
				selected = account;
				break;
			}
		}
		if (selected != null) {
			mActiveAccount = selected;
			mApiWrapper.setAccount(selected);
			return true;
		}
		return false;
	}

	/**
	 * Clears the old active account's flag and sets the new one's, in memory only, so at most
	 * these two flags change.
	 */
	public boolean setAccountById(int id) {
		if (mAccounts.size() == 0) {
			return false;
		}
		for (TwitterAccount account : mAccounts) {
			if (account.getAccountId() == id) {
				if (mActiveAccount != null) {
					mActiveAccount.setCurrentlyActiveAccount(false);
				}
				mApiWrapper.setAccount(account);
				mActiveAccount = account;
				mActiveAccount.setCurrentlyActiveAccount(true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the list position, and also returns 0 when no id matches, which is the same value as
	 * the first account.
	 */
	public int getAccountOrderIdFromAccountId(int account_user_id) {
		for (int i = 0; i < mAccounts.size(); i++) {
			TwitterAccount a = mAccounts.get(i);
			if (a.getAccountId() == account_user_id) {
				UCLogger.i(TAG, "Found Account with order id: " + i+ " for account_user_id: " + account_user_id);
				return i;
			}
		}
		UCLogger.i(TAG, "!!!NOT Found!!!!! ::getAccountOrderIdFromAccountId for account_user_id: "
						+ account_user_id);
		return 0;
	}

	public boolean isMyUserId(long userId) {
		boolean found = false;
		for (TwitterAccount account : mAccounts) {
			if (account.getUserId() == userId) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void removeAccount(long userId) {
		
	}
	
	public void removeAccount(TwitterAccount a) {
		// Cached tweets are deleted before the account row. When the removed one was active, the
		// first remaining account becomes active, or none if no accounts remain.
		cleanupAccountData(a.getAccountId());
		mDb.delete("accounts", "id=" + a.getAccountId(), null);
		mAccounts.remove(a);
		// Checks both the reference and the flag, because reloadAccounts can pick an account as
		// active without its flag being set.
		if (a == mActiveAccount || a.isCurrentlyActiveAccount()) {
			mActiveAccount = mAccounts.size() > 0 ? mAccounts.get(0) : null;
			// When the list is now empty, null is passed to the wrapper.
			mApiWrapper.setAccount(mActiveAccount);
		}
	}

	public void removeAccounts() {
		mAccounts.clear();
		mApiWrapper.setAccount(null);
		mActiveAccount = null;
	}

	public void saveAccounts() {
		// Takes a snapshot so the background thread iterates a list the caller cannot change
		// underneath it.
		final ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>(mAccounts);
		DatabaseRunnable task = new DatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db) {
				for (int i = 0; i < accounts.size(); i++) {
					TwitterAccount account = accounts.get(i);
					AccountManager.this.saveAccountToDb(account);
					// Between account saves, lets other threads reach the database while the
					// transaction is held open.
					if (AccountManager.this.mDb.inTransaction()) {
						AccountManager.this.mDb.yieldIfContendedSafely();
					}
				}
			};
		};
		// The true argument makes the runner wrap all saves in one transaction.
		new DbOperationRunner(mDb, task, true).execute();
	}

	public void addAccount(TwitterAccount account) {
		 mAccounts.add(account);
		 // Only an account already flagged active becomes the active one; flags on the other
		 // accounts are not touched.
		 if (account.isCurrentlyActiveAccount()) {
			 mActiveAccount = account; 
		 }
		 saveAccountToDb(account);

	}

	public void updateAccount(TwitterAccount account) {
		saveAccountToDb(account);

	}

	/**
	 * Copies every persisted field into column values and runs on the calling thread, including
	 * its retry sleeps.
	 */
	private void saveAccountToDb(TwitterAccount account) {
		ContentValues values = new ContentValues();
		values.put("username", account.getUsername());
		values.put("user_id", account.getUserId());
		values.put("oauth_token", account.getOAUTHToken());
		values.put("oauth_secret", account.getOAUTHSecret());
		values.put("sync_session_id", account.getSyncSessionId());
		values.put("is_push_enabled", account.isPushNotificationsEnabled());
		values.put("registration_token", account.getRegistrationToken());
		values.put("is_protected", account.isProtected());
		values.put("sync_desktop", account.isSyncDesktop());
		values.put("notification_sound", account.getNotificationSoundName());
		values.put("image_provider", account.getImageProvider());
		values.put("image_quality", account.getImageQualityValue());
		values.put("avatar_url", account.getAvatarUrl());
		values.put("check_for_mentions", account.checkMentions());
		values.put("check_for_tweets", account.checkTweets());
		values.put("check_for_dm", account.checkDm());
		values.put("check_favs", account.checkFavs());
		values.put("check_retweets", account.checkRetweets());
		values.put("check_follows", account.checkFollows());
		values.put("sitestream_enabled", account.isSitestreamEnabled());
		values.put("read_later_service", account.getReadLaterService());
		values.put("quiet_from", account.getQuietFrom());
		values.put("quiet_to", account.getQuietTo());
		values.put("quiet_enabled", account.isQuietEnabled());
		values.put("user_id_str", account.getUserIdStr());
		UCLogger.i(TAG, "SAVE!!! Saving sync session id and push token from account");
		values.put("currently_active_account", account.isCurrentlyActiveAccount());
		// Up to five attempts. Each failure, including the last, is followed by a 100 ms sleep, so
		// five failures wait 500 ms in total.
		int tryCount = 5;
		boolean success = false;
		while (tryCount > 0 && !success) {
			tryCount --;
			success = insertOrUpdate(account, values);
			if (!success) {
				UCLogger.d(TAG, "Retrying operation in 100 ms because DB was locked;");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			UCLogger.e(TAG, "Account saving FAILED! Db was locked more than 500 ms!");
		}
	}
		
	private boolean insertOrUpdate(TwitterAccount account, ContentValues values) {
		try {	
			// An id of 0 or less means the row has not been stored yet. The row id from the insert
			// is written back, so the next save of this object takes the update branch.
			if (account.getAccountId() <= 0) {
				long id = mDb.insertOrThrow("accounts", null, values);
				account.setAccount_id(id);
			} else {
				mDb.update(
						"accounts",
						values,
						"id = ?",
						new String[] { String.valueOf(account.getAccountId()) });
			}
			return true;
		} catch (SQLiteException ex) {
			return false;
		}
	}

	/**
	 * Removes the account's cached rows from tweetcache; failures are logged and do not stop
	 * account removal.
	 */
	public void cleanupAccountData(long accountId) {
		try {
			mDb.delete("tweetcache", "account="
					+ accountId, null);
		} catch (Exception ee) {
			Log.i(TAG, "Exception while cleaning cached tweet/messages: " + ee.toString());
			ee.printStackTrace();
		}
	}

	/**
	 * Reads the stored flags rather than mActiveAccount, so it can return false while
	 * reloadAccounts has still picked index 0 as a fallback.
	 */
	public boolean hasActiveAccount() {
		boolean hasAccount = false;
		for (TwitterAccount account : mAccounts) {
			if (account.isCurrentlyActiveAccount()) {
				hasAccount = true;
				break;
			}
		}
		return hasAccount;
	}

	public void setActiveAccount(TwitterAccount account) {
		if (account == null) {
			UCLogger.e(TAG, "Account is null!");
			return;
		}
		
		// Skips reselecting the current account, then requires list membership, then delegates by
		// id so the flags are updated.
		if (account.equals(mActiveAccount)) {
			UCLogger.i(TAG, "Account is the same, no need to process.");
			return;
		}
		
		if (!mAccounts.contains(account)) {
			UCLogger.e(TAG, "Account is not in account list!");
			return;			
		}
		
		setAccountById(account.getAccountId());
	}

	public void resetAllSyncTokens() {
		final ContentValues values = new ContentValues();
		// One random token is shared by all accounts. Memory is updated at once, while the
		// database update runs later on the background task.
		String token = SimpleMD5.MD5(String.valueOf(new Random().nextLong()));
		token = "notoken" + token;
		values.put("registration_token", token);
		DbOperationRunner dbtask = new DbOperationRunner(mDb, new DatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db) {
				// A null where clause updates every row in the accounts table.
				mDb.update("accounts", values, null, null);
			};
		}, true);
		dbtask.execute();
		for (TwitterAccount account : mAccounts) {
			account.setRegistrationToken(token);
		}
		
		
	}
	
	public void resetAllSyncTokenForAccount(final TwitterAccount account) {
		final ContentValues values = new ContentValues();
		// Same token scheme as resetAllSyncTokens, but the update is restricted to this account's
		// user_id.
		String token = SimpleMD5.MD5(String.valueOf(new Random().nextLong()));
		token = "notoken" + token;
		values.put("registration_token", token);
		DbOperationRunner dbtask = new DbOperationRunner(mDb, new DatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db) {
				mDb.update("accounts", values, "user_id=?", new String[] {String.valueOf(account.getUserId())});
			};
		}, true);
		dbtask.execute();
		account.setRegistrationToken(token);
	}
	
	public void updateUserFullName(TwitterAccount account) {
		ContentValues values = new ContentValues();
		values.put("userfullname", account.getUserFullName());
		mDb.update("accounts", values, "id=?", new String[]{String.valueOf(account.getAccountId())});
		
	}

	public void updateProtectionStatus(TwitterAccount account) {
		// Writes is_protected as a literal 1 or 0 for the row with this account id.
		String update = "update accounts set "
				+ "is_protected="
				+ (account.isProtected() ? "1" : "0") + " where "
				+ "id=" + account.getAccountId() + ";";
		mDb.execSQL(update);

	}

	/**
	 * Every name is followed by a comma, so two accounts give "a,b," and an empty list gives "".
	 */
	public String getAccountsNamesListasString() {
		StringBuffer accouns = new StringBuffer();
		ArrayList<TwitterAccount> list = mAccounts;		
		for (int i=0; i < list.size(); i++) {
			TwitterAccount acc = list.get(i);
			accouns.append(acc.getUsername() + ",");
		}
		return accouns.toString();
	}

	public TwitterAccount getAccountsByAccountId(int accId) {
		for (int i=0; i < mAccounts.size(); i++) {
			TwitterAccount acc = mAccounts.get(i);
			if (acc.getAccountId() == accId) {
				return acc;
			}
		}
		return null;
	}

	public boolean updateAvatarUrl(TwitterAccount ta) {
		boolean success = false;
		try {
			// The profile lookup runs on the calling thread. Any exception from it or from the
			// save leaves the result false.
			String avatarUrl = mApiWrapper.show(ta.getUsername()).getProfileImageUrl();
			ta.setAvatarUrl(avatarUrl);
			updateAccount(ta);
			success = true;
		} catch (Exception e) {
			UCLogger.e(TAG, "error updating avatar: ", e);
		}
		return success;
	}
	
	

	/**
	 * Runs a DatabaseRunnable off the main thread. It optionally begins a transaction, trying up
	 * to three times 15 ms apart. If the task throws, it waits 100 ms and runs the task once more,
	 * and it ends the transaction only if one was begun.
	 */
	private class DbOperationRunner extends AsyncTask<Void, Void, Void> {

		private DatabaseRunnable mTask;
		private boolean mNeedsTransaction = false;
		private SQLiteDatabase mDb;

		public DbOperationRunner(SQLiteDatabase db, DatabaseRunnable task) {
			this.mTask = task;
			this.mDb = db;
		}
		
		public DbOperationRunner(SQLiteDatabase db, DatabaseRunnable task, boolean useTransaction) {
			this.mTask = task;
			this.mNeedsTransaction = useTransaction;
			this.mDb = db;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UCLogger.d("DbOperationRunner", "Running DB task");
			if (mTask != null) {
				boolean transactionStarted = false;
				int retries = 3;
				if (mNeedsTransaction) {
					while (retries > 0) {
						try {
							 mDb.beginTransaction();
							 transactionStarted = true;
							 break;
						} catch (Exception ee) {
							ee.printStackTrace();							
						}
						retries--;
						try {
							Thread.sleep(15);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					mTask.run(mDb);
					// The transaction is marked successful only when it was actually begun, so
					// endTransaction commits the work. Without the mark, it rolls back.
					if (mNeedsTransaction && transactionStarted) {
						mDb.setTransactionSuccessful();
					}
				  } catch (Exception ee) {
					  try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					  try {
						mTask.run(mDb);
						if (mNeedsTransaction && transactionStarted) {
							mDb.setTransactionSuccessful();
						}
					} catch (Exception eee) {
						eee.printStackTrace();
					}
				  } 
				  if (mNeedsTransaction && transactionStarted) {
					  try {
						mDb.endTransaction();
					  } catch (Exception eeee) {
						  eeee.printStackTrace();
					  }
				}
				UCLogger.d("DbOperationRunner", " DB task completed");
			}
	
			return null;
		}

		

	}

	private interface DatabaseRunnable {
		void run(SQLiteDatabase db) throws SQLiteDatabaseLockedException;
	}

}
