package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's error codes (an outside ad service that is not rebuilt).
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL
}
