/*
 * Holds a partial CPU wake lock and, when Wi-Fi is enabled, a Wi-Fi lock for one Context.
 * aquireWakeLock takes both locks and releaseWakeLock frees whichever are still held. A single
 * flag, wakeLockHeld, gates both methods and is what has_wifi_lock reports, so a second acquire
 * while the flag is set does nothing.
 */
package com.bridavik.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.solronex.helper.UCLogger;

public class WakelockHelper {

    PowerManager.WakeLock wakeLock; 

    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock = null;

    /**
     * Set by success of either lock, not only the wake lock.
     */
    boolean wakeLockHeld = false;
	private String TAG = "WakelockHelper";
	private Context context;

    public WakelockHelper(Context context)
    {
        this.context = context;        
    }

    public void aquireWakeLock() 
    {
    	UCLogger.i(TAG, "Acquiring wake lock");
        
        // Once the flag is set, the method returns before anything is logged beyond the first
        // line, and no second lock is taken.
        if (wakeLockHeld) return;

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotGoToSleep"); 

            // Acquired without a timeout, so it stays held until releaseWakeLock runs.
            wakeLock.acquire();
            wakeLockHeld = true;        
        }
        catch (Exception e) {e.printStackTrace();}


        // Reached even when the wake lock failed, so a Wi-Fi lock alone can set the flag.
        wifiManager = (WifiManager)  context.getSystemService(Context.WIFI_SERVICE);
        
        if (wifiManager.isWifiEnabled()) {
        	// WIFI is on 

            UCLogger.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
        	wifiLock = wifiManager.createWifiLock(TAG);

            try {
                if (wifiLock != null) 
                {
                wifiLock.acquire();
                wakeLockHeld = true;
                }
            }
            catch(Exception e)
            {
               Log.i(TAG, "Wake Lock exception: " + e.toString());
            }
            
        }
    }

    public void releaseWakeLock()
    {
    	UCLogger.i(TAG, "Release wake lock");
    	// While the flag is false, nothing is released, whatever the locks' actual state.
    	if (wakeLockHeld)
    	{
            try {
				if (wakeLock.isHeld()) wakeLock.release();
			} 
			catch (Exception e) {
    		e.printStackTrace();
    		}
			
            try //release wifi lock
            {
            if (wifiLock != null)
            {
            if (wifiLock.isHeld())
            wifiLock.release();
            }     
            }
            catch(Exception e)
            {
               Log.i(TAG, "Wake Lock exception: " + e.toString());
            }
            // Cleared even if either release threw, so a later acquire will try again.
            wakeLockHeld = false;
    	}

    }
    
    public boolean has_wifi_lock()
    {
    	return wakeLockHeld;
    }
    
}
