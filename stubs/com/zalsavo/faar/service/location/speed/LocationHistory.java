package com.zalsavo.faar.service.location.speed;

import com.zalsavo.faar.service.location.LocationFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the location SDK's fix history (an outside SDK that is not rebuilt): the fixes in
 * the order they came.
 */
public class LocationHistory {

    private final List<LocationFix> locations = new ArrayList<>();

    public void add(LocationFix fix) {
        locations.add(fix);
    }

    public List<LocationFix> getLocations() {
        return locations;
    }
}
