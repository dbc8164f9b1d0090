/*
 * Sends the outbox once a network is available. watchConnectivity registers a fresh
 * ConnectionObserverReceiver on the application context. On the first change with an available
 * network, that receiver unregisters itself and starts SendOutboxTask, unless the static sending
 * flag shows one is already running. If the task stops on a connection error, it calls
 * watchConnectivity again, so watching and sending alternate until every item has been tried.
 */
package com.jalrino.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.activity.OutboxListing;
import com.jalrino.net.api.request.TweetRequest;
import com.solronex.net.api.twitter.TwitterException;

import com.jalrino.data.account.DataStore;

public class ConnectionAvailableReceiver {
    static final String TAG =  "ConnectionAvailableReceiver";
    
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread.
     */
    static boolean sending = false;
    static boolean registered = false;
    
    static DataStore dataStore = DataStore.getInstance();
    
    /**
     * Each call registers a new receiver instance, which stays registered until a network is
     * available.
     */
    public static void watchConnectivity(Context context) {
        
    	BroadcastReceiver mReceiver = new ConnectionObserverReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        
        Log.i(TAG, "Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
        context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
        
    }

    public static class ConnectionObserverReceiver extends BroadcastReceiver {
        
    	@Override
        public void onReceive(Context context, Intent intent) 
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            
            Log.i(ConnectionAvailableReceiver.TAG, "android.net.conn.CONNECTIVITY_CHANGE received");
            // A change that leaves no available network keeps the receiver registered for the next
            // change.
            if (activeNetwork != null && activeNetwork.isAvailable()) 
            {
                 // Unregistered first, so later changes on the same network do not start another
                 // send.
                 context.getApplicationContext().unregisterReceiver(this);
                 if (ConnectionAvailableReceiver.sending == false)
                	 new SendOutboxTask().execute(new Context[]{context});

            }
        }
    }

    /** Whether the outbox is being sent now. */
    public static boolean isSending() {
        return sending;
    }

    /**
     * Sends the outbox's tweets and messages, oldest first, for their accounts; each one sent
     * leaves the outbox. Without a connection it stops and watches for the next one; an item the
     * server refuses keeps the reason. An OutboxListing given as the context is reloaded after.
     */
    public static class SendOutboxTask extends AsyncTask<Context, Void, Boolean> {

        /**
         * Kept for onPostExecute, which restarts watching and reloads the listing.
         */
        private Context context;

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            context = contexts[0];
            TwitterApiPlus store = TwitterApiPlus.getInstance();
            TwitterApiWrapper api = store.getTwitterApi();
            for (TwitterApiPlus.OutboxItem item : store.getOutboxItems()) {
                // Items whose account no longer exists are skipped and stay in the outbox.
                TwitterAccount account = AccountManager.getInstance().getAccountsByAccountId(item.account);
                if (account == null) {
                    continue;
                }
                try {
                    if (item.messageType == TwitterApiPlus.OutboxItem.TYPE_DIRECT_MESSAGE) {
                        api.sendDirectMessage(account, item.recipientId, item.message, null);
                    } else {
                        TweetRequest request = new TweetRequest(account, item.message);
                        // recipientId holds the status being replied to for tweets and the
                        // recipient for direct messages.
                        request.replyToStatusId = item.recipientId;
                        // Location is attached when either coordinate is nonzero, so (0, 12.5)
                        // counts while (0, 0) means no location.
                        if (item.latitude != 0 || item.longitude != 0) {
                            request.hasLocation = true;
                            request.latitude = item.latitude;
                            request.longitude = item.longitude;
                            request.placeId = item.placeId;
                        }
                        if (item.mediaUrl != null && item.mediaUrl.length() > 0) {
                            // mediaUrl is a comma-separated list of media ids, so a,b gives two
                            // ids.
                            request.mediaIds.addAll(java.util.Arrays.asList(item.mediaUrl.split(",")));
                        }
                        request.execute(api);
                    }
                    // Deleted only after the send returns without an exception.
                    store.deleteOutboxItem(item.id);
                } catch (TwitterException e) {
                    // A connection error ends the loop and returns false, leaving this item and
                    // all later ones in the outbox. Any other refusal stores the message on the
                    // item and moves on, and the item stays in the outbox.
                    if (e.getReason() == TwitterException.REASON_CONNECTION) {
                        return false;
                    }
                    store.setOutboxError(item.id, e.getMessage());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean allTried) {
            sending = false;
            // false means the connection was lost, so watching resumes until the next network.
            if (!allTried) {
                watchConnectivity(context);
            }
            if (context instanceof OutboxListing) {
                ((OutboxListing) context).reloadOutbox();
            }
        }
    }
}
