package com.jalrino;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.data.account.DataStore;
import com.jalrino.model.twitter.Account;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.net.sync.SyncService;
import com.jalrino.service.FavoriteService;
import com.jalrino.service.RetweetService;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.GcmRegistrationStore;
import com.jalrino.util.NotificationDispatcher;
import com.jalrino.util.NotificationType;
import com.jalrino.util.PushStatusNotifier;
import com.jalrino.util.Strings;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "GCMIntentService";
	public static final String EXTRA_MESSAGETYPE = "EXTRA_MESSAGETYPE";
	
	public static final String NOTIFICATION_ID_EXTRA = "notification_id";
	
	/**
	 * These values match Notification.DEFAULT_SOUND (1), DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS
	 * (4) and are combined with OR.
	 */
	private static final int FLAG_NONE = 0;
	
	private static final int FLAG_ONE = 1; 
	private static final int FLAG_TWO = 2;
	private static final int FLAG_THREE = 3;
	private static final int FLAG_FOUR = 4;
	
	/**
	 * 60 * 1000 = 60,000 ms; saved message ids older than this are dropped on the next cleanup.
	 */
	private static final long CLEANUP_INTERVAL_MS = 60 * 1000;  // Minute
	
	//This information help us to ignore notification, when GCM send two or more notifications with very the same data
	private static ConcurrentHashMap savedMessages = new ConcurrentHashMap();

	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		UCLogger.i(TAG, "Device registered: regId = " + registrationId);
		PushMessage mm = new PushMessage();
		mm.text = Strings.getString(this, R.string.gcm_registered);
		PushStatusNotifier.show(context, mm);
		
		GcmRegistrationStore.saveRegistrationId(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		UCLogger.i(TAG, "Device unregistered");
		
		PushMessage mm = new PushMessage();
		mm.text = Strings.getString(this, R.string.gcm_unregistered);
		PushStatusNotifier.show(context, mm);
		
		// The unregister work runs on its own thread so this callback returns at once.
		new Thread(new UnregisterTask(this, context, registrationId)).start(); 		
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		UCLogger.i(TAG, "Received message");
		
		Bundle bundle = intent.getExtras();
		
		PushMessage mm =  new PushMessage();
		try 
		{			
			// The server's "t" value is 1-based: "1" maps to values()[0]. A missing or non-numeric
			// value throws NumberFormatException, an out-of-range one IndexOutOfBoundsException;
			// both end handling with no notification.
			int num_type = Integer.parseInt( bundle.getString("t") ) - 1;
			mm.type = NotificationType.values()[ num_type ];

			// From here on REPLY never occurs; it is shown as MENTION.
			if (mm.type == NotificationType.REPLY)
			{
				//we have no notification poppup for REPLY, but for MENTION
				mm.type = NotificationType.MENTION;
			}
			
			mm.text = bundle.getString("full_msg");
			// "r" is required for every type; it selects the receiving account.
			mm.recipientId = Long.parseLong( bundle.getString("r") );
			
			if (mm.type == NotificationType.DM)
			{
				mm.senderId = Long.parseLong(bundle.getString( "s" ));
				mm.messageId = Long.parseLong( bundle.getString("g") );

				//User information for DM is taken from "full_msg"
				Matcher mat = DataStore.SCREEN_NAME_PATTERN.matcher( mm.text );
				if (mat.find())
				{
					String sender_name = mat.group().trim();  // group() is the @screen_name of the sender
					if (sender_name.startsWith("@"))
					{
						sender_name = sender_name.substring(1);
						mm.screenName = sender_name;
					}
				}

			}
			
			if (mm.type == NotificationType.MENTION || mm.type == NotificationType.REPLY || mm.type == NotificationType.FAVORITE
					|| mm.type == NotificationType.RETWEET )
			{
				mm.messageId = Long.parseLong( bundle.getString("g") );
			}
			
			if (mm.type == NotificationType.FOLLOW)
			{
				// For FOLLOW "from" holds the follower id and "s" the screen name (for DM "s" is
				// the sender id). messageId is set to the follower id so the duplicate check keys
				// on it.
				mm.senderId = Long.parseLong( bundle.getString("from") );
				mm.messageId = Long.parseLong( bundle.getString("from") );
				mm.screenName =  bundle.getString("s");
				
				SyncService.requestSync(BridavikApplication.getInstance());
			}
			
			UCLogger.d( TAG, "parsing result: " + mm );
			
		} catch (NumberFormatException ex)
		{
			UCLogger.e( TAG, "error parsing notification", ex );
			return;
		} catch (IndexOutOfBoundsException ex)
		{
			UCLogger.e( TAG, "error parsing notification type", ex );
			return;
		} catch (Exception ex)
		{
			UCLogger.e( TAG, "unknown error parsing body", ex );
			return;
		}

		AccountManager accountManager = AccountManager.getInstance();
		// Pushes for accounts that are no longer present are dropped before any notification or
		// counter work.
		if (!accountManager.hasAccount(mm.recipientId))
		{
			Log.i( TAG, "Discarded push notification, because account is not provisioned any more" );
			return;
		}

		if (mm.type == NotificationType.DM)
		{
			//TODO: the message could be looked up in a local store here
			//instead of asking the server later
			mm.networkUpdateCanBeSkipped = DataStore.getInstance().canSkipNetworkUpdate(mm);
		}

		Account accountForNotification = accountManager.getAccount(mm.recipientId);
		// A push for an account not marked activated means the server still sends them, so both
		// flags are switched on and saved; the check below then passes for this account.
		if (!accountForNotification.isPushActivated())
		{
			//if we recieve push for account not having push already switched on -> we got push even is "not turned on on server"
			//so we can display error message to user asking to re-activate in app
			
			accountForNotification.setPushActivated(true);
			accountForNotification.setPushEnabled(true);
			accountManager.updateAccount(accountForNotification);
		}
				
		if (accountForNotification.isPushEnabled()) 
		{
			showNotification(context, mm, ((BridavikApplication)getApplication()).getAppSettings());
		}
		else 
		{
			UCLogger.i(TAG, "Not showing notification, because push notifications is disabled for account:" + accountForNotification.toString());
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		UCLogger.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String a_errorId) {
		UCLogger.i(TAG, "Received error: " + a_errorId);
		
		// Every error is reported first, including those that get no user notification below.
		sendErrorToServer(a_errorId, getString(R.string.gcm_error, a_errorId).toString(), "onError");

		UCLogger.w(TAG, "error with C2DM receiver: " + a_errorId);
		// show notification to the user
		if ("ACCOUNT_MISSING".equals(a_errorId)) 
		{
			 showErrorNotification(context, R.string.dialog_no_google_account );
		} 
		else if ("AUTHENTICATION_FAILED".equals(a_errorId)) 
		{
			showErrorNotification(context, R.string.dialog_bad_google_password);
		} 
		else if ("TOO_MANY_REGISTRATIONS".equals(a_errorId)) 
		{
			//ignored
		}
		else if("INVALID_SENDER".equals(a_errorId))
		{
			UCLogger.w(TAG, "Push notifiaction error: INVALID_SENDER");
		}
		else if ("PHONE_REGISTRATION_ERROR".equals(a_errorId))
		{
			showErrorNotification(context, R.string.dialog_push_notification_not_supported );
		}
	}
	
	//TODO: refactoring!! move this task to other place for any type of errors 
	public static void sendErrorToServer (final String error, final String errorMessage, final String state) 
	{
		// A new thread per report; the call returns without waiting for it.
		new Thread( new ErrorReportTask(error, errorMessage, state) ).start();
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String a_errorId)
	{
		UCLogger.i(TAG, "Received recoverable error: " + a_errorId);
		sendErrorToServer(a_errorId, getString(R.string.gcm_recoverable_error, a_errorId).toString(), "onRecoverableError");
		return super.onRecoverableError(context, a_errorId);
	}
	
	/**
	 * Counters are broadcast only when the account is unknown, there is no current account, or the
	 * push is for the current account. MENTION and REPLY bump mentions, DM bumps DMs; other types
	 * send nothing.
	 */
	private static void updateCounters (Account pesistedAccount, NotificationType type, Context context)
	{
		Account currentAccount = AccountManager.getInstance().getCurrentAccount();
		if (pesistedAccount == null || 
				currentAccount == null || (pesistedAccount.getId() == currentAccount.getId()))
		{
			if (type == NotificationType.MENTION || type == NotificationType.REPLY)
			{
				Intent counterUpdateIntent = new Intent();
				counterUpdateIntent.setAction("bridavik.broadcast.update.counters");
				counterUpdateIntent.putExtra("EXTRA_COUNTERS", true);
				counterUpdateIntent.putExtra("EXTRA_INCREMENT_MENTIONS", true);
				context.sendBroadcast(counterUpdateIntent);
			}

			if (type == NotificationType.DM)
			{
				Intent counterUpdateIntent = new Intent();
				counterUpdateIntent.setAction("bridavik.broadcast.update.counters");
				counterUpdateIntent.putExtra("EXTRA_COUNTERS", true);
				counterUpdateIntent.putExtra("EXTRA_INCREMENT_DMS", true);
				context.sendBroadcast(counterUpdateIntent);
			}
		}
	}
	
	private static void showNotification (Context context,PushMessage mm, BridavikPreferences appSettings)
	{
		//ignoring fast coming identical notifications
	 	long messageId = mm.messageId;
	 	// Ids already in the map are skipped. Cleanup only runs after a new id is stored, so an id
	 	// shown over a minute ago still blocks until some later notification triggers it.
	 	if ( savedMessages.containsKey(messageId) )
	 	{
	 		UCLogger.d(TAG, "This message is already shown");
	 		return;
	 	}
	 	
	 	savedMessages.put( messageId, SystemClock.elapsedRealtime() ); 
	 	//cleanup previous stored information
	 	
	 	cleanupSavedMessages();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		String title = Strings.getString(context, R.string.app_name);
		
		PendingIntent replyIntent = null;
		PendingIntent retweetIntent = null;
		PendingIntent favoriteIntent = null;
			
		Intent intent = new Intent( context, BridavikMain.class );
		
		PendingIntent contentIntent = null;
		
		switch (mm.type) 
		{
			case MENTION:
			case REPLY:
				{
					intent.putExtra( "TabName", "TAB_MENTIONS" );
					// The unique data URI makes each PendingIntent distinct; with request code 0
					// and no flags, an equal intent would otherwise return the existing
					// PendingIntent with its old extras.
					contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, SingleTweetActivity.class)
								.putExtra("EXTRA_STATUS_ID", mm.messageId)
								.putExtra("bridavik.sender_id", mm.senderId)
								.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientId )
								.putExtra( "TabName", "TAB_MENTIONS" )
								.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);

					String checkableMessage = Tweet.extractHashtags(mm.text);
					String message = "";
					// Reply text is prefilled with the tweet's hashtags, or empty when there are
					// none.
					if (checkableMessage != null)
					{
						message =  checkableMessage;
					}
					
					// These action intents carry no unique data and use FLAG_UPDATE_CURRENT, so
					// the newest notification's extras replace those of earlier ones.
					replyIntent =  PendingIntent.getActivity(context, 0, new Intent (context, SendTweet.class)
									.putExtra("EXTRA_REPLY_STATUS_ID", mm.messageId)
									.putExtra(android.content.Intent.EXTRA_TEXT, message)
									.putExtra("EXTRA_USER_ID", mm.recipientId)
									.putExtra(NOTIFICATION_ID_EXTRA, 1)
									.putExtra( "TabName", "TAB_MENTIONS" )
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

					retweetIntent = PendingIntent.getService(context, 0, 
							new Intent( context, RetweetService.class )
													.putExtra( "tweet_id", mm.messageId )
													.putExtra( "EXTRA_SUER_ID", mm.recipientId )
													.putExtra( NOTIFICATION_ID_EXTRA, 1 )
													.putExtra( "TabName", "TAB_MENTIONS" ), PendingIntent.FLAG_UPDATE_CURRENT);

					favoriteIntent = PendingIntent.getService(context, 0, new Intent (context, FavoriteService.class)
													.putExtra( "tweet_id", mm.messageId )
													.putExtra( "EXTRA_USER_ID", mm.recipientId )
													.putExtra( NOTIFICATION_ID_EXTRA, 1 ), PendingIntent.FLAG_UPDATE_CURRENT);
					
					Account accountForNotification = AccountManager.getInstance().getAccount(mm.recipientId);
					// Passed as MENTION so the mentions counter is updated.
					updateCounters(accountForNotification, NotificationType.MENTION, context);					
				}					
				break;
			case DM:
				{
					intent.putExtra( "TabName", "TAB_DIRECT_MESSAGES" );
					contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, SingleDirectMessageActivity.class)
									.putExtra( "EXTRA_MESSAGE_ID", mm.messageId)
									.putExtra( "bridavik.sender_id", mm.senderId)
									.putExtra( "EXTRA_ACTION_SCREENNAME", mm.screenName )
									.putExtra( "EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", mm.networkUpdateCanBeSkipped)
									.putExtra( "EXTRA_USER_ID", mm.senderId )
									.putExtra( "EXTRA_ACTION_RECIPIENT_ID", mm.recipientId )
									.putExtra( NOTIFICATION_ID_EXTRA, 1 )
									.putExtra( "TabName", "TAB_DIRECT_MESSAGES" )
									.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
					
					context.sendBroadcast( new Intent("NEW_MESSAGE_RECEIVED")
									.putExtra( "EXTRA_MESSAGE_ID", mm.messageId )
									.putExtra( "bridavik.sender_id", mm.senderId )
									.putExtra( "EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", mm.networkUpdateCanBeSkipped )
									.putExtra( "EXTRA_ACTION_SCREENNAME", mm.screenName )
									.putExtra( "EXTRA_ACTION_RECIPIENT_ID", mm.recipientId) );
					
					Account accountForNotification = AccountManager.getInstance().getAccount(mm.recipientId);
					updateCounters(accountForNotification, NotificationType.DM, context);
				}
				break;
			case FAVORITE :
				intent.putExtra ( "TabName", "TAB_FAVORITES" );
				
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, SingleTweetActivity.class)
										.putExtra( "EXTRA_STATUS_ID", mm.messageId )
										.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientId )
										.putExtra( "bridavik.sender_id", mm.senderId )
										.putExtra( "TabName", "TAB_FAVORITES" )
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
				break;
			case FOLLOW:
				// The "user_id" extra carries the screen name, not a numeric id.
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, BridavikMain.class )
										.setAction( "profile" )
										.putExtra( "open_from_notification", "profile" )									
										.putExtra( "user_id", mm.screenName)
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
				break;
				
			case RETWEET:
				intent.putExtra ( "TabName", "TAB_RETWEETS" );
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, SingleTweetActivity.class)
										.putExtra( "EXTRA_STATUS_ID", mm.messageId )
										.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientId )
										.putExtra( "bridavik.sender_id", mm.senderId )
										.putExtra( "TabName", "TAB_MENTIONS" )
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
				break;
			default:
				contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		
		//return to Bridavik forcedly
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Check the quiet time
		
		Account accountForNotification = AccountManager.getInstance().getAccount(mm.recipientId); 
		
		Uri sound = null;
		Calendar c = Calendar.getInstance(); 

		if (accountForNotification != null)
		{
			if (!accountForNotification.getNotificationSound().equals( "none" )) {
				// Sound plays only outside quiet time: hour < start or hour >= end. With start 1
				// and end 7, 1:00 to 6:59 is silent.
				if ( !accountForNotification.isQuietTimeEnabled() || ( (c.get(Calendar.HOUR_OF_DAY) < accountForNotification.getQuietTimeStart()) || (c.get(Calendar.HOUR_OF_DAY) >= accountForNotification.getQuietTimeEnd()) )) {
					sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + accountForNotification.getNotificationSound());
				}
			}
			
		}
		else
		{
			// With no matching account, the current account's sound is used and quiet time is not
			// checked.
			if (!AccountManager.getInstance().getCurrentAccount().getNotificationSound().equals( "none" ))  {
				sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + AccountManager.getInstance().getCurrentAccount().getNotificationSound());
			}
		}
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context );
		notificationBuilder.setContentIntent(contentIntent)
				  			.setSmallIcon(R.drawable.ic_stat_notify)
				  			.setContentTitle(title)
				  			.setTicker(mm.text)
				  			.setPriority(Notification.PRIORITY_HIGH)
				  			.setContentText( mm.text )
				  			.setStyle(new NotificationCompat.BigTextStyle().bigText(mm.text));			

		notificationBuilder.setAutoCancel( true );
		
		int defaultNotificationFlags = FLAG_NONE;
		if (sound != null) {
    		notificationBuilder.setSound(sound);
					
			if (!accountForNotification.getNotificationSound().equals( "none" ) && sound != null)
			{        		        		
				// The value "vibrate" adds the vibrate default; other names keep the resource
				// sound.
				if(accountForNotification.getNotificationSound().equals("vibrate")) {
					defaultNotificationFlags |= FLAG_TWO; //bit flag of "vibrate on notification"
				}
				else  {
					notificationBuilder.setSound( sound );						
				}								
			}
		}
		// The lights default is always added, so setDefaults() below is always called.
		defaultNotificationFlags |= FLAG_FOUR; //bit flag of "flash light on notification"
		
		if (defaultNotificationFlags != FLAG_NONE)
		{
			notificationBuilder.setDefaults(defaultNotificationFlags);
		}

		
		if (mm.type == NotificationType.MENTION || mm.type == NotificationType.REPLY)
		{
			notificationBuilder.addAction(R.drawable.ic_reply_dark, Strings.getString(context, R.string.menu_reply), replyIntent != null ? replyIntent : contentIntent);
			notificationBuilder.addAction(R.drawable.ic_retweet_dark, Strings.getString(context, R.string.menu_retweet), retweetIntent != null ? retweetIntent : contentIntent);
			notificationBuilder.addAction(R.drawable.ic_favorites_dark, Strings.getString(context, R.string.menu_favorite), favoriteIntent != null ? favoriteIntent : contentIntent);
		}
		
		if (mm.type == NotificationType.DM)
		{
			// DMs build no replyIntent, so this action falls back to opening the message.
			notificationBuilder.addAction(R.drawable.ic_reply_dark, Strings.getString(context, R.string.menu_reply), replyIntent != null ? replyIntent : contentIntent);
		}

		Notification notification = null;
		notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if (!accountForNotification.getNotificationSound().equals( "none" ) && sound != null)
		{        		        		
			if(accountForNotification.getNotificationSound().equals("vibrate")) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			else  {
				notification.sound = sound;
			}								
		}
		
		NotificationDispatcher.dispatch(mm, notification, context);
	}
	
	private void showErrorNotification (Context context, int p_textId)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence text = getText(p_textId);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setContentText(text);
		nb.setSmallIcon(R.drawable.ic_stat_notify);
		nb.setContentTitle(getString(R.string.app_name));
		Notification d = nb.build();
		
		d.flags = Notification.FLAG_AUTO_CANCEL;
	
	    d.defaults = Notification.DEFAULT_ALL;
	    
		// The PendingIntent to launch our activity if the user selects this notification
		
		d.contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, BridavikMain.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// Send the notification.
		nm.notify(R.string.app_name, d);
	}
	
	/**
	 * Removes saved message ids that are older than CLEANUP_INTERVAL_MS,
	 * so the map of shown messages does not grow over time.
	 */
	private static void cleanupSavedMessages()
	{
		
		UCLogger.d(TAG, "Cleanup in savedMessages");
		
        ArrayList<Long> cleanup = new ArrayList<Long>();

        long currentTime = SystemClock.elapsedRealtime();
        // Removals are collected first and applied after the loop.
        for(Map.Entry<Long, Long> entry : (Set<Map.Entry<Long, Long>>) savedMessages.entrySet()) 
        {
            long timestamp = entry.getValue().longValue();

            if (currentTime - timestamp > CLEANUP_INTERVAL_MS) 
            {
                cleanup.add(entry.getKey());    // Can't modify collection while iterating, so add to a second list
            }
        }

        for(Long k : cleanup) 
        {
        	savedMessages.remove(k);
        }
        
        if (cleanup.size() > 0)
        {
        	UCLogger.d(TAG, "removed "+cleanup.size()+" messages");
        }
	}
}
