/*
 * A started-only service: onBind returns null, so clients cannot bind to it.
 */
package com.jalrino.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TweetSendingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
