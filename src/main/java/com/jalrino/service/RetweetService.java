package com.jalrino.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.data.account.DataStore;
import com.jalrino.net.api.net.ApiException;
import com.solronex.helper.UCLogger;
import com.jalrino.util.NotificationDispatcher;
import com.jalrino.util.NotificationType;

public class RetweetService extends IntentService {

	public static final String EXTRA_USER_ID = "EXTRA_SUER_ID";
	public static final String EXTRA_TWEET_ID = "tweet_id";

	private static final String TAG = "RetweetService";

	private Handler handler;
	
	public RetweetService(String name) {
		super(name);
	}

	public RetweetService() {
		super("RetweetService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra("notification_id")){
            NotificationDispatcher.clearNotification(NotificationType.MENTION, intent.getLongExtra(EXTRA_TWEET_ID,0), this);
        }
        // Only a positive id under this key switches the current account before the retweet is
        // sent.
        if (intent.hasExtra("EXTRA_SUER_ID") && intent.getLongExtra(EXTRA_USER_ID,-1) > 0){
        	AccountManager.getInstance().setCurrentAccount(intent.getLongExtra(EXTRA_USER_ID, -1));
        }
		long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, -1);
		if (tweetId > 0) {
			try {
				DataStore.getInstance().getStatuses().retweet(AccountManager.getInstance().getCurrentAccountId(), tweetId);
				// The tweet is marked locally only after the API call returns. If the call throws,
				// local state stays unchanged.
				DataStore.getInstance().markRetweeted(tweetId);
				handler.post(new RetweetSuccessTask(this));
			} catch (ApiException e) {
				UCLogger.e(TAG, "", e);
				// Error code 8 shows the already-retweeted message and 10 the protected-tweet
				// message. Any other code falls back to connection failed.
				int messageId = R.string.alert_connection_failed;
				if (e.getErrorCode() == 8){
					messageId = R.string.alert_retweet_already_sent;
				} else if (e.getErrorCode() == 10 ){
					messageId = R.string.dialog_cant_retweet_protected_tweets;
				}
				handler.post(new RetweetErrorTask(this, messageId));	
			} catch (Exception e) {
				UCLogger.e(TAG, "", e);
				handler.post(new RetweetFailTask(this));
			}
		}
	}
}
