package com.garrotor.advert.internal;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id from Google Play services. Must not run on the main thread.
 */
public class AdvertisingIdFetcher {

    /** The id and its limit-ad-tracking flag, or null when Play services cannot give them. */
    @Nullable
    public AdvertisingIdClient.Info fetch(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
