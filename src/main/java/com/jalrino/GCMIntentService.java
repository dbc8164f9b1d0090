/*
 * Receives push messages from Google Cloud Messaging and turns them into system notifications.
 * onMessage parses the bundle into a CommunicationNotification and drops it when the recipient
 * account is no longer known. It marks the account as push-activated if needed and passes the
 * message to showNotification when the account allows push notifications. showNotification skips a
 * message id already seen within the last minute, using the static savedMessages map shared by all
 * calls, then builds tap and action intents per type, picks a sound, broadcasts counter updates
 * and posts. Registration changes and errors are shown as status notifications, and unregistering
 * and error reports run on their own threads.
 */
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

import com.bridavik.SingleDirectMessageActivity;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.data.account.DataStore;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.net.tasks.SyncFriendsTask;
import com.jalrino.service.BackgroundService;
import com.jalrino.service.FavoriteService;
import com.jalrino.service.RetweetService;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.bridavik.model.CommunicationNotification;
import com.jalrino.util.GcmRegistrationStore;
import com.jalrino.util.PushStatusNotifier;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.bridavik.helper.BridavikSyncAPI;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "GCMIntentService";
	public static final String EXTRA_MESSAGETYPE = "EXTRA_MESSAGETYPE";
	
	/**
	 * Extra key for a notification id; the action intents and the DM tap intent set it to 1.
	 */
	public static final String NOTIFICATION_ID_EXTRA = "notification_id";
	
	/**
	 * Bit values for setDefaults. FLAG_TWO serves as the vibrate bit and FLAG_FOUR as the lights
	 * bit, matching Notification.DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4).
	 */
	private static final int FLAG_NONE = 0;
	
	private static final int FLAG_ONE = 1; 
	private static final int FLAG_TWO = 2;
	private static final int FLAG_THREE = 3;
	private static final int FLAG_FOUR = 4;
	
	/**
	 * Age after which a remembered message id is forgotten: 60 000 ms, so the same id arriving
	 * more than a minute later is shown again.
	 */
	private static final long CLEANUP_INTERVAL_MS = 60 * 1000;  // Minute
	
	//This information help us to ignore notification, when GCM send two or more notifications with very the same data
	private static ConcurrentHashMap savedMessages = new ConcurrentHashMap();

	public GCMIntentService()
	{
		// Sender id handed to the base class, which uses it when registering.
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		UCLogger.i(TAG, "Device registered: regId = " + registrationId);
		CommunicationNotification mm = new CommunicationNotification();
		mm.text = CrashAvoidanceHelper.getString(this, R.string.gcm_registered);
		PushStatusNotifier.show(context, mm);
		
		// Persists the new id through GcmRegistrationStore; ManualCheckinToRegistrationServer
		// stores an existing id the same way.
		GcmRegistrationStore.saveRegistrationId(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		UCLogger.i(TAG, "Device unregistered");
		
		CommunicationNotification mm = new CommunicationNotification();
		mm.text = CrashAvoidanceHelper.getString(this, R.string.gcm_unregistered);
		PushStatusNotifier.show(context, mm);
		
		// UnregisterTask updates stored accounts and may call the push server, so it runs on its
		// own thread and this callback returns at once.
		new Thread(new UnregisterTask(this, context, registrationId)).start(); 		
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		UCLogger.i(TAG, "Received message");
		
		Bundle bundle = intent.getExtras();
		
		CommunicationNotification mm =  new CommunicationNotification();
		try 
		{			
			// Type numbers in "t" start at 1, so "1" selects the first NOTIFICATION_TYPE constant
			// (index 0). A missing value makes parseInt throw NumberFormatException, and a number
			// beyond the enum size throws ArrayIndexOutOfBoundsException; both are caught below
			// and the message is dropped.
			int num_type = Integer.parseInt( bundle.getString("t") ) - 1;
			mm.notificationType = NOTIFICATION_TYPE.values()[ num_type ];

			if (mm.notificationType == NOTIFICATION_TYPE.REPLY)
			{
				//we have no notification poppup for REPLY, but for MENTION
				mm.notificationType = NOTIFICATION_TYPE.MENTION;
			}
			
			mm.text = bundle.getString("full_msg");
			// "r" is the receiving account's user id; it decides below whether the message is kept
			// and which account's settings apply.
			mm.recipientUserId = Long.parseLong( bundle.getString("r") );
			
			if (mm.notificationType == NOTIFICATION_TYPE.DM)
			{
				mm.senderId = Long.parseLong(bundle.getString( "s" ));
				mm.messageId = Long.parseLong( bundle.getString("g") );

				//User information for DM is taken from "full_msg"
				Matcher mat = DataStore.SCREEN_NAME_PATTERN.matcher( mm.text );
				// Only the first match counts, and its leading @ is removed, so a match of "@name"
				// gives "name". Without a match, senderUserName keeps the value the new object
				// started with.
				if (mat.find())
				{
					String sender_name = mat.group().trim();  // group() is the @screen_name of the sender
					if (sender_name.startsWith("@"))
					{
						sender_name = sender_name.substring(1);
						mm.senderUserName = sender_name;
					}
				}

			}
			
			if (mm.notificationType == NOTIFICATION_TYPE.MENTION || mm.notificationType == NOTIFICATION_TYPE.REPLY || mm.notificationType == NOTIFICATION_TYPE.FAVORITE
					|| mm.notificationType == NOTIFICATION_TYPE.RETWEET )
			{
				// For these types "g" is the tweet id, later used both as the status to open and
				// as the duplicate key.
				mm.messageId = Long.parseLong( bundle.getString("g") );
			}
			
			if (mm.notificationType == NOTIFICATION_TYPE.FOLLOW)
			{
				// Both ids come from "from", so the duplicate check in showNotification treats
				// repeated follows by the same user within a minute as one.
				mm.senderId = Long.parseLong( bundle.getString("from") );
				mm.messageId = Long.parseLong( bundle.getString("from") );
				mm.senderUserName =  bundle.getString("s");
				
				// A follow also starts SyncFriendsTask with a null UI listener.
				new SyncFriendsTask().execute((UIInteractionListener) null, new TaskParams(BridavikApplication.getInstance(), null, context, true));
			}
			
			UCLogger.d( TAG, "parsing result: " + mm );
			
		} catch (NumberFormatException ex)
		{
			// Any parse failure ends handling here, so nothing is shown for a malformed message.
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
		if (accountManager.getAccountByUserId(mm.recipientUserId) == null)
		{
			Log.i( TAG, "Discarded push notification, because account is not provisioned any more" );
			return;
		}

		// The flag computed here is copied into the DM screen's intent and into the
		// NEW_MESSAGE_RECEIVED broadcast in showNotification.
		if (mm.notificationType == NOTIFICATION_TYPE.DM)
		{
			// a message already in the local store is not asked of the server later
			mm.networkUpdateCanBeSkipped = DataStore.getInstance().canSkipNetworkUpdate(mm);
		}

		TwitterAccount accountForNotification = accountManager.getAccountByUserId(mm.recipientUserId);
		if (!accountForNotification.isPushActivated())
		{
			//if we recieve push for account not having push already switched on -> we got push even is "not turned on on server"
			//so we can display error message to user asking to re-activate in app
			
			accountForNotification.setPushActivated(true);
			accountForNotification.setPushEnabled(true);
			// Persists both flags, so later messages for this account skip this step.
			accountManager.updateAccount(accountForNotification);
		}
				
		// Only accounts that allow push notifications get one; the parsing and the account update
		// above happen either way.
		if (accountForNotification.isPushNotificationsEnabled()) 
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
		// Only logged; the messages the service deleted are not fetched again here.
		UCLogger.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String a_errorId) {
		UCLogger.i(TAG, "Received error: " + a_errorId);
		
		// Every error is reported first, whatever its id; the branches below only decide whether
		// the user also sees a notification.
		sendErrorToServer(a_errorId, getString(R.string.gcm_error, a_errorId).toString(), "onError");

		// Only ACCOUNT_MISSING, AUTHENTICATION_FAILED and PHONE_REGISTRATION_ERROR produce a user
		// notification; other ids are only logged and reported.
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
		// Each report gets a new thread, so callers such as onError return without waiting.
		new Thread( new ErrorReportTask(error, errorMessage, state) ).start();
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String a_errorId)
	{
		UCLogger.i(TAG, "Received recoverable error: " + a_errorId);
		sendErrorToServer(a_errorId, getString(R.string.gcm_recoverable_error, a_errorId).toString(), "onRecoverableError");
		// The base class's result tells the GCM library whether to retry the operation.
		return super.onRecoverableError(context, a_errorId);
	}
	
	private static void updateCounters (TwitterAccount pesistedAccount, NOTIFICATION_TYPE type, Context context)
	{
		TwitterAccount currentAccount = AccountManager.getInstance().getActiveAccount();
		// Counters are only bumped when the notified account is the active one, or when either
		// account is unknown; a message for another signed-in account sends no broadcast.
		if (pesistedAccount == null || 
				currentAccount == null || (pesistedAccount.getAccountId() == currentAccount.getAccountId()))
		{
			if (type == NOTIFICATION_TYPE.MENTION || type == NOTIFICATION_TYPE.REPLY)
			{
				Intent counterUpdateIntent = new Intent();
				// Both kinds use the same action; the extra marks which counter the receiver
				// should increment.
				counterUpdateIntent.setAction("bridavik.broadcast.update.counters");
				counterUpdateIntent.putExtra("EXTRA_COUNTERS", true);
				counterUpdateIntent.putExtra("EXTRA_INCREMENT_MENTIONS", true);
				context.sendBroadcast(counterUpdateIntent);
			}

			if (type == NOTIFICATION_TYPE.DM)
			{
				Intent counterUpdateIntent = new Intent();
				counterUpdateIntent.setAction("bridavik.broadcast.update.counters");
				counterUpdateIntent.putExtra("EXTRA_COUNTERS", true);
				counterUpdateIntent.putExtra("EXTRA_INCREMENT_DMS", true);
				context.sendBroadcast(counterUpdateIntent);
			}
		}
	}
	
	/**
	 * Posts one notification per new message id, with a tap target and buttons that depend on the
	 * type and a sound chosen from the recipient account's settings.
	 */
	private static void showNotification (Context context,CommunicationNotification mm, BridavikPreferences appSettings)
	{
		//ignoring fast coming identical notifications
	 	long messageId = mm.messageId;
	 	// The duplicate key is messageId: a second push with the same id, while that id is still
	 	// in the map, is dropped without a notification.
	 	if ( savedMessages.containsKey(messageId) )
	 	{
	 		UCLogger.d(TAG, "This message is already shown");
	 		return;
	 	}
	 	
	 	// The stored time is elapsedRealtime, which cleanupSavedMessages compares against. It
	 	// counts from boot, including sleep, and is not affected by wall-clock changes.
	 	savedMessages.put( messageId, SystemClock.elapsedRealtime() ); 
	 	//cleanup previous stored information
	 	
	 	cleanupSavedMessages();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		String title = CrashAvoidanceHelper.getString(context, R.string.app_name);
		
		PendingIntent replyIntent = null;
		PendingIntent retweetIntent = null;
		PendingIntent favoriteIntent = null;
			
		// Used as the tap target only in the default case; SINGLE_TOP with CLEAR_TOP reuses an
		// existing main screen and removes the activities above it.
		Intent intent = new Intent( context, BridavikMain.class );
		
		//return to Bridavik forcedly
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = null;
		
		switch (mm.notificationType) 
		{
			case MENTION:
			case REPLY:
				{
					intent.putExtra( "TabName", "TAB_MENTIONS" );
					// The unique data URI makes each PendingIntent distinct; with request code 0
					// and no update flag, an equal intent would otherwise return the existing
					// PendingIntent with its old extras.
					contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, ConversationTweetActivity.class)
								.putExtra("EXTRA_STATUS_ID", mm.messageId)
								.putExtra("bridavik.sender_id", mm.senderId)
								.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientUserId )
								.putExtra( "TabName", "TAB_MENTIONS" )
								.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);

					// Prefills the reply with whatever Tweet.extractHashtags returns for the
					// message text, or an empty text when it returns null.
					String checkableMessage = Tweet.extractHashtags(mm.text);
					String message = "";
					if (checkableMessage != null)
					{
						message =  checkableMessage;
					}
					
					// The action intents carry the same kind of unique data URI, so each
					// notification's actions keep their own tweet under FLAG_UPDATE_CURRENT.
					replyIntent =  PendingIntent.getActivity(context, 0, new Intent (context, SendTweet.class)
									.putExtra("EXTRA_REPLY_STATUS_ID", mm.messageId)
									.putExtra(android.content.Intent.EXTRA_TEXT, message)
									.putExtra("EXTRA_USER_ID", mm.recipientUserId)
									.putExtra(NOTIFICATION_ID_EXTRA, 1)
									.putExtra( "TabName", "TAB_MENTIONS" )
									.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime()))
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					// Retweet and favorite are started as services, so tapping them opens no
					// screen; each gets the tweet id.
					retweetIntent = PendingIntent.getService(context, 0, 
							new Intent( context, RetweetService.class )
													.putExtra( "tweet_id", mm.messageId )
													.putExtra( "EXTRA_SUER_ID", mm.recipientUserId )
													.putExtra( NOTIFICATION_ID_EXTRA, 1 )
													.putExtra( "TabName", "TAB_MENTIONS" )
													.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					favoriteIntent = PendingIntent.getService(context, 0, new Intent (context, FavoriteService.class)
													.putExtra( "tweet_id", mm.messageId )
													.putExtra( "EXTRA_USER_ID", mm.recipientUserId )
													.putExtra( NOTIFICATION_ID_EXTRA, 1 )
													.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
					TwitterAccount accountForNotification = AccountManager.getInstance().getAccountByUserId(mm.recipientUserId);
					// REPLY is passed on as MENTION; both increment the mentions counter.
					updateCounters(accountForNotification, NOTIFICATION_TYPE.MENTION, context);					
				}					
				break;
			case DM:
				{
					intent.putExtra( "TabName", "TAB_DIRECT_MESSAGES" );
					contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, SingleDirectMessageActivity.class)
									.putExtra( "EXTRA_MESSAGE_ID", mm.messageId)
									.putExtra( "bridavik.sender_id", mm.senderId)
									.putExtra( "EXTRA_ACTION_SCREENNAME", mm.senderUserName )
									.putExtra( "EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", mm.networkUpdateCanBeSkipped)
									.putExtra( "EXTRA_USER_ID", mm.senderId )
									.putExtra( "EXTRA_ACTION_RECIPIENT_ID", mm.recipientUserId )
									.putExtra( NOTIFICATION_ID_EXTRA, 1 )
									.putExtra( "TabName", "TAB_DIRECT_MESSAGES" )
									.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
					
					// Broadcasts NEW_MESSAGE_RECEIVED as soon as the push arrives, with the same
					// ids and skip flag as the tap intent.
					context.sendBroadcast( new Intent("NEW_MESSAGE_RECEIVED")
									.putExtra( "EXTRA_MESSAGE_ID", mm.messageId )
									.putExtra( "bridavik.sender_id", mm.senderId )
									.putExtra( "EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", mm.networkUpdateCanBeSkipped )
									.putExtra( "EXTRA_ACTION_SCREENNAME", mm.senderUserName )
									.putExtra( "EXTRA_ACTION_RECIPIENT_ID", mm.recipientUserId) );
					
					TwitterAccount accountForNotification = AccountManager.getInstance().getAccountByUserId(mm.recipientUserId);
					updateCounters(accountForNotification, NOTIFICATION_TYPE.DM, context);
				}
				break;
			case FAVORITE :
				intent.putExtra ( "TabName", "TAB_FAVORITES" );
				
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, ConversationTweetActivity.class)
										.putExtra( "EXTRA_STATUS_ID", mm.messageId )
										.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientUserId )
										.putExtra( "bridavik.sender_id", mm.senderId )
										.putExtra( "TabName", "TAB_FAVORITES" )
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
				break;
			case FOLLOW:
				// Opens the main screen with the "profile" action. The user_id extra carries the
				// sender's screen name, not a numeric id, and follows update no counters.
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, BridavikMain.class )
										.setAction( "profile" )
										.putExtra( "open_from_notification", "profile" )									
										.putExtra( "user_id", mm.senderUserName)
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
				break;
				
			case RETWEET:
				intent.putExtra ( "TabName", "TAB_RETWEETS" );
				contentIntent = PendingIntent.getActivity(context, 0, new Intent (context, ConversationTweetActivity.class)
										.putExtra( "EXTRA_STATUS_ID", mm.messageId )
										.putExtra( "EXTRA_RECIPIENT_USER_ID", mm.recipientUserId )
										.putExtra( "bridavik.sender_id", mm.senderId )
										.putExtra( "TabName", "TAB_RETWEETS" )
										.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
				break;
			default:
				// Types without a case of their own tap through to the main screen intent built
				// above.
				contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		
		// Check the quiet time
		
		TwitterAccount accountForNotification = AccountManager.getInstance().getAccountByUserId(mm.recipientUserId); 
		
		Uri sound = null;

		// A known account uses its own sound, silenced during quiet time. With no account, the
		// active account's sound is used without a quiet-time check.
		if (accountForNotification != null)
		{
			if (!accountForNotification.getNotificationSoundName().equals( "none" )) {
				// Sound plays only outside quiet time. With start 1 and end 7, 1:00 to 6:59 is silent.
				if (!BackgroundService.BackgroundWorker.isQuietTime(accountForNotification)) {
					sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + accountForNotification.getNotificationSoundName());
				}
			}
			
		}
		else
		{
			if (!AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals( "none" ))  {
				sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + AccountManager.getInstance().getActiveAccount().getNotificationSoundName());
			}
		}
		
		// The notification type's name is the channel id, so each type posts to its own channel.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context, mm.notificationType.name() );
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
					
			// A "vibrate" setting also adds the vibrate bit; the sound set on the line above stays
			// either way.
			if (!accountForNotification.getNotificationSoundName().equals( "none" ) && sound != null)
			{        		        		
				if(accountForNotification.getNotificationSoundName().equals("vibrate")) {
					defaultNotificationFlags |= FLAG_TWO; //bit flag of "vibrate on notification"
				}
				else  {
					notificationBuilder.setSound( sound );						
				}								
			}
		}
		// The lights bit is always added, so setDefaults below is always reached.
		defaultNotificationFlags |= FLAG_FOUR; //bit flag of "flash light on notification"
		
		if (defaultNotificationFlags != FLAG_NONE)
		{
			notificationBuilder.setDefaults(defaultNotificationFlags);
		}

		
		// Mention-type notifications get reply, retweet and favorite buttons; each falls back to
		// the tap intent when its own intent was not built.
		if (mm.notificationType == NOTIFICATION_TYPE.MENTION || mm.notificationType == NOTIFICATION_TYPE.REPLY)
		{
			notificationBuilder.addAction(R.drawable.ic_reply_dark, CrashAvoidanceHelper.getString(context, R.string.menu_reply), replyIntent != null ? replyIntent : contentIntent);
			notificationBuilder.addAction(R.drawable.ic_retweet_dark, CrashAvoidanceHelper.getString(context, R.string.menu_retweet), retweetIntent != null ? retweetIntent : contentIntent);
			notificationBuilder.addAction(R.drawable.ic_favorites_dark, CrashAvoidanceHelper.getString(context, R.string.menu_favorite), favoriteIntent != null ? favoriteIntent : contentIntent);
		}
		
		if (mm.notificationType == NOTIFICATION_TYPE.DM)
		{
			// The DM case builds no reply intent, so this button opens the same DM screen as
			// tapping the notification.
			notificationBuilder.addAction(R.drawable.ic_reply_dark, CrashAvoidanceHelper.getString(context, R.string.menu_reply), replyIntent != null ? replyIntent : contentIntent);
		}

		Notification notification = null;
		notification = notificationBuilder.build();
		// Flags are set again on the built object, and defaults and sound are reapplied below in
		// the same way, directly on the Notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if (!accountForNotification.getNotificationSoundName().equals( "none" ) && sound != null)
		{        		        		
			if(accountForNotification.getNotificationSoundName().equals("vibrate")) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			else  {
				notification.sound = sound;
			}								
		}
		
		// Posting, and the notification id used for it, are left to NotificationHelper.notify.
		NotificationHelper.notify(mm, notification, context);
	}
	
	private void showErrorNotification (Context context, int p_textId)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence text = getText(p_textId);

		// createChannels runs before the builder names the TWEET channel.
		NotificationHelper.createChannels(context);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context, NOTIFICATION_TYPE.TWEET.name());
		nb.setContentText(text);
		nb.setSmallIcon(R.drawable.ic_stat_notify);
		nb.setContentTitle(getString(R.string.app_name));
		// The result is posted under the fixed id R.string.app_name, so each error notification
		// replaces the previous one.
		Notification d = nb.build();
		
		// The assignment replaces any flags the builder set, leaving only auto-cancel; defaults
		// likewise become DEFAULT_ALL, which is sound, vibration and lights.
		d.flags = Notification.FLAG_AUTO_CANCEL;
	
	    d.defaults = Notification.DEFAULT_ALL;
	    
		// The PendingIntent to launch our activity if the user selects this notification
		
		d.contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, BridavikMain.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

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

        // Entries older than one minute are collected: one stored at 10 000 ms and checked at 75
        // 000 ms is 65 000 ms old, more than 60 000, so it is removed; one exactly 60 000 ms old
        // stays.
        long currentTime = SystemClock.elapsedRealtime();
        // The map is raw, so its entries are cast; the keys are the Long message ids and the
        // values the Long timestamps put by showNotification.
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

	/**
	 * Takes the registration id off the accounts that carried it and tells the push server, so it
	 * stops sending to this device.
	 */
	static class UnregisterTask implements Runnable
	{
		private final GCMIntentService service;
		private final Context context;
		private final String registrationId;

		UnregisterTask(GCMIntentService service, Context context, String registrationId)
		{
			this.service = service;
			this.context = context;
			this.registrationId = registrationId;
		}

		@Override
		public void run()
		{
			AccountManager accountManager = AccountManager.getInstance();
			// Iterates over a copy of the list, so the loop walks a fixed snapshot while accounts
			// are updated.
			for (TwitterAccount account : new ArrayList<TwitterAccount>(accountManager.getAccounts()))
			{
				// A null registration id matches no account, so nothing is cleared, but the server
				// flag below is still reset.
				if (registrationId == null || !registrationId.equals(account.getRegistrationToken()))
				{
					continue;
				}
				// The token is cleared and saved before the server call, so a failed call still
				// leaves the account without it.
				account.setRegistrationToken(null);
				accountManager.updateAccount(account);
				if (account.hasSyncSessionId())
				{
					// Failures are logged per account, and the loop continues with the next
					// account.
					try
					{
						BridavikSyncAPI.doUpdateOrRegisterDevice(context, (BridavikApplication) service.getApplication(), account);
					}
					catch (Exception e)
					{
						UCLogger.e(TAG, "could not tell the push server", e);
					}
				}
			}
			// Runs after the loop in every case and marks the device as not registered with the
			// app's server.
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * Reports a push error. There is no report server in this build, so the report goes to the log.
	 */
	static class ErrorReportTask implements Runnable
	{
		private final String error;
		private final String errorMessage;
		private final String state;

		ErrorReportTask(String error, String errorMessage, String state)
		{
			this.error = error;
			this.errorMessage = errorMessage;
			this.state = state;
		}

		@Override
		public void run()
		{
			UCLogger.e(TAG, "push error " + error + " in " + state + ": " + errorMessage);
		}
	}
}
