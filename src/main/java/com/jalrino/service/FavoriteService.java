package com.jalrino.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.data.account.DataStore;
import com.jalrino.net.api.net.ApiException;
import com.solronex.helper.UCLogger;
import com.jalrino.util.NotificationDispatcher;
import com.jalrino.util.NotificationType;

/**
 * IntentService runs onHandleIntent on a worker thread and handles one intent at a time.
 */
public class FavoriteService extends IntentService {

	public static final String EXTRA_TWEET_ID = "tweet_id";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	private static final String TAG = "FavoriteService";

	private Handler handler;
	
	public FavoriteService(String name) {
		super(name);
	}

	public FavoriteService() {
		super("FavoriteService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts the result tasks back to the UI
		// thread.
		handler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent.hasExtra("notification_id")){
            NotificationDispatcher.clearNotification(NotificationType.MENTION, intent.getLongExtra(EXTRA_TWEET_ID,0), this);
        }
        // Only a positive user id switches accounts. Otherwise the favorite goes to whichever
        // account is already current.
        if (intent.hasExtra("EXTRA_USER_ID") && intent.getLongExtra(EXTRA_USER_ID,-1) > 0){
           AccountManager.getInstance().setCurrentAccount(intent.getLongExtra(EXTRA_USER_ID, -1));
        }
		
		long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, -1);

		// A missing or non-positive tweet id does nothing, and no result task is posted.
		if (tweetId > 0) {
			try {
				DataStore.getInstance().favorite(tweetId, AccountManager.getInstance().getCurrentAccountId());
				handler.post(new FavoriteSuccessTask(this));
			} catch (ApiException e) {
				UCLogger.e(TAG, "", e);
				handler.post(new FavoriteErrorTask(this));
			} catch (Exception e) {
				UCLogger.e(TAG, "", e);
				handler.post(new FavoriteFailTask(this));
			}
		}
		
	}
}
