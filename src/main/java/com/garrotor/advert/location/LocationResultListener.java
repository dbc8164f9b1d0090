package com.garrotor.advert.location;

import android.location.Location;

/**
 * Reports either an obtained location or a failure to obtain one.
 */
public interface LocationResultListener {

    /**
     * Called with an obtained location
     *
     * @param location The location obtained
     */
    void onLocation(Location location);

    /**
     * Called when no location could be obtained
     */
    void onFailure();

}
