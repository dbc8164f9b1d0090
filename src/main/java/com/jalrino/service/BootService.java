/*
 * Restores the repeating alarm that starts BackgroundService, for any broadcast this receiver
 * gets. onReceive hands the work to BootTask. BootTask fills the receiver's preferences, account
 * and pendingIntent fields on a background thread. It schedules the alarm only when there is
 * something to refresh or to send.
 */
package com.jalrino.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;

public class BootService extends BroadcastReceiver
{
	final String logTag = "TwidroydBootService";
	
    protected PendingIntent pendingIntent;
    public BridavikPreferences preferences;
	TwitterAccount account;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		BootTask backgroundTask = new BootTask(this);
		
		// doInBackground runs off the main thread, so onReceive returns right away and the log
		// below can appear before the alarm is set.
		backgroundTask.execute(new Context[] {context});
		
		Log.i(logTag, "::onReceive android.intent.action.BOOT_COMPLETED finished");
	
	}
	
	/**
	 * Sets the background refresh alarm again, as the main screen sets it: when the active account
	 * is signed in and a refresh interval (minutes, below 10000) is chosen, or when the outbox
	 * holds items to send. 15, 30, 60 and 1440 minutes use the inexact alarm, which saves power.
	 */
	static class BootTask extends AsyncTask<Context, Void, Boolean>
	{
		private final BootService receiver;

		BootTask(BootService receiver)
		{
			this.receiver = receiver;
		}

		@Override
		protected Boolean doInBackground(Context... contexts)
		{
			Context context = contexts[0];
			BridavikApplication app = (BridavikApplication) context.getApplicationContext();
			receiver.preferences = app.getAppSettings();
			receiver.account = AccountManager.getInstance().getActiveAccount();
			// Uses request code 0 and a plain service intent. Setting an alarm with an equal
			// pending intent replaces the earlier alarm instead of adding a second one.
			receiver.pendingIntent = PendingIntent.getService(context, 0, new Intent(context, BackgroundService.class),
					PendingIntent.FLAG_IMMUTABLE);

			int interval = receiver.preferences.getRefreshInterval();
			boolean signedIn = receiver.account != null && receiver.account.hasCredentials();
			// With an interval of 10000 or more, nothing is scheduled unless the outbox has items.
			// In that case the alarm still uses the interval, so 10000 minutes means a run about
			// every 6.9 days.
			if (!((signedIn && interval < 10000) || TwitterApiPlus.getInstance().getOutboxItems().size() > 0))
			{
				return false;
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Converts minutes to ms, so 30 minutes gives 1800000 ms; the first run comes one
			// interval from now.
			long intervalMs = 60 * 1000L * interval;
			long triggerTime = System.currentTimeMillis() + intervalMs;
			if (interval == 15 || interval == 30 || interval == 60 || interval == 1440)
			{
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalMs, receiver.pendingIntent);
			}
			else
			{
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalMs, receiver.pendingIntent);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean scheduled)
		{
			Log.i(receiver.logTag, "background refresh " + (scheduled ? "scheduled again" : "not scheduled"));
		}
	}

}
