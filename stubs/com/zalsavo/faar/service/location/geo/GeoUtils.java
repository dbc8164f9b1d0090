package com.zalsavo.faar.service.location.geo;

import com.zalsavo.faar.service.location.LocationFix;

/**
 * Stand-in for the location SDK's geometry (an outside SDK that is not rebuilt): the great-circle
 * distance in metres between two fixes.
 */
public class GeoUtils {

    private static final double EARTH_RADIUS_METERS = 6371000;

    public float distance(LocationFix a, LocationFix b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h))));
    }
}
