package com.zalsavo.faar.service.location;

/**
 * Stand-in for the location SDK's fix (an outside SDK that is not rebuilt): where and when.
 */
public class LocationFix {

    private final double latitude;
    private final double longitude;
    private final long timestamp;

    public LocationFix(double latitude, double longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
