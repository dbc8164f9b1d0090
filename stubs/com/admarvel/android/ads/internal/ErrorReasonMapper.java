package com.admarvel.android.ads.internal;

import com.admarvel.android.ads.AdMarvelUtils;

/**
 * Stand-in for the AdMarvel SDK's error code mapping (an outside ad service that is not rebuilt):
 * 205 is a timed-out request, any other code no ad found.
 */
public final class ErrorReasonMapper {

    private ErrorReasonMapper() {
    }

    public static AdMarvelUtils.ErrorReason getErrorReason(int code) {
        return code == 205 ? AdMarvelUtils.ErrorReason.AD_REQUEST_TIMEOUT : AdMarvelUtils.ErrorReason.NO_AD_FOUND;
    }
}
