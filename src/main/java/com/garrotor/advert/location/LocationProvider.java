/*
 * Runs repeated location request cycles and schedules each next one. start() marks a cycle as
 * running, records its start time and launches a ProviderThread. On that thread's looper a timeout
 * is posted, and the subclass's requestUpdates() registers listeners that feed addLocation().
 * finishLocating() runs when the timeout fires or earlier through stopThreadIfIdle(); it picks the
 * most accurate fix, notifies the callback, and computes the next delay with a Fibonacci back-off
 * kept in the provider's LocationState. The next cycle is requested through the binder when
 * location is active, or otherwise through an AlarmScheduler alarm.
 */
package com.garrotor.advert.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.adattribution.SdkReflector;
import com.garrotor.advert.data.AttributionProvider;
import com.garrotor.advert.data.CacheEditor;
import com.garrotor.advert.data.LocationState;
import com.garrotor.advert.internal.LocationLogger;
import com.garrotor.advert.internal.PermissionChecker;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class LocationProvider {

    // True if permission ACCESS_FINE_LOCATION has been granted
    final boolean hasFineLocation;
    protected final Context context;
    LocationConfig config;
    // Handler thread in which listeners and timeout happen
    ProviderThread handlerThread;
    /**
     * Guards start() so only one cycle runs at a time; finish() and completeWith() clear it.
     */
    boolean requesting;
    /**
     * Nulled by stop(), after which completed cycles notify no one.
     */
    private LocationCallback listener;
    /**
     * Holds the last PendingIntent returned by AlarmScheduler; it is passed back on each schedule
     * so the previous alarm is canceled and replaced.
     */
    private PendingIntent alarmIntent;
    private LocationBinder binder;
    boolean foreground = true;
    // Delay in milliseconds
    private int delayMs;

    LocationProvider(@NonNull LocationConfig config, boolean foreground, LocationCallback listener,
                     LocationBinder binder, Context context) {
        this(config, foreground, listener, context);
        // Assigned only after the other constructor has returned, so any request made during
        // initialize() sees a null binder.
        this.binder = binder;
    }

    LocationProvider(@NonNull LocationConfig config, boolean foreground, LocationCallback listener, Context context) {
        // Checked once; a permission granted later is not seen by this instance.
        hasFineLocation = PermissionChecker.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        this.config = config;
        this.listener = listener;
        this.context = context;
        this.foreground = foreground;

        // Runs inside the base constructor, before subclass constructor bodies and field
        // initializers, so implementations must not rely on state set there.
        initialize();
    }

    protected abstract void initialize();

    abstract void requestLastKnownLocation();

    void notifyLocation(Location location, boolean isKnown) {
        if (listener != null) {
            listener.onLocation(location, isKnown);
        }
    }

    void notifyNoLocation() {
        if (listener != null) {
            listener.onNoLocation();
        }
    }

    /**
     * The best last known location
     */
    @Nullable
    protected abstract Location getBestLastLocation();

    /**
     * Removes provider listeners
     */
    protected abstract void removeUpdates();

    /**
     * Any stop request indicates that provider has a chance to stop its listeners and finish
     */
    public void stop() {
        // quit() also cancels the pending timeout, so a stopped provider does not run
        // finishLocating() later.
        if (handlerThread != null) {
            handlerThread.quit();
        }

        listener = null;
        binder = null;

        this.cancelAlarm();
        removeUpdates();
    }

    /**
     * Delivers the next request to the binder when location is active, otherwise as an alarm that
     * AlarmScheduler delays by at least 5000 ms; e.g. a request with a 0 ms delay fires after 5 s.
     */
    private void requestLocation(int delay) {
        // In the active state the binder handles the request
        if (PermissionChecker.isLocationActive(context)) {
            if (binder != null) {
                binder.onRequest(context, delay);
            }
        }
        else if (PermissionChecker.isLocationAllowed(context)) {
            // Each provider type has its own request code, so it keeps its own alarm.
            alarmIntent = AlarmScheduler.scheduleWithoutExtras(context, alarmIntent, delay, "start_location_request", getAlarmRequestCode());
        }
        else {
            // When location is neither active nor allowed, any pending alarm is dropped and no
            // next cycle is scheduled.
            cancelAlarm();
        }
    }

    private void cancelAlarm() {
        AlarmScheduler.cancel(context, alarmIntent);
        alarmIntent = null;
    }

    protected int getInterval() {
        // Regular interval in milliseconds between cycles, chosen by the current foreground flag.
        return foreground ? config.foregroundInterval : config.backgroundInterval;
    }

    /**
     * Resets the failure count and clears a stale cache
     */
    private void resetState() {

        // Does nothing when no provider or state is available; a stale state also clears the
        // location cache and drops the active flag before apply().
        AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
        LocationState state = sdk == null ? null : sdk.getLocationState(context);

        if (state != null) {
            CacheEditor editor = state.edit(context);
            editor.setFailureCount(0);
            if (state.isStale()) {
                LocationHelper.clearCache(context);
                editor.setActive(false);
            }
            editor.apply();
        }
    }

    /**
     * Tries to figure out how often to check for location
     *
     * @param distanceDiff   distance from previous location
     * @param location       new location
     * @param firstTimeFetch true if this is the very first fetch
     */
    private synchronized int computeDelay(float distanceDiff, Location location, boolean firstTimeFetch) {
        // Returns the interval plus a back-off. No fix gives the plain interval; the first fix
        // ever is saved and gives the interval; a move beyond accuracyThreshold meters resets the
        // back-off. Otherwise the stored failure count rises up to maxBackoffCount and adds that
        // many Fibonacci minutes, e.g. with interval 60000 a stored count of 2 becomes 3,
        // fibonacci(3) = 2, so the delay is 60000 + 120000 = 180000.
        int delay = getInterval();
        if (location == null) {
            // If there was no new location, just request regular update
            return delay;
        }
        else if (firstTimeFetch) {
            // The very first location is just saved
            LocationHelper.saveLocation(context, location);
            return delay;
        }
        else if (distanceDiff > config.accuracyThreshold) {
            resetState();
            return delay;
        }

        AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
        if (sdk != null) {
            LocationState verveState = sdk.getLocationState(context);

            CacheEditor editor = verveState.edit(context);
            // During any next fetches just set active state
            editor.setActive(true);
            int failureCount = verveState.getFailureCount();
            // Only the first fix after a reset is saved; later fixes within the threshold leave
            // the saved location unchanged, so distance keeps being measured from it.
            if (failureCount == 0) {
                // Save the location when no back-off has been counted yet
                LocationHelper.saveLocation(context, location);
            }

            // Increase the back-off count up to the configured maximum
            if (failureCount < config.maxBackoffCount) {
                // Once the count reaches maxBackoffCount it stops growing, so the delay levels off
                // at fibonacci(maxBackoffCount) minutes over the interval; with maxBackoffCount 0
                // no back-off is added.
                failureCount++;
                editor.setFailureCount(failureCount);
            }
            // Finalize preferences
            editor.apply();

            // Delay in Fibonacci sequence
            delay += fibonacci(failureCount) * 60000;
        }

        return delay;
    }

    /**
     * Plain recursion: n ≤ 0 gives 0, n = 1 or 2 gives 1, n = 5 gives 5; the cost grows
     * exponentially with n.
     */
    private int fibonacci(int n) {
        if (n <= 0)
            return 0;
        else if (n == 1 || n == 2)
            return 1;
        else
            return fibonacci(n - 1) + fibonacci(n - 2);
    }

    /**
     * @return value used as the request code of the location alarm
     */
    protected abstract int getAlarmRequestCode();

    private synchronized int getDefaultDelay() {
        int delay = foreground ? config.foregroundDelay : config.backgroundDelay;
        // A negative configured delay falls back to fallbackDelay; zero is kept as it is.
        return delay < 0 ? config.fallbackDelay : delay;
    }

    /**
     * @return milliseconds delay between location updates
     */
    int getDelay() {
        // A result of zero makes stopThreadIfIdle() end a cycle on its first fix and sets the
        // timeout to 5000 ms.
        if (PermissionChecker.isLocationRestricted(context)) {
            return 0;
        }
        else {
            return this.getDefaultDelay();
        }
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
        this.scheduleNext();
    }

    /**
     * Schedule next app state or interval update
     */
    void scheduleNext() {
        if (PermissionChecker.isLocationAllowed(context)) {
            AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
            // lastFixTime is written when a cycle starts, so the elapsed time below is measured
            // from the last request start; 0 means no start was recorded.
            long lastFixTime = sdk == null ? 0L : sdk.getLocationState(context).getLastFixTime();

            // In the background, or with no recorded start, a cycle starts now; the back-off is
            // reset first only in the background.
            if (!foreground || lastFixTime == 0) {
                if (!foreground) {
                    resetState();
                }
                requestImmediately();
            }
            else {
                int foregroundInterval = config.foregroundInterval;
                long actualInterval = System.currentTimeMillis() - lastFixTime;
                // Example: an interval of 600000 with 200000 ms elapsed schedules a request in
                // 400000 ms; beyond 600000 ms elapsed a cycle starts now.
                if (actualInterval > foregroundInterval) {
                    requestImmediately();
                }
                else {
                    scheduleDelay((int) (foregroundInterval - actualInterval));
                }
            }
        }
        else {
            cancelAlarm();
        }
    }

    void requestImmediately() {
        start(0);
    }

    void start(final int delay) {
        // Stored even while a cycle is already running, so completeWith() logs the latest
        // requested delay; otherwise the call has no effect then.
        this.delayMs = delay;
        if (!requesting) {
            LocationLogger.getInstance().logStart(delay);

            requesting = true;

            // Remember when this request started
            AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
            if (sdk != null) {
                sdk.getLocationState(context)
                    .edit(context)
                    .setLastFixTime(System.currentTimeMillis())
                    .apply();
            }

            if (PermissionChecker.isLocationAllowed(context)) {
                startThread(new ProviderTask() {
                    @Override
                    public void onReady() {
                        try {
                            requestUpdates();
                        } catch (Exception ignored) {
                            // If registering listeners throws, the cycle ends at once and the next
                            // one is scheduled after the regular interval.
                            finish(delay);
                        }
                        LocationLogger.getInstance().logResult(delay);
                    }
                });
            }
            else {
                finish(delay);
            }
        }
    }

    /**
     * Ends a cycle without a location: unlike completeWith(), it neither notifies the callback nor
     * applies the back-off.
     */
    private void finish(int delay) {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        requesting = false;
        this.scheduleInterval();

        LocationLogger.getInstance().logStop(delay);
    }

    protected abstract void requestUpdates() throws Exception;

    /**
     * @param readyCallback after this callback ask Location Provider to update its state
     */
    private synchronized void startThread(@NonNull ProviderTask readyCallback) {
        // A previous thread is quit first, which also cancels its timeout, so only the newest
        // ProviderThread can finish a cycle.
        if (handlerThread != null) {
            handlerThread.quit();
        }

        try {
            handlerThread = new ProviderThread("LocationHandlerThread", readyCallback);
            handlerThread.start();
        } catch (OutOfMemoryError error) {
            // Grab some memory
            System.gc();
            // Tries to complete the cycle through stopThreadIfIdle(), which acts only when
            // handlerThread is set and getDelay() is 0 or less.
            this.stopThreadIfIdle();
        }
    }

    void updateConfig(@NonNull LocationConfig config, boolean isForeground) {
        this.config = config;
        // In the foreground the next cycle waits one interval; in the background a cycle starts
        // now.
        if (isForeground) {
            this.scheduleInterval();
        }
        else {
            this.requestImmediately();
        }
    }

    private synchronized void scheduleDelay(int delay) {
        this.requestLocation(delay);
    }

    synchronized void scheduleInterval() {
        this.scheduleDelay(this.getInterval());
    }

    void stopThreadIfIdle() {
        // The timeout is canceled before finishing so it cannot run finishLocating() a second
        // time.
        if (handlerThread != null && getDelay() <= 0) {
            handlerThread.cancelTimeout();
            handlerThread.finishLocating();
        }
    }

    interface ProviderTask {
        void onReady();
    }

    /**
     * Listens to on ready event and fires timer for timeout event
     */
    class ProviderThread extends HandlerThread {

        /**
         * A copy-on-write list lets listener threads add fixes while finishLocating() iterates,
         * without ConcurrentModificationException.
         */
        private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<>();
        private ProviderTask readyCallback;
        private TimeoutTask timeoutTask;
        private Handler handler;

        ProviderThread(String name, @NonNull ProviderTask readyCallback) {
            super(name);
            this.readyCallback = readyCallback;
            timeoutTask = new TimeoutTask();
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The timeout is posted before the listeners are registered, so the cycle ends even if
            // no fix ever arrives.
            scheduleTimeout();
            readyCallback.onReady();
        }

        synchronized void finishLocating() {
            // Listeners are removed first so no fix is added while the best one is chosen.
            removeUpdates();

            // Pick the most accurate of the collected locations
            Location bestNew = null;
            for (Location location : locations) {
                // Only fixes that have an accuracy count, and the smallest radius wins, e.g. 12 m
                // beats 30 m; with none, the provider's best last known location is used.
                if (location != null && location.hasAccuracy() && (bestNew == null
                                                                   || location.getAccuracy() < bestNew.getAccuracy())) {
                    bestNew = location;
                }
            }
            completeWith(bestNew == null ? getBestLastLocation() : bestNew);
        }

        private synchronized void completeWith(@Nullable Location bestNew) {
            Location bestLast = LocationHelper.getLastLocation(context);
            // Distance stays 0 when either location is missing; those cases return in computeDelay
            // before the distance is compared.
            float distanceMeters = 0;

            if (bestLast != null && bestNew != null) {
                distanceMeters = bestNew.distanceTo(bestLast);
            }

            locations.clear();

            // Notify listener
            if (listener != null) {
                if (bestNew != null) {
                    listener.onLocation(bestNew, false);
                }
                else {
                    listener.onNoLocation();
                }
            }

            // Schedule next fetch
            scheduleDelay(computeDelay(distanceMeters, bestNew, bestLast == null));
            // Clearing handlerThread makes later listener callbacks drop their fixes.
            requesting = false;
            this.quit();
            handlerThread = null;

            LocationLogger.getInstance().logResult(delayMs);
        }

        synchronized void addLocation(Location location) {
            if (locations != null) {
                locations.add(location);
            }
        }

        @Override
        public boolean quit() {
            // Dropping readyCallback and canceling the timeout keep a quit thread from running
            // finishLocating() through its timeout.
            readyCallback = null;
            cancelTimeout();
            return super.quit();
        }

        private synchronized void scheduleTimeout() {
            handler = new Handler(getLooper());

            int delay = getDelay();
            if (delay <= 0) {
                // A delay of 0 or less becomes 5000 ms, e.g. when location is restricted.
                delay = 5000;
            }
            if (handler != null && timeoutTask != null) {
                handler.postDelayed(timeoutTask, delay);
            }
        }

        synchronized void cancelTimeout() {
            if (timeoutTask != null) {
                timeoutTask.disable();
                if (handler != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                timeoutTask = null;
            }
            handler = null;
        }

        private class TimeoutTask implements Runnable {

            /**
             * Volatile so that disable() called from another thread is seen by run() on the
             * looper.
             */
            private volatile boolean enabled = true;

            @Override
            public void run() {
                if (enabled) {
                    finishLocating();
                }
            }

            public void disable() {
                this.enabled = false;
            }
        }

    }

    static class LocationConfig {

        @IntRange(from = 0L, to = 2L)
        int foregroundMode;

        @IntRange(from = 0L, to = 2L)
        int backgroundMode;

        /**
         * The interval and delay fields are used as milliseconds, accuracyThreshold is compared
         * with distances in meters, and maxBackoffCount caps the stored failure count.
         */
        int foregroundInterval, fallbackDelay, backgroundInterval, backgroundDelay, foregroundDelay, accuracyThreshold, maxBackoffCount;
    }
}
