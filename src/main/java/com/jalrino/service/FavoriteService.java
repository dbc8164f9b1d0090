/*
 * Likes a tweet in the background when started with an intent that carries a tweet id, then
 * reports the outcome with a toast. onHandleIntent runs on the worker thread. It may first clear
 * the matching mention notification and switch the active account, then it calls the API. The
 * result is posted through a Handler made in onCreate, so each toast runs on the main thread.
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

public class FavoriteService extends IntentService {

	public static final String EXTRA_TWEET_ID = "tweet_id";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	private static final String TAG = "FavoriteService";

	/**
	 * Created in onCreate, which runs on the main thread, so tasks posted from onHandleIntent show
	 * their toasts there.
	 */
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
		handler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
        // The notification to clear is found by the tweet id extra, which defaults to 0 here, not
        // by the value of the notification_id extra.
        if (intent.hasExtra("notification_id")){
            NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION, intent.getLongExtra(EXTRA_TWEET_ID,0), this);
        }
        // Only a positive user id switches the account; otherwise the request uses whichever
        // account is already active.
        if (intent.hasExtra("EXTRA_USER_ID") && intent.getLongExtra(EXTRA_USER_ID,-1) > 0){
           AccountManager.getInstance().setAccountByUserId(intent.getLongExtra(EXTRA_USER_ID, -1));
        }
		
		long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, -1);

		// A missing or non-positive tweet id ends the request silently, with no toast.
		if (tweetId > 0) {
			try {
				TwitterApiPlus.getInstance().createFavorite(tweetId, AccountManager.getInstance().getActiveAccount());
				handler.post(new FavoriteSuccessTask(this));
			} catch (TwitterException e) {
				// An API error and any other failure are logged the same way but show different
				// messages.
				UCLogger.e(TAG, "", e);
				handler.post(new FavoriteErrorTask(this));
			} catch (Exception e) {
				UCLogger.e(TAG, "", e);
				handler.post(new FavoriteFailTask(this));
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

	/** The tweet was liked. */
	private static class FavoriteSuccessTask extends ToastTask {
		FavoriteSuccessTask(IntentService service) {
			super(service, R.string.info_added_to_favorites);
		}
	}

	/** The server refused the like. */
	private static class FavoriteErrorTask extends ToastTask {
		FavoriteErrorTask(IntentService service) {
			super(service, R.string.alert_connection_failed_sentence);
		}
	}

	/** The like could not be sent. */
	private static class FavoriteFailTask extends ToastTask {
		FavoriteFailTask(IntentService service) {
			super(service, R.string.alert_connection_failed);
		}
	}
}
