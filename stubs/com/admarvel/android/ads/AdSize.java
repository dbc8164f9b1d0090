package com.admarvel.android.ads;

/**
 * Stand-in for the AdMarvel SDK's banner sizes (an outside ad service that is not rebuilt).
 */
public enum AdSize {
    HEIGHT_AUTO
}
