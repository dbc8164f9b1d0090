package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.request.FixRequest;

import java.util.List;

/**
 * Stand-in for the location SDK's scan trigger type (an outside SDK that is not rebuilt): decides
 * whether a fix request fires.
 */
public interface TriggerListener {
    boolean shouldTrigger(FixRequest fixRequest, List<Alarm> alarms);

    void onRequest(FixRequest request);
}
