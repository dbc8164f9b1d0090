package com.garrotor.advert.adattribution;

import android.support.annotation.Nullable;

/**
 * Null-tolerant entry points: a null manager drops the call.
 */
public class AttributionDispatch {

    /**
     * Stores the account key in the given attribution manager.
     * @param p_accountKey   The account key to store
     */
    public static void storeAccountKey(@Nullable AttributionManager attributionManager, final String p_accountKey) {
        // Pass keyword
        if (attributionManager != null)
        {
            // The key is stored as the account id in memory and in the SDK's account settings.
            attributionManager.storeAccountId(p_accountKey);
        }
    }

    public static void setForeground(@Nullable AttributionManager attributionManager, boolean active){

        if (attributionManager != null) {
            attributionManager.setAppInForeground(active);
        }
    }
}
