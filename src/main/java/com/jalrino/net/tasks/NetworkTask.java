package com.jalrino.net.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's connection until cancelled, and tells its listener each time it changes;
 * the name says what the watch is for.
 */
public class NetworkTask {

	/** Told whether a network can be used now. */
	public interface Listener {
		void onNetworkChanged(boolean available);
	}

	private final Context context;
	private final BroadcastReceiver receiver;

	public NetworkTask(Context context, String name, final Listener listener) {
		this.context = context.getApplicationContext();
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
				listener.onNetworkChanged(info != null && info.isConnected());
			}
		};
		this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Stops watching. */
	public void cancel() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already cancelled
		}
	}
}
