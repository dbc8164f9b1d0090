/*
 * Retweets a tweet in the background when started with an intent that carries its id, then reports
 * the result with a toast. Each request may first clear the mention notification and switch the
 * active account. It then sends the retweet and marks the tweet as retweeted locally. Finally it
 * posts a toast task to the Handler created in onCreate, so Toast runs on the main thread.
 */
package com.jalrino.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.NotificationHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

public class RetweetService extends IntentService {

	/**
	 * This key string is checked literally in onHandleIntent, so callers must use this constant
	 * for the account switch to happen.
	 */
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
            // The tweet id, defaulting to 0, picks the notification to clear.
            NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION, intent.getLongExtra(EXTRA_TWEET_ID,0), this);
        }
        if (intent.hasExtra("EXTRA_SUER_ID") && intent.getLongExtra(EXTRA_USER_ID,-1) > 0){
        	AccountManager.getInstance().setAccountByUserId(intent.getLongExtra(EXTRA_USER_ID, -1));
        }
		// Without a positive tweet id nothing is sent and no toast appears.
		long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, -1);
		if (tweetId > 0) {
			try {
				TwitterApiPlus.getInstance().getTwitterApi().sendReTweet(AccountManager.getInstance().getActiveAccount(), tweetId);
				// Reached only when sendReTweet returned without throwing, so the local mark
				// always follows a sent retweet; if marking throws, the generic failure toast is
				// shown instead.
				TwitterApiPlus.getInstance().markAsRetweeted(tweetId);
				handler.post(new RetweetSuccessTask(this));
			} catch (TwitterException e) {
				UCLogger.e(TAG, "", e);
				// Reason codes 8 and 10 pick their own messages; any other reason keeps the
				// generic connection message.
				int messageId = R.string.alert_connection_failed;
				if (e.getReason() == 8){
					messageId = R.string.alert_retweet_already_sent;
				} else if (e.getReason() == 10 ){
					messageId = R.string.dialog_cant_retweet_protected_tweets;
				}
				handler.post(new RetweetErrorTask(this, messageId));	
			} catch (Exception e) {
				UCLogger.e(TAG, "", e);
				handler.post(new RetweetFailTask(this));
			}
		}
	}

	/** Shows a short message from the service. */
	private static class ToastTask implements Runnable {
		private final IntentService service;
		private final int messageId;

		ToastTask(IntentService service, int messageId) {
			this.service = service;
			this.messageId = messageId;
		}

		@Override
		public void run() {
			Toast.makeText(service.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
		}
	}

	/** The retweet was sent. */
	private static class RetweetSuccessTask extends ToastTask {
		RetweetSuccessTask(IntentService service) {
			super(service, R.string.info_retweet_sent);
		}
	}

	/** The server refused the retweet, for the reason the message gives. */
	private static class RetweetErrorTask extends ToastTask {
		RetweetErrorTask(IntentService service, int messageId) {
			super(service, messageId);
		}
	}

	/** The retweet could not be sent. */
	private static class RetweetFailTask extends ToastTask {
		RetweetFailTask(IntentService service) {
			super(service, R.string.alert_connection_failed);
		}
	}
}
