package com.garrotor.advert.delivery;

/**
 * The device's advertising id as the SDK last read it: the id ("" when unavailable), whether the
 * user limits ad tracking, and the source code ("g", "gr" or "v").
 */
public class AdvertisingInfo {
    public String id = "";
    public String source = "";
    public boolean limitAdTracking;

    /** Equal strings mean the same id, flag and source. */
    @Override
    public String toString() {
        return id + "|" + limitAdTracking + "|" + source;
    }
}
