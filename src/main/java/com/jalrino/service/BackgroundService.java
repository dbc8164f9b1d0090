/*
 * Runs one background refresh each time the service is created: onCreate starts BackgroundWorker
 * on its own thread. The worker walks the signed-in accounts and calls the fetch helpers to fill
 * the shared mentions, directMessages and tweets lists. It merges the items of accounts outside
 * their quiet hours, then cleans the store, broadcasts counters and calls notifyUser before
 * stopping the service. The fetch helpers retry on failure and take wake and wifi locks only after
 * a failure; releaseWakeLocks in the worker's finally block gives them back. Notifications are
 * either one summary per kind or one per item, and createContentIntent indexes the same lists to
 * build the tap action.
 */
package com.jalrino.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.AppConfig;
import com.jalrino.net.api.SyncTask;
import com.jalrino.net.oauth.AlternateOAuthSigner;
import com.jalrino.net.oauth.DefaultOAuthSigner;
import com.jalrino.net.oauth.OAuthSigner;
import com.jalrino.data.account.DataStore;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.jalrino.util.io.FileCleaner;
import com.jalrino.util.io.HtmlUtil;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.net.report.MessageSender;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundService extends Service
{
	/**
	 * Log tag used by the service and by its nested worker.
	 */
	static final String TAG = "BridavikBackgroundService";
	
	NotificationManager 	notificationManager;
	Handler 				handler;
	PowerManager.WakeLock 	wakeLock;
	WifiManager 			wifiManager;
	/**
	 * Set true at the start of notifyUser, and set false once a summary or any single notification
	 * is shown.
	 */
	boolean quietMode = true;
	
	/**
	 * Items of the current refresh. Each fetch helper replaces its list, and the worker swaps in
	 * the merged lists of all accounts outside quiet hours before notifying.
	 */
	List 					mentions		= new ArrayList(4);;
	List 					directMessages	= new ArrayList(4);
	List 					tweets			= new ArrayList(4);
	/**
	 * Passed to fetchTimeline and fetchMentions; both flags are cleared in the worker's finally
	 * block after the one run this instance makes.
	 */
	protected boolean 				initialFetch = true;
	protected boolean 				mentionsFlag = true;
	
	WifiManager.WifiLock wifiLock = null;
	/**
	 * True once either the wake lock or the wifi lock has been acquired. It keeps acquireWakeLocks
	 * from taking new locks on later failures and gates releaseWakeLocks.
	 */
	boolean lockHeld = false;

	/**
	 * Same singleton store that the cleanup time is written to in cleanupDatabase.
	 */
	SQLiteDatabase database = DataStore.getInstance().getDatabase();
    public BridavikPreferences preferences;
	protected DataStore dataStore = DataStore.getInstance();
	
	/**
	 * Holds this service, so the worker can reach its fields and helpers from the background
	 * thread.
	 */
	Runnable worker = new BackgroundWorker(this);
	
	@Override
	public void onCreate() 
	{	
		UCLogger.d(TAG, "onCreate");
		
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Created on the thread that runs onCreate, which for a service is the main thread.
		this.handler = new Handler();
		
		// The refresh runs off the main thread because the fetches sleep 10 seconds between
		// retries and notifyUser blocks while the sound plays. onCreate runs once per instance, so
		// each creation starts one run.
		final Thread serviceThread = new Thread(null, worker, "BackgroundService");
		serviceThread.start();
		
	}
	
	@Override
	public void onDestroy()
	{		
			
		// Locks are not released here; the worker releases them in its finally block before
		// calling stopSelf.
		UCLogger.d(TAG, "onDestroy");
		
	}

	/**
	 * Returned by onBind, so a bound client can call the service's methods directly.
	 */
	private final IBinder binder = new ServiceBinder(this);
	
	/**
	 * Makes at most five attempts: count goes from 5 to 4 before the first try, and a success sets
	 * it to 0. After each failure it takes the locks and sleeps 10 seconds, even after the fifth
	 * try, so a run that always fails spends about 50 seconds here. When server_rate_limit reads
	 * 0, the retries stop after that single sleep.
	 */
	private void fetchDirectMessages(DataStore dataStore)
	{
		int count = 5;
		
		 do
		 {
			 count--;
			
			 try
			 { 	
				 
				// Reads for whichever account is active; the worker makes each account active in
				// turn before calling this.
				directMessages	= dataStore.fetchDirectMessages(TwitterApiPlus.getInstance().getLatestDbForAccount(AccountManager.getInstance().getActiveAccount()));
				
				count = 0;
			 }
			 catch (Exception ex)
			 {
					Log.i(TAG, "Retry::checkForNewMessages " + count);
					if (TwitterApiWrapper.server_rate_limit == 0)
					{
						count = 0;
						Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}

					ex.printStackTrace();
							
					// The locks are taken before the sleep so the device stays awake for the
					// retry; acquireWakeLocks does nothing once a lock is held.
					try
					{
						// sleep only if failed
						this.acquireWakeLocks();	
						Thread.sleep(10000);	
					}
					catch (Exception sleepException)
					{
						Log.i(TAG, "::run sleep interrupted");
					}
			}
		  } while (count > 0);
	}
	
	/**
	 * Uses the same five-attempt retry as fetchDirectMessages. The saved mentions timestamp from
	 * preferences is passed to the fetch, together with mentionsFlag.
	 */
	final void fetchMentions(DataStore dataStore)
	{
		int count = 5;
		do
		{
			count--;
					
			 try
			 { 	 
				 
				// This log shows the size of the previous refresh's list; the log after the fetch
				// shows the new size.
				UCLogger.v(TAG, "::run update mentions started: " + mentions.size());
				mentions = dataStore.fetchMentions(true, preferences, mentionsFlag, preferences.getTimestamp("mentions.timestamp"));
				UCLogger.v(TAG, "::run update mentions: " + mentions.size());
				count = 0;
			 }
			 catch (Exception ex)
			 {
					Log.i(TAG, "Retry::checkForNewMentions " + count);
					if (TwitterApiWrapper.server_rate_limit == 0)
					{
						count = 0;
						Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}

					ex.printStackTrace();
							
					try
					{
						// sleep only if failed
						this.acquireWakeLocks();	
						Thread.sleep(10000);	
					}
					catch (Exception sleepException)
					{
						Log.i(TAG, "::run sleep interrupted");
					}
			}
		  } while (count > 0);
	}
	
	/**
	 * Uses the same retry scheme, but each failed attempt also starts an account sync through
	 * syncAccount before sleeping.
	 */
	final void fetchTweets(DataStore dataStore)
	{
		int count = 5;
		do
		{
			count--;
				
			try
			{
				UCLogger.v(TAG, "::run update Tweet started");
				
				long since_id = preferences.getTimestamp("timeline.timestamp");
				
				// A stored value of 0 is passed to fetchTimeline as -1; any other value is passed
				// as it is.
				if (since_id == 0)
				{
					since_id = -1;
				}					
				
				tweets = dataStore.fetchTimeline(true, preferences, initialFetch, since_id, null);

				UCLogger.v(TAG, "::run update Tweets: " + tweets.size());

				count = 0;
			}
			catch (Exception ex)
			{
				{
					Log.i(TAG, "Retry::checkForNewTweets " + count);
					if (TwitterApiWrapper.server_rate_limit == 0)
					{
						count = 0;
						Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}

					ex.printStackTrace();
							
					// Runs on every failed attempt, including the one where the rate limit ends
					// the retries.
					syncAccount(dataStore);
										
					// sleep only if failed
					this.acquireWakeLocks();	
					try
					{
						Thread.sleep(10000);	
					}
					catch (Exception sleepException)
					{
						Log.i(TAG, "::run sleep interrupted");
					}
				}
			}
		} while (count > 0);
	}
	/**
	 * Takes a partial wake lock, which keeps the CPU running with the screen off, and also a wifi
	 * lock named after TAG whenever wifi is enabled. It acts only while lockHeld is false, so
	 * repeated failures reuse the locks already held. If creating the wake lock throws, the error
	 * is printed and the wifi lock is still tried, so lockHeld then depends on the wifi lock
	 * alone.
	 */
	private void acquireWakeLocks()
	{
		if (!this.lockHeld)
		{
			 try
			 {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotGoToSleep");
				this.wakeLock.acquire();
			    this.lockHeld = true;
			 }
			 catch (Exception ex)
			 {
				 ex.printStackTrace();
			 }
		    
		    wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			
			if (wifiManager.isWifiEnabled())
			{
				Log.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
				this.wifiLock = wifiManager.createWifiLock(TAG);
				
	   			try
	   			{
		    		if (this.wifiLock != null)
		    		{
		    			this.wifiLock.acquire();
		    			this.lockHeld = true;
		    		}
		    
	   			}
	   			catch (Exception e)
	   			{
	   				Log.i(TAG, "Wake Lock exception: " + e.toString());
	   			}
		    	
			}
		}
	}
	/**
	 * Each lock is released in its own try, so a failure on the wake lock still lets the wifi lock
	 * go. isHeld is checked first because releasing a lock that is not held throws.
	 */
	final void releaseWakeLocks()
	{
		if (this.lockHeld )
        {
           try
           {

        	   if (this.wakeLock.isHeld())
        		   this.wakeLock.release();
           }
           catch (Exception e)
           {
        	   e.printStackTrace();
           }
   	   
			try
			{
			   if (this.wifiLock != null)
			   {
				   if (wifiLock.isHeld())
					   this.wifiLock.release();
			   }
			}
			catch (Exception e)
			{
				Log.i(TAG, "Wake Lock exception: " + e.toString());
			}

        }
		
	}
	
	
	/**
	 * Runs at most once every two hours, since 7200000 ms is 2 × 60 × 60 × 1000. If the last
	 * cleanup was 90 minutes ago it is skipped; if it was 125 minutes ago it runs. It deletes
	 * files from the image cache, trims the store to the cleanup limit from preferences, and saves
	 * the current time.
	 */
	final void cleanupDatabase(DataStore dataStore)
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		// if last cleanup was run before more then 2 hours, run cleanup on database
		if (gc.getTimeInMillis() - 7200000 > preferences.getLastCleanupTime(dataStore.getDatabase()))
		{
			Log.i(TAG, "cleanup start");
				
			try
			{
				// Errors here are printed and do not stop the database cleanup below.
				FileCleaner.deleteOldFiles(new File(BridavikPreferences.getImageCachePath()), gc.getTimeInMillis());

			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				try
				{					
					dataStore.cleanup(preferences.getCleanupLimit());						
				}
				catch (Exception ex)
				{
					Log.i(TAG, "::run cleanupdb failed: " + ex.toString());	
				}

				// Saved even when dataStore.cleanup threw, so a failing cleanup is next tried two
				// hours later rather than on every refresh.
				try
				{
					
					preferences.setLastCleanupTime(database, gc.getTimeInMillis());					
				}
				catch (Exception f)
				{
					Log.i(TAG, "::run saving prefs failed: " + f.toString());	
				}
					
				UCLogger.v(TAG, " DB Cleanup finished");							
			}
			catch (Exception e)
			{
				Log.i(TAG, " DB Cleanup failed: " + e.toString());
			}
			
				
				
		}
		
		
	}
	/**
	 * Errors from clearing the cache are printed and swallowed, so the caller gets no signal of
	 * failure.
	 */
	final void clearCache(DataStore dataStore)
	{
	
	
		try {
			dataStore.clearCache(this.getBaseContext());
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		

		
	}
	/**
	 * The notification on the channel of its kind (1 tweets, 2 mentions, 3 messages), which
	 * Android 8 and later need to show it.
	 */
	private Notification withChannel(Notification notification, int entryType)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return notification;
		NotificationHelper.createChannels(this);
		NotificationHelper.NOTIFICATION_TYPE type = entryType == 3 ? NotificationHelper.NOTIFICATION_TYPE.DM
				: entryType == 2 ? NotificationHelper.NOTIFICATION_TYPE.MENTION : NotificationHelper.NOTIFICATION_TYPE.TWEET;
		// recoverBuilder rebuilds a builder from the finished notification so only the channel id
		// changes. The enum constant's name is the channel id, so createChannels above has to
		// create channels under those names.
		return Notification.Builder.recoverBuilder(this, notification).setChannelId(type.name()).build();
	}

	/**
	 * Posts one summary notification per kind, using resourceId as the notification id, so a new
	 * summary of the same kind replaces the old one. The counts in the layout come from
	 * preferences, not from the lists, while count sets the number on the notification. Only when
	 * alert is true are vibration, lights and the insistent flag added.
	 */
	public void showNotification(int resourceId, String directTitle, String message, int entryType, int count, boolean alert)
	{
		int icon = R.drawable.ic_stat_notify;
		
		long when = System.currentTimeMillis(); // notification time
		Notification notification = new Notification(icon , message, when);

		
		notification.number = count;
		
		if (alert)
		{
			AccountManager accountManager = AccountManager.getInstance();
			// The vibrate pattern alternates wait and vibrate times in ms: wait 100, vibrate 150,
			// wait 100, vibrate 250.
			if (accountManager.getActiveAccount().getNotificationSoundName().equals("vibrate"))
				notification.vibrate = new long[] {100, 150, 100, 250};
		
			// Only the new-tweets summary can be made ongoing and not clearable, and only when the
			// insistent preference is on.
			if (preferences.isInsistentNotification() && resourceId == R.string.info_new_tweets)
			{
				notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			}
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// The LED blinks 50 ms on and 2750 ms off, a short flash about every 2.8 seconds.
			notification.ledARGB  = 0xFF00FFFF;
			notification.ledOnMS = 50;
			notification.ledOffMS = 2750;
			

		}
		
		// Formats on a 12-hour clock with an AM/PM marker, for example 03:07 PM.
		Format format = new SimpleDateFormat("hh:mm a");
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifications);
		contentView.setTextViewText(R.id.date, format.format(System.currentTimeMillis()));
		contentView.setTextViewText(R.id.sender, "Bridavik");
		contentView.setTextViewText(R.id.mentions_count, String.valueOf(BridavikPreferences.getNewMentionsCount(this)));
		contentView.setTextViewText(R.id.directmessage_count, String.valueOf(BridavikPreferences.getDirectCount(this)));
		contentView.setTextViewText(R.id.tweet_count, String.valueOf(BridavikPreferences.getNewTweetsCount(this)));

		if (preferences.useWhiteNotificationText())
		{
			contentView.setTextColor(R.id.date, Color.WHITE);
			contentView.setTextColor(R.id.sender, Color.WHITE);
			contentView.setTextColor(R.id.mentions_count, Color.WHITE);
			contentView.setTextColor(R.id.directmessage_count, Color.WHITE);
			contentView.setTextColor(R.id.tweet_count, Color.WHITE);
			contentView.setTextColor(R.id.text, Color.WHITE);
		}
		
		// The message is HTML-unescaped first, then cut to 100 characters when the short-text
		// preference is on.
		if (preferences.shortenNotificationText() == true)
			contentView.setTextViewText(R.id.text, HtmlUtil.truncate(HtmlUtil.unescapeHtml(message, 0), 100));
		else
			contentView.setTextViewText(R.id.text, HtmlUtil.unescapeHtml(message, 0));

	    contentView.setImageViewResource(R.id.icon, icon);

	    notification.contentView = contentView;

	    // Uses index 0 in summary mode: for tweets, tapping opens the timeline for the first
	    // tweet's account, with no tweet id.
	    PendingIntent contentIntent = createContentIntent(entryType, 0, false);
    	
		notification.contentIntent = contentIntent;

	    
		notificationManager.notify(resourceId, withChannel(notification, entryType));
	   
	}

	/**
	 * Posts one notification per item, using the item id cast to int as the notification id so
	 * each item gets its own entry. mNewItemCount is the item's index in the list of its kind and
	 * is passed on to createContentIntent; createdAt is formatted as the time shown. Unlike the
	 * summary, it always sets the lights, and it vibrates whenever the sound name is vibrate.
	 */
	private void showSingleNotification(long id, int mNewItemCount, long createdAt, String directTitle, String message, int entryType)
	{
		Format format = new SimpleDateFormat("hh:mm a");
	
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		final Notification notification = new Notification();
 	    notification.contentIntent =  createContentIntent(entryType, mNewItemCount, true);
 	    
 	   notification.flags = Notification.FLAG_AUTO_CANCEL;
 	   // Auto-cancel removes the notification when it is tapped.
 	   notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		
 	   notification.ledARGB  = 0xFF00FFFF;
 	   notification.ledOnMS = 50;
 	   notification.ledOffMS = 2750;
 	   
 	   if (AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("vibrate"))
 	   	notification.vibrate = new long[] {100, 150, 100, 250};
		
		// Records that a notification has been shown, so notifyUser's quiet marker is cleared.
		quietMode = false;
		
		int icon = R.drawable.ic_stat_notify;
	    notification.icon = icon;

	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifications);
	    contentView.setTextViewText(R.id.date, format.format(createdAt));
	    contentView.setTextViewText(R.id.sender, directTitle);
	    contentView.setTextViewText(R.id.mentions_count, String.valueOf(BridavikPreferences.getNewMentionsCount(this)));
	    contentView.setTextViewText(R.id.directmessage_count, String.valueOf(BridavikPreferences.getDirectCount(this)));
	    contentView.setTextViewText(R.id.tweet_count, String.valueOf(BridavikPreferences.getNewTweetsCount(this)));

		if (preferences.useWhiteNotificationText())
		{
		    contentView.setTextColor(R.id.date, Color.WHITE);
		    contentView.setTextColor(R.id.sender, Color.WHITE);
		    contentView.setTextColor(R.id.mentions_count, Color.WHITE);
		    contentView.setTextColor(R.id.directmessage_count, Color.WHITE);
		    contentView.setTextColor(R.id.tweet_count, Color.WHITE);
		    contentView.setTextColor(R.id.text, Color.WHITE);
		}
		
		
		if (preferences.shortenNotificationText() == true)
	  	    contentView.setTextViewText(R.id.text, HtmlUtil.truncate(HtmlUtil.unescapeHtml(message, 0), 100));
		else
		    contentView.setTextViewText(R.id.text , HtmlUtil.unescapeHtml(message, 0));
	    
	    contentView.setImageViewResource(R.id.icon, icon);

	    notification.contentView = contentView;

	    notificationManager.notify((int) id, withChannel(notification, entryType));
	}
	
	/**
	 * Builds the activity intent opened when a notification is tapped. entryType picks the tab,
	 * and mNewItemCount indexes the list of that kind, so it has to be a valid index or get
	 * throws. All intents use request code 0. The unique foobar data Uri makes each timeline and
	 * direct-message intent distinct, because extras do not count when Android matches pending
	 * intents; that way each keeps its own extras.
	 */
	PendingIntent createContentIntent(int entryType, int mNewItemCount, boolean createIntentForSingleItem)
	{
		PendingIntent contentIntent;
		
		switch (entryType)
		{
			// timeline entries and every type other than mentions and direct messages
			default:

				Tweet tweet = (Tweet) tweets.get(mNewItemCount);
				int acc_id = tweet.account;
				
			    // Only the single-item intent carries the tweet id.
			    if (createIntentForSingleItem)
				    contentIntent =  PendingIntent.getActivity(this, 0, new Intent(this, BridavikMain.class).putExtra("TabName", "TAB_TIMELINE").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("twidroid.timestamp", System.currentTimeMillis()).putExtra("twidroid.account_user_id", acc_id).putExtra("tweet_id", tweet.messageId).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
			    else
			 	    contentIntent =  PendingIntent.getActivity(this, 0, new Intent(this, BridavikMain.class).putExtra("TabName", "TAB_TIMELINE").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("twidroid.timestamp", System.currentTimeMillis()).putExtra("twidroid.account_user_id", acc_id).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
				break;
			case 2:
			{
				tweet = (Tweet) mentions.get(mNewItemCount);
			    acc_id = tweet.account;

			    // The mentions intent only selects the tab and carries no data Uri, so every
			    // mentions pending intent matches the same one.
			    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BridavikMain.class).putExtra("TabName", "TAB_MENTIONS").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

			 	break;
			}
			case 3:
			{
				DirectMessage directMessage = (DirectMessage) directMessages.get(mNewItemCount);
				long msg_id = directMessage.getMessageId();
				long dm_acc_id = directMessage.id;
				          
			    // Carries the message id, the sender's id and screen name, and the item's id field
			    // as the account user id.
			    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BridavikMain.class).putExtra("TabName", "TAB_DIRECT_MESSAGES").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("twidroid.message_id", msg_id).putExtra("twidroid.account_user_id", dm_acc_id).putExtra("twidroid.sender_id", directMessage.userId).putExtra("twidroid.sender_name", directMessage.userScreenName).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);	
				break;
			}
		}
		
		
		return contentIntent;
		
	}
	/**
	 * Sends the plain twidroid.broadcast action with no extras; failures are printed and ignored.
	 */
	public void sendUpdateBroadcast()
	{
		try
		{
			this.sendBroadcast(new Intent("twidroid.broadcast"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Shows at most one summary per kind, in the order direct messages, mentions, tweets, each
	 * using the text of the first item in its list. Only the first kind shown alerts: when there
	 * are new direct messages and new tweets, the message summary vibrates and lights while the
	 * tweet summary is posted silently.
	 */
	public void notifyNewItems()
	{
		boolean isLedOn = false;
		
		if (directMessages.size() > 0)
		{
			DirectMessage dm = (DirectMessage) directMessages.get(0);
			
			showNotification(R.string.info_new_directs, "", dm.getSpansText(), 3, BridavikPreferences.getDirectCount(this), true);		
			isLedOn = true;
		}
		
		if (mentions.size() > 0)
		{
			Tweet mention = (Tweet) mentions.get(0);
			showNotification(R.string.info_new_mentions, "", mention.getSpansText(), 2, BridavikPreferences.getNewMentionsCount(this), !isLedOn);
			isLedOn = true;
		}
		
		if (tweets.size() > 0)
		{	
			
			Tweet tweet = (Tweet)tweets.get(0);
		
			showNotification(R.string.info_new_tweets, "", tweet.getSpansText(), 1, BridavikPreferences.getNewTweetsCount(this), !isLedOn);
		
		}		
		
		return;
		
	}
	/**
	 * Shows either summaries or single notifications, depending on the preference, then plays the
	 * account's sound.
	 */
	public void notifyUser()
	{
		int size;
		
		quietMode = true;
		
		if (preferences.useSummaryNotification() == true)
		{
			notifyNewItems();
			quietMode = false;			
		}
		else
		{
			size = this.tweets.size();
			{
				// The loop index is passed as mNewItemCount so createContentIntent finds the same
				// item; sortOrder is passed as the time shown.
				for (int a = 0; a < size; a++)
				{
					Tweet tweet = (Tweet)tweets.get(a);
					showSingleNotification(tweet.getMessageId(), a, tweet.sortOrder, tweet.userScreenName, tweet.getSpansText(), 1);
				}
			}
			
			size = this.mentions.size();
			{
				for (int a = 0; a < size; a++)
				{
					Tweet mention = (Tweet)mentions.get(a);

					showSingleNotification(mention.getMessageId(), a, mention.sortOrder, mention.userScreenName, mention.getSpansText(), 2);
				}
			}		

			size = this.directMessages.size();
			for (int a = 0; a < size; a++)
			{
				DirectMessage directMessage = (DirectMessage)directMessages.get(a);

				showSingleNotification(directMessage.getMessageId(), a, directMessage.getSortOrder(), directMessage.userScreenName, directMessage.getSpansText(), 3);			
			}
		}
			
		
		
		AccountManager accountManager = AccountManager.getInstance();
		accountManager.reloadAccounts();
		
		if (!(AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("none") || AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("vibrate")))
		{
	    MediaPlayer mPlayer = null;
	    // Only IOException is caught here. Any other error goes up to the worker's catch, after
	    // the finally below has released the player.
	    try
	    {
	    	Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/" + accountManager.getActiveAccount().getNotificationSoundName());
	    	mPlayer = new MediaPlayer();
	    	
		   	
	    	// The ringtone serves only as a check that the Uri resolves; the MediaPlayer does the
	    	// actual playback.
	    	Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
		    if (ringtone == null)
	    	{
				Log.i(TAG, "Can play ringtone. Ringtone Manager returned NULL");
	    	}
		    else
		    {
		    	TelephonyManager phoneService = (TelephonyManager) (this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
		    	// Plays only when there is no telephony service or the phone is idle, so the sound
		    	// never plays during a call or while ringing.
		    	if ((notification != null) && ((phoneService == null) || (phoneService.getCallState() == TelephonyManager.CALL_STATE_IDLE)))
		    	{			    

					mPlayer.setDataSource(this, notification);
					mPlayer.setLooping(false);
					mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mPlayer.prepare();
					mPlayer.start();
					
					// Polls every 2 seconds until playback ends, so a 5-second sound holds this
					// thread for about 6 seconds.
					do
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					} while (mPlayer.isPlaying());						
				}			
		    }
		} 
		catch (IOException e)
		{
			Log.w(TAG, "Unable to play ringtone", e);
		}
		finally
		{
			// The player is released on every path, including when the Uri could not be played.
			if (mPlayer != null)
				mPlayer.release();
		}
		}
	}
	
   /**
    * Starts a SyncTask for the active account with the sync settings. It is signed by the
    * alternate or the default OAuth signer, depending on AppConfig.useAlternateSigner, and
    * fetchTweets calls it after a failed attempt.
    */
   private void syncAccount(DataStore dataStore)
   {
		OAuthSigner signer;
		  if(AppConfig.useAlternateSigner == true) 
			  signer = new AlternateOAuthSigner();
		  else
			  signer = new DefaultOAuthSigner();
		  
		   SyncTask sync = new SyncTask(AccountManager.getInstance().getActiveAccount(), preferences.getSyncSettings(), signer);
		  sync.execute();
   }
   
	/**
	 * The ids are in list order, taken from each tweet's messageId.
	 */
	public void broadcastTweetIds(String tabName, List tweetList)
	{
		int size = tweetList.size();
		long[] ids = new long[size];
		Tweet tweet;
		
		for(int a = 0; a < tweetList.size(); a++)
		{
			tweet = (Tweet) tweetList.get(a);
			ids[a] = tweet.messageId;
		}
		
		
		// Sends an explicit broadcast aimed at BridavikMain with the ids array and the tab name;
		// an empty list sends an empty array.
		Intent mIntent = new Intent(this, BridavikMain.class);
        mIntent.putExtra("ids", ids);
        mIntent.putExtra("TabName", tabName);
        this.sendBroadcast(mIntent);
	}
	/**
	 * Works like broadcastTweetIds, but for direct messages and always for the direct-messages
	 * tab.
	 */
	public void broadcastDirectMessageIds(List tweetList)
	{
		int size = tweetList.size();
		long[] ids = new long[size];
		DirectMessage tweet;
		
		for(int a = 0; a < tweetList.size(); a++)
		{
			tweet = (DirectMessage) tweetList.get(a);
			ids[a] = tweet.getMessageId();
		}
		
		Intent mIntent = new Intent(this, BridavikMain.class);
        mIntent.putExtra("ids", ids);
        mIntent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
        this.sendBroadcast(mIntent);
	}
	
	/**
	 * Sends the version report only when preferences say it is due, using this package's version
	 * name. It is marked sent only when sending returns normally. Any Exception or VerifyError is
	 * dropped, so a failed report is tried again on a later refresh while it is still due.
	 */
	final void sendVersionReport(DataStore dataStore)
	{
		
		if(preferences.isVersionReportDue())
		{
			try
			{
				 MessageSender.sendVersionReport(this.getBaseContext(), dataStore, preferences, String.valueOf(getPackageManager().getPackageInfo("com.jalrino", PackageManager.GET_META_DATA).versionName));
				 preferences.setVersionReportSent();
			}
			catch (Exception | VerifyError engineCheckerFailed){}
				
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	

	/**
	 * Gives a bound client the service itself.
	 */
	static class ServiceBinder extends Binder
	{
		private final BackgroundService service;

		ServiceBinder(BackgroundService service)
		{
			this.service = service;
		}

		public BackgroundService getService()
		{
			return service;
		}
	}

	/**
	 * One background refresh of the active account: fetches the kinds of items the account checks
	 * for (direct messages, mentions, tweets), cleans up the store, tells the widgets the new
	 * counts, then notifies of what is new unless notifications are off or the account's quiet
	 * hours hold it back. Ends the service.
	 */
	public static class BackgroundWorker implements Runnable
	{
		private final BackgroundService service;

		BackgroundWorker(BackgroundService service)
		{
			this.service = service;
		}

		@Override
		public void run()
		{
			final BackgroundService s = service;
			try
			{
				// Set before anything else, since the fetch helpers, the cleanup and notifyUser
				// all read the preferences field.
				s.preferences = BridavikApplication.getInstance().getAppSettings();
				AccountManager accounts = AccountManager.getInstance();
				TwitterAccount active = accounts.getActiveAccount();
				// Returning here still runs the finally block, which releases the locks and stops
				// the service.
				if (active == null || !active.hasCredentials())
				{
					UCLogger.d(TAG, "no signed-in account, nothing to refresh");
					return;
				}

				// Each signed-in account is refreshed in turn as the active one; what is new for
				// the accounts outside their quiet hours is notified together.
				List tweets = new ArrayList(), mentions = new ArrayList(), messages = new ArrayList();
				for (TwitterAccount account : new ArrayList<TwitterAccount>(accounts.getAccounts()))
				{
					// Skips accounts without credentials and accounts that cannot be made active;
					// the fetch helpers below work on whichever account is active.
					if (!account.hasCredentials() || !accounts.setAccountByUserId(account.getUserId()))
						continue;
					// Fresh lists for each account, so a kind the account does not check stays
					// empty instead of holding the previous account's items.
					s.tweets = new ArrayList();
					s.mentions = new ArrayList();
					s.directMessages = new ArrayList();
					if (account.checkDm())
						s.fetchDirectMessages(s.dataStore);
					if (account.checkMentions())
						s.fetchMentions(s.dataStore);
					if (account.checkTweets())
						s.fetchTweets(s.dataStore);
					// Items of an account in its quiet hours are still fetched but are left out of
					// the notification lists.
					if (!isQuietTime(account))
					{
						tweets.addAll(s.tweets);
						mentions.addAll(s.mentions);
						messages.addAll(s.directMessages);
					}
				}
				// Makes the account that was active before the loop active again.
				accounts.setAccountByUserId(active.getUserId());
				// From here on, the merged lists are what notifyUser and createContentIntent
				// index.
				s.tweets = tweets;
				s.mentions = mentions;
				s.directMessages = messages;

				s.cleanupDatabase(s.dataStore);
				s.sendVersionReport(s.dataStore);

				s.sendUpdateBroadcast();
				sendCounters(s);

				// Last, as notifyUser waits while the sound plays.
				if (BridavikPreferences.isNotificationModeEnabled(s.preferences.getNotificationMode())
						&& s.tweets.size() + s.mentions.size() + s.directMessages.size() > 0)
				{
					s.notifyUser();
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "background refresh failed", e);
			}
			finally
			{
				// Runs on every path, including the early return.
				s.releaseWakeLocks();
				s.initialFetch = false;
				s.mentionsFlag = false;
				// The service stops after a single run; the next refresh needs a new start.
				s.stopSelf();
			}
		}

		/**
		 * True during the account's quiet hours: from quietFrom up to (not including) quietTo, the
		 * rule the notification sound follows too.
		 */
		public static boolean isQuietTime(TwitterAccount account)
		{
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// When from is after to, the range wraps past midnight: with from 22 and to 7, hours
			// 23 and 5 are quiet and hour 12 is not. When from equals to, no hour is quiet, since
			// no hour is both at least and below the same value.
			return account.isQuietEnabled() && (account.getQuietFrom() <= account.getQuietTo()
					? hour >= account.getQuietFrom() && hour < account.getQuietTo()
					: hour >= account.getQuietFrom() || hour < account.getQuietTo());
		}

		/** The widgets' counters become the new-item counts of the refresh. */
		private static void sendCounters(BackgroundService s)
		{
			// Limited to this app's package; the counts come from preferences, not from the lists
			// of this refresh.
			Intent counters = new Intent("bridavik.broadcast.update.counters");
			counters.setPackage(s.getPackageName());
			counters.putExtra("EXTRA_COUNTERS", true);
			counters.putExtra("EXTRA_SET_TWEETS", BridavikPreferences.getNewTweetsCount(s));
			counters.putExtra("EXTRA_SET_MENTIONS", BridavikPreferences.getNewMentionsCount(s));
			counters.putExtra("EXTRA_SET_DMS", BridavikPreferences.getDirectCount(s));
			s.sendBroadcast(counters);
		}
	}

}
