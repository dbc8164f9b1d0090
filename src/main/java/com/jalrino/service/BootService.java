package com.jalrino.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridavik.helper.BridavikPreferences;
import com.jalrino.model.twitter.Account;

/**
 * Boot receiver. The work is handed to BootTask, which runs asynchronously, so onReceive returns
 * without waiting.
 */
public class BootService extends BroadcastReceiver
{
	final String logTag = "TwidroydBootService";
	
    protected PendingIntent pendingIntent;
    public BridavikPreferences preferences;
	Account account;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		BootTask backgroundTask = new BootTask(this);
		
		backgroundTask.execute(new Context[] {context});
		
		Log.i(logTag, "::onReceive android.intent.action.BOOT_COMPLETED finished");
	
	}
	
}
