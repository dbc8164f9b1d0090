package com.garrotor.advert.config;

/**
 * Stand-in for the ad SDK's refresh policy base (an outside ad service that is not rebuilt): a
 * named interval after which a stored value is fetched again.
 */
public abstract class RefreshPolicy {

    private final String label;

    RefreshPolicy(String label) {
        this.label = label;
    }

    abstract long getInterval();
}
