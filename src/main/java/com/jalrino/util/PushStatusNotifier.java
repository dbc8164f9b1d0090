package com.jalrino.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridavik.model.CommunicationNotification;

/**
 * Tells the user how push registration went (registered, unregistered) with a short toast. May be
 * called from any thread.
 */
public final class PushStatusNotifier {

	private PushStatusNotifier() {
	}

	public static void show(final Context context, final CommunicationNotification status) {
		if (status == null || status.text == null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, status.text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
