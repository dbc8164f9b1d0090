package com.bridavik.helper;

import android.app.Notification;
import android.content.Context;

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
		helper.notify(comNot, notification, context);
	}

	/** Removes the notification shown for that message. */
	public static void clearNotification(NOTIFICATION_TYPE type, long messageId, Context context) {
		helper.clearNotification(type, messageId, context);
	}
}
