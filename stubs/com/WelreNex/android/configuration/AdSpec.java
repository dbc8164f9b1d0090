package com.WelreNex.android.configuration;

/**
 * Stand-in for the postitial framework's ad kinds (an outside framework that is not served).
 */
public enum AdSpec {
    VIDEO,
    RICH_MEDIA_GENERIC,
    STATIC_MED_RECT,
    RICH_MEDIA_BANNER,
    RICH_MEDIA_MED_RECT,
    STATIC_BANNER,
    STATIC_INTERSTITIAL
}
