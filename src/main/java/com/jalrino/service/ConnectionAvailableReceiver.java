package com.jalrino.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalrino.data.account.DataStore;

/**
 * One-shot connectivity watch that starts sending the outbox once a network becomes available.
 */
public class ConnectionAvailableReceiver {
    static final String TAG =  "ConnectionAvailableReceiver";
    
    static boolean sending = false;
    static boolean registered = false;
    
    static DataStore dataStore = DataStore.getInstance();
    
    public static void watchConnectivity(Context context) {
        
    	BroadcastReceiver mReceiver = new ConnectionObserverReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        
        Log.i(TAG, "Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
        // Registered on the application context so the receiver does not depend on the caller's
        // lifetime. Each call registers a new receiver.
        context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
        
    }

    public static class ConnectionObserverReceiver extends BroadcastReceiver {
        
    	@Override
        public void onReceive(Context context, Intent intent) 
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            
            Log.i(ConnectionAvailableReceiver.TAG, "android.net.conn.CONNECTIVITY_CHANGE received");
            if (activeNetwork != null && activeNetwork.isAvailable()) 
            {
                 // Unregisters on the first usable network, so watchConnectivity must be called
                 // again to watch for the next one.
                 context.getApplicationContext().unregisterReceiver(this);
                 // A new SendOutboxTask starts only while sending is false.
                 if (ConnectionAvailableReceiver.sending == false)
                	 new SendOutboxTask().execute(new Context[]{context});

            }
        }
    }
}
