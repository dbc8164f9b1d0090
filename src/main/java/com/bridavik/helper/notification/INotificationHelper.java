package com.bridavik.helper.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.TwitterAccount;

import java.util.List;

/**
 * Help to build and show notification
 */
public interface INotificationHelper
{

    /**
     * notify on communication notification
     * 
     * @param comNot received notification
     * @param noti Notification object for android compatibility
     * @param context
     */
    public void notify(CommunicationNotification comNot, Notification noti, Context context);

    /**
     * Cancels the notification for this type and tweet id under the current collapse setting, and
     * resets that type's collapsed count.
     */
    public void clearNotification(NOTIFICATION_TYPE type, long tweet_id, Context context);

    // ----------------------------------------------------------------------------------------------------------------
	/**
	 * Clear collapsed notifications
     * 
     * @param ctx Context
     */
	public void clearAllCollapsedNotifications(Context ctx);

    /**
     * The elements must be Tweet instances. Each one is cancelled and the type's count is reset.
     */
    public void clearNotification(NOTIFICATION_TYPE type, List notifications, FragmentActivity ctx);

    public void sendWidgetsUpdateBroadcast(TwitterAccount acc, NOTIFICATION_TYPE type, Context ctx);
    
    /**
     * True below API 20, meaning action icons should use the dark variants.
     */
    boolean needDarkIcon();

    /**
     * Each id in the array is cancelled as given, with no mapping from type or tweet id.
     */
    public void clearNotification(Context context, int[] highest_ids_that_been_read);

    /**
     * Show notification, can be called twice for 1 message
     * @param ctx Context
     * @param comNot CommunicationNotification
     * @param prefs BridavikPreferences
     */
    public void showNotification(final Context ctx, final CommunicationNotification comNot, BridavikPreferences prefs);

    /**
     * clean up the map of already shown messages
     */
    public void cleanupShownMessages();

}
