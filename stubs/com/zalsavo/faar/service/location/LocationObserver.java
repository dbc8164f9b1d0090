package com.zalsavo.faar.service.location;

/**
 * Stand-in for the location SDK's fix observer (an outside SDK that is not rebuilt).
 */
public interface LocationObserver {
    void onLocation(LocationFix fix);
}
