/*
 * Checks that the provider waits out its collection window and then reports one fix, the one with
 * the smallest accuracy radius. The test grants fine location permission, enables the GPS and
 * network providers on Robolectric's LocationManager shadow, and builds the provider with the
 * default location config. It then simulates three fixes on the provider's own looper. Nothing may
 * arrive while the window is open, and exactly one report must follow once the looper's clock
 * moves past it.
 */
package com.garrotor.advert.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garrotor.advert.config.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationProviderTest {

    /**
     * Builds a fix at fixed coordinates, so provider and accuracy are the only values that differ
     * between fixes. It is stamped with the current wall-clock time.
     */
    private static Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void reportsTheMostAccurateFixOfTheDevicesProviders() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and enabled providers are set on the shadows first, so they are already in
        // place when the provider is built below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A thread-safe list, because the callback is driven from the provider's handler-thread
        // looper rather than the test's main looper.
        final List<Location> reported = new CopyOnWriteArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocation(Location location, boolean isKnown) {
                reported.add(location);
            }

            // Left empty: the test only counts the fixes that are reported.
            @Override
            public void onNoLocation() {
            }
        };

        // the default settings collect fixes for 10 s
        AndroidLocationProvider provider = new AndroidLocationProvider(
                LocationTracker.providerConfig(SdkConfig.defaults().getLocationConfig(), 0), true, callback, app);
        // Idling runs whatever the constructor posted to the provider's looper before any fix is
        // simulated.
        Looper looper = provider.handlerThread.getLooper();
        shadowOf(looper).idle();
        // Three fixes with accuracies of 40 m (GPS), 12 m (network) and 25 m (GPS); the smallest
        // radius is 12.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40));
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 12));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 25));
        shadowOf(looper).idle();
        // Idling without advancing the clock delivers the fixes but does not end the window, so
        // nothing is reported yet.
        assertEquals(0, reported.size());

        // Advancing the looper by 10 s closes the window. Exactly one report follows: the network
        // fix, because 12 beats 25 and 40.
        shadowOf(looper).idleFor(Duration.ofSeconds(10));
        assertEquals(1, reported.size());
        assertEquals(LocationManager.NETWORK_PROVIDER, reported.get(0).getProvider());
        assertEquals(12f, reported.get(0).getAccuracy(), 0f);
    }
}
