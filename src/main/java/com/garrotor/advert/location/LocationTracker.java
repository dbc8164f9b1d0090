/*
 * Builds the device location provider from the SDK's settings and relays each fetch outcome to the
 * registered listeners. The constructor clamps the tracking mode and wraps a callback that loops
 * over the listeners. The foreground flag is kept here so that updateSettings can hand the
 * provider its current state along with a new config. stop halts the provider and drops every
 * listener.
 */
package com.garrotor.advert.location;

import android.app.Application;
import android.location.Location;

import com.garrotor.advert.config.SdkConfig;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's location module: runs the device's location provider with the configured settings and
 * passes each fetch's outcome to its listeners. The tracking mode (0 to 2) is the provider's
 * location mode.
 */
public class LocationTracker {

    /**
     * Copy-on-write, so dispatch loops iterate a snapshot and a listener added or cleared during
     * dispatch causes no ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<LocationResultListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationProvider provider;
    private boolean foreground = true;

    public LocationTracker(Application application, SdkConfig config) {
        provider = new AndroidLocationProvider(providerConfig(config.getLocationConfig(), config.getTrackingConfig().getMode()),
                foreground, new LocationCallback() {
            @Override
            public void onLocation(Location location, boolean isKnown) {
                // The isKnown flag is not passed on, so listeners cannot tell a cached fix from a
                // fresh one.
                for (LocationResultListener listener : listeners) {
                    listener.onLocation(location);
                }
            }

            @Override
            public void onNoLocation() {
                for (LocationResultListener listener : listeners) {
                    listener.onFailure();
                }
            }
        }, application);
    }

    /**
     * Clamps mode into 0 to 2 and uses it for both foreground and background: 5 becomes min(2, 5)
     * = 2, and -1 becomes max(0, -1) = 0.
     */
    static LocationProvider.LocationConfig providerConfig(SdkConfig.LocationSettings settings, int mode) {
        LocationProvider.LocationConfig config = new LocationProvider.LocationConfig();
        config.foregroundMode = Math.max(0, Math.min(2, mode));
        config.backgroundMode = config.foregroundMode;
        config.foregroundInterval = settings.foregroundInterval;
        config.backgroundInterval = settings.backgroundInterval;
        config.foregroundDelay = settings.foregroundDelay;
        config.backgroundDelay = settings.backgroundDelay;
        config.fallbackDelay = settings.fallbackDelay;
        config.accuracyThreshold = settings.accuracyThreshold;
        config.maxBackoffCount = settings.maxBackoffCount;
        return config;
    }

    public void addListener(LocationResultListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it hears each outcome only
        // once.
        listeners.addIfAbsent(listener);
    }

    public void setForeground(boolean foreground) {
        // Stored so that a later updateSettings passes the current state, not the one at
        // construction.
        this.foreground = foreground;
        provider.setForeground(foreground);
    }

    public void onForegroundChanged(boolean foreground) {
        setForeground(foreground);
    }

    public void updateSettings(SdkConfig.LocationSettings settings, int mode) {
        provider.updateConfig(providerConfig(settings, mode), foreground);
    }

    /** Starts a fetch now, unless one is running. */
    public void requestLocation(int requestId) {
        provider.requestImmediately();
    }

    /** Once location is switched on again, the next fetch is planned. */
    public void onLocationEnabledChanged(boolean enabled) {
        if (enabled) {
            // Disabling does nothing here; only re-enabling asks the provider to plan its next
            // fetch.
            provider.scheduleNext();
        }
    }

    public void stop() {
        provider.stop();
        // Listeners are cleared after the provider stops, so any outcome still in flight finds no
        // one to tell.
        listeners.clear();
    }
}
