package com.bridavik.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.bridavik.helper.notification.BaseNotificationHelper;
import com.bridavik.helper.notification.INotificationHelper;
import com.bridavik.model.CommunicationNotification;

/**
 * The app's notifications: one helper shows and clears them for every kind of message.
 */
public final class NotificationHelper {

	/** The kinds of notification; each kind has its own unread count and collapsed slot. */
	public enum NOTIFICATION_TYPE {
		TWEET, MENTION, REPLY, DM, FOLLOW, FAVORITE, RETWEET, QUOTE
	}

	private static final INotificationHelper helper = new BaseNotificationHelper();

	private NotificationHelper() {
	}

	public static INotificationHelper getHelper() {
		return helper;
	}

	public static void notify(CommunicationNotification comNot, Notification notification, Context context) {
		createChannels(context);
		helper.notify(comNot, notification, context);
	}

	/**
	 * Makes one notification channel per kind, with the kind's name as its id (the id the
	 * notification builders are given); channels that exist already are left as they are.
	 */
	public static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (NOTIFICATION_TYPE type : NOTIFICATION_TYPE.values()) {
			if (nm.getNotificationChannel(type.name()) == null) {
				nm.createNotificationChannel(new NotificationChannel(type.name(), type.name(), NotificationManager.IMPORTANCE_HIGH));
			}
		}
	}

	/** Removes the notification shown for that message. */
	public static void clearNotification(NOTIFICATION_TYPE type, long messageId, Context context) {
		helper.clearNotification(type, messageId, context);
	}
}
