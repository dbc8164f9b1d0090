package com.jalrino.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the app's notifications in step with what the user has seen.
 */
public final class NotificationDispatcher {

	/** The broadcast the notifications and widgets update their unread counts on. */
	public static final String ACTION_UPDATE_COUNTERS = "bridavik.broadcast.update.counters";

	private NotificationDispatcher() {
	}

	/** Asks the notifications and widgets to show the current unread counts again. */
	public static void refresh(Context context) {
		Intent update = new Intent(ACTION_UPDATE_COUNTERS);
		update.putExtra("EXTRA_COUNTERS", true);
		context.sendBroadcast(update);
	}

	/** Removes the app's notifications with these ids. */
	public static void cancel(Context context, int[] ids) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		for (int id : ids) {
			manager.cancel(id);
		}
	}
}
