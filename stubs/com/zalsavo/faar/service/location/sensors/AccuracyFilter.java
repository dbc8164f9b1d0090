package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.request.FixRequest;

/**
 * Stand-in for the location SDK's accuracy estimate (an outside SDK that is not rebuilt): the
 * accuracy in metres a fix request can expect.
 */
public interface AccuracyFilter {
    float getAccuracy(FixRequest request);
}
