/*
 * Gets locations from Android's LocationManager for the request cycle that LocationProvider
 * drives. initialize() reports a last known fix and starts a request. requestUpdates() registers
 * ProviderListener instances for GPS (or the passive provider) and for the network provider on the
 * cycle's handler thread. Each fix is handed to that thread, and getBestLastLocation() supplies a
 * fallback when no new fix with an accuracy arrives.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.internal.PermissionChecker;

class AndroidLocationProvider extends LocationProvider {

    private ProviderListener gpsListener, networkListener;

    private LocationManager locationManager;

    AndroidLocationProvider(@NonNull LocationConfig config, boolean foreground, LocationCallback listener, LocationBinder binder, Context context) {
        super(config, foreground, listener, binder, context);
    }

    AndroidLocationProvider(@NonNull LocationConfig config, boolean foreground, LocationCallback listener, Context context) {
        super(config, foreground, listener, context);
    }

    @Override
    protected void initialize() {
        // Runs from the LocationProvider constructor, before this class's constructor body;
        // because these fields have no initializers, the value set here is kept.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Load last known locations to see where we are
        this.requestLastKnownLocation();
        // Request a new fix right away
        this.requestImmediately();
    }

    private boolean isGpsAvailable() {
        // GPS is used only when fine-location permission was granted at construction and the GPS
        // provider is enabled.
        return hasFineLocation && PermissionChecker.isProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER);
    }

    private int getLocationMode() {
        return foreground ? config.foregroundMode : this.config.backgroundMode;
    }

    @Override
    void requestLastKnownLocation() {
        try {
            Location location;
            // With GPS usable it falls back from GPS to network to passive; without GPS only the
            // network provider is read, and finding no location reports onNoLocation.
            if (isGpsAvailable()) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
            else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                this.notifyLocation(location, false);
            }
            else {
                notifyNoLocation();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected synchronized void removeUpdates() {
        // The listener fields are nulled after removal, so a repeated call does nothing more.
        try {
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
        } catch (Exception ignored) {}
    }

    @Nullable
    @Override
    protected Location getBestLastLocation() {
        try {
            Location gps = null;
            int mode = this.getLocationMode();
            if (isGpsAvailable()) {
                // Mode 1 reads GPS's own last fix; any other mode reads the passive provider's.
                if (1 == mode) {
                    gps = LocationHelper.filter(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                }
                else {
                    gps = LocationHelper.filter(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                }
            }

            // Network location wins when both have the same time
            Location network = LocationHelper.filter(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

            // Returns whichever one exists, or null when both are null; if both exist the newer
            // time wins, e.g. GPS at 2000 against network at 1500 returns GPS.
            if (gps == null || network == null) {
                return gps == null ? network : gps;
            }

            if (gps.getTime() > network.getTime()) {
                return gps;
            }
            else {
                return network;
            }
        } catch (Exception ignored) {}

        return null;
    }

    @Override
    protected void requestUpdates() throws Exception {
        boolean gpsAvailable = isGpsAvailable();
        boolean networkAvailable = PermissionChecker.isProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);
        // In mode 2 with GPS usable, the GPS listener is registered on the passive provider and no
        // network listener is created; in mode 2 without GPS only the network listener is
        // registered, and only if that provider is enabled.
        boolean passiveOnly = isGpsAvailable() && this.getLocationMode() == 2;

        if (gpsAvailable) {
            gpsListener = new ProviderListener();
        }
        if (networkAvailable && !passiveOnly) {
            networkListener = new ProviderListener();
        }

        if (gpsListener != null) {
            try {
                // A minimum time and distance of zero ask for every update, delivered on the
                // ProviderThread's looper; a failure for one provider still leaves the other
                // registered.
                locationManager.requestLocationUpdates(passiveOnly ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER, 0, 0, gpsListener, this.handlerThread.getLooper());
            } catch (Exception ignored) {}
        }
        if (networkListener != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, this.handlerThread.getLooper());
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected int getAlarmRequestCode() {
        // Request code that AlarmScheduler uses for this provider's alarm PendingIntent.
        return 20000;
    }

    private class ProviderListener implements LocationListener {

        @Override
        public synchronized void onLocationChanged(Location location) {
            // handlerThread is nulled when a cycle completes, so fixes that arrive after that are
            // dropped.
            if (handlerThread != null) {
                handlerThread.addLocation(location);
            }
            // When getDelay() is 0 or less this ends locating on the first fix; otherwise fixes
            // accumulate until the timeout.
            stopThreadIfIdle();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
