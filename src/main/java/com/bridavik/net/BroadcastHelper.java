package com.bridavik.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.solronex.helper.UCLogger;

/**
 * Registers a receiver for several broadcast actions at once (the app's own broadcasts, sent with
 * Context.sendBroadcast), and unregisters it without failing when it was not registered.
 */
public final class BroadcastHelper {

	private static final String TAG = "BroadcastHelper";

	private BroadcastHelper() {
	}

	public static void registerReceiver(Context context, BroadcastReceiver receiver, String[] actions) {
		if (context == null || receiver == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// The app's own broadcasts: other apps may not send them.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			UCLogger.w(TAG, "receiver was not registered");
		}
	}
}
