package com.jalrino.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers the receivers that show the app's error and information broadcasts on a screen.
 */
public final class ErrorReceivers {

	private ErrorReceivers() {
	}

	/** Registers the receiver for each of the actions. */
	public static void register(Context context, BroadcastReceiver receiver, String[] actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		context.registerReceiver(receiver, filter);
	}

	/** Unregisters the receiver; one that is not registered (or null) is ignored. */
	public static void unregister(Context context, BroadcastReceiver receiver) {
		if (receiver == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException notRegistered) {
			// never registered, or already unregistered
		}
	}
}
