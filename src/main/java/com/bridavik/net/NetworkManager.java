/*
 * Process-wide singleton that redirects web URLs through a configured server, runs threads on a
 * pool, sends network error and info broadcasts, and caches connectivity state. init must be given
 * the Application before resolveUrl can read the server setting and before isNetworkAvailable does
 * real checks. Until then, URLs pass through unchanged and the network is reported as available.
 * Each broadcast carries either a code under NETWORK_ERROR or a text under NETWORK_ERROR_STRING.
 */
package com.bridavik.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.bridavik.R;
import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
	public	static final String	TAG		= "NetworkManager";
	public	static final String	ACTION_NETWORK_ERROR	= "com.jalrino.networkerror";
	public static final String ACTION_NETWORK_INFO		= "com.jalrino.info";
	public	static final String	NETWORK_ERROR			= "NETWORK_ERROR";
	public	static final String	NETWORK_ERROR_STRING	= "NETWORK_ERROR_STRING";	
	
	
	private static NetworkManager 	instance = null;
	Application context;

	LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The queue is an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never grows past its
	 * single core thread and queued tasks run one after another.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 20, TimeUnit.SECONDS, this.taskQueue );
	boolean connected;
	boolean networkHighSpeed;
	/**
	 * With checkIntervalMillis, this throttles isNetworkAvailable so the connectivity service is
	 * queried at most once per interval.
	 */
	long lastCheckTime = 0;
	long checkIntervalMillis = 3000;
	
	private NetworkManager() {
	}
	
	public static synchronized NetworkManager getInstance() {
		if (null == instance) instance = new NetworkManager();
		return instance;
	}
	
	public void init(Application ctx) {
		context = ctx;
	}

	/**
	 * Opens a connection to the URL, or, for an http or https URL, to the server the app's server
	 * setting names, which then gets the URL's host as the first segment of its path.
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
	}

	public static String resolveUrl(String url) {
		Application ctx = getInstance().context;
		String server = ctx == null ? null : BridavikPreferences.getServerUrl(ctx);
		int schemeEnd = url.indexOf("://");
		// only web addresses go to the server; file:// and content:// stay on the device
		if (server == null || server.length() == 0 || !url.startsWith("http://") && !url.startsWith("https://")) {
			return url;
		}
		return server + "/" + url.substring(schemeEnd + 3);
	}
	
	/**
	 * The Thread is used only as a Runnable: the pool calls its run() on a pool thread and never
	 * starts the Thread itself.
	 */
	public void executeTask(Thread task) {
		executor.execute(task);	
	}
	
	public static void broadcastError(Fragment fragment, Exception e, Context context) {
		// Nothing is logged or sent when there is no context or the fragment is hidden.
		if (context == null || (fragment != null && fragment.isHidden())) {
			return;
		} 
		UCLogger.printStackTrace(e);
		
		// The match is on text, so any exception whose toString names NullPointerException is
		// logged but never broadcast.
		if (e.toString().contains("NullPointerException")) return;
		
		UCLogger.i(NetworkManager.TAG, "Sending network error");
		Intent intentOnNetworkError = new Intent();
		intentOnNetworkError.setAction(NetworkManager.ACTION_NETWORK_ERROR);
		
		boolean twException = e instanceof TwitterException;
		
		// Reasons 1 and 3 get localized texts; other reasons set no text here.
		if (twException) {
			if (((TwitterException) e).getReason() == 1) {
				intentOnNetworkError.putExtra(NetworkManager.NETWORK_ERROR_STRING, context.getString(R.string.connection_failed));
			}

			if (((TwitterException) e).getReason() == 3) {
				intentOnNetworkError.putExtra(NetworkManager.NETWORK_ERROR_STRING, context.getString(R.string.general_not_found_string));
			}
		} else {
			// The raw message is sent, which may be null.
			intentOnNetworkError.putExtra(NetworkManager.NETWORK_ERROR_STRING, e.getMessage());
		}
		
		// A "rate limit" message replaces any text chosen above. Otherwise the reason is also sent
		// as a code, so reason 3 sends both the not-found text and code 3.
		if (twException) {
			if (e.getMessage().toLowerCase().contains("rate limit")) {
				intentOnNetworkError.putExtra(NetworkManager.NETWORK_ERROR_STRING, context.getString(R.string.apicall_rate_limit));
			} else {
				intentOnNetworkError.putExtra(NetworkManager.NETWORK_ERROR, ((TwitterException)e).getReason());	
			}
		}
		
		context.sendBroadcast(intentOnNetworkError);
	}
	
	public static void broadcastError(Fragment fragment, int errorCode, Context context){
		if (context == null || (fragment != null && fragment.isHidden())) {
			return;
		}
		
		UCLogger.i(NetworkManager.TAG, "Sending network error");
		Intent errorIntent = new Intent();
		errorIntent.setAction(NetworkManager.ACTION_NETWORK_ERROR);
		errorIntent.putExtra(NetworkManager.NETWORK_ERROR, errorCode);
		context.sendBroadcast(errorIntent);
	}
	
	public static void broadcastInfo(Fragment fragment, int infoCode, Context context){
		if (context == null || (fragment != null && fragment.isHidden())) {
			return;
		}
		
		UCLogger.i(NetworkManager.TAG, "Sending network error");
		Intent infoIntent = new Intent();
		infoIntent.setAction(NetworkManager.ACTION_NETWORK_INFO);
		// Info broadcasts reuse the NETWORK_ERROR key for their code, so receivers read the same
		// extra for both actions.
		infoIntent.putExtra(NetworkManager.NETWORK_ERROR, infoCode);
		context.sendBroadcast(infoIntent);
	}

	public static void broadcastInfo(int infoCode, Context context){
		if (context == null) {
			return;
		}
		
		UCLogger.i(NetworkManager.TAG, "Sending network error");
		Intent infoIntent = new Intent();
		infoIntent.setAction(NetworkManager.ACTION_NETWORK_INFO);
		infoIntent.putExtra(NetworkManager.NETWORK_ERROR, infoCode);
		context.sendBroadcast(infoIntent);
	}

	public static void broadcastError(int errorCode, Context context){
		if (context == null) {
			return;
		}
		
		UCLogger.i(NetworkManager.TAG, "Sending network error");
		Intent errorIntent = new Intent();
		errorIntent.setAction(NetworkManager.ACTION_NETWORK_ERROR);
		errorIntent.putExtra(NetworkManager.NETWORK_ERROR, errorCode);
		context.sendBroadcast(errorIntent);
	}
	
	public boolean isNetworkHighSpeed() {
		return networkHighSpeed;
	}

	/** Re-checks the connection (at most every few seconds) and tells whether it is Wi-Fi. */
	public boolean isFastNetwork() {
		// Called only to refresh the cached networkHighSpeed when the interval has passed.
		isNetworkAvailable();
		return networkHighSpeed;
	}
	
	public boolean isNetworkAvailable() {
        // Before init, every call returns true and leaves the cached fields untouched.
        if (context == null) {
        	UCLogger.i(TAG, "context not available. It's safe to return connection available for now");
            return true;
        }
		try {
			// Example: with lastCheckTime 10000, a call at 12500 returns the cached connected
			// value, and a call at 13001 queries again.
			if (lastCheckTime + checkIntervalMillis < System.currentTimeMillis()) {
				UCLogger.i(TAG, "Updating connection available status");
				// check again
				lastCheckTime = System.currentTimeMillis();
				ConnectivityManager cm = (ConnectivityManager) context
				        .getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				
				if (cm == null || activeNetwork == null) {
					networkHighSpeed = false;
				} else {
					networkHighSpeed = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;	
				}
				
				connected = activeNetwork != null && activeNetwork
				        .isConnected();
				networkHighSpeed = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
				return connected;
			}
		} catch (Exception e){
			e.printStackTrace();
			// Any exception during the query reports the network as available.
			return true;
		}
		return connected;
		
	}

}
