/*
 * Decides on each fix request whether a scan should run. It triggers on a 5% random draw, on
 * movement between the two latest fixes when accuracy is good, or when the timer sensor is due for
 * the current motion state. onLocation feeds the distance that shouldTrigger reads. Before a
 * second fix arrives, lastDistance stays at Float.MAX_VALUE, so the movement rule holds whenever
 * accuracy is under 30.
 */
package com.zalsavo.faar.service.location.trigger;

import static java.lang.Math.max;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.gimbal.android.util.Clock;
import com.gimbal.internal.LoggerFactory;
import com.gimbal.logging.Logger;
import com.zalsavo.faar.service.location.Alarm;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationObserver;
import com.zalsavo.faar.service.location.TriggerListener;
import com.zalsavo.faar.service.location.geo.GeoUtils;
import com.zalsavo.faar.service.location.request.FixRequest;
import com.zalsavo.faar.service.location.sensors.AccuracyFilter;
import com.zalsavo.faar.service.location.sensors.MotionSensor;
import com.zalsavo.faar.service.location.sensors.impl.SensorHistory;
import com.zalsavo.faar.service.location.sensors.impl.TimerSensor;

import java.util.List;

public class ScanTrigger implements LocationObserver, TriggerListener {

    private static final Logger LOG = LoggerFactory.getLogger(ScanTrigger.class.getName());

    private final MotionSensor speedSensor;

    private float lastDistance = Float.MAX_VALUE;

    private LocationFix lastFix;

    private final SensorHistory history;

    /**
     * Only shouldTrigger changes this field; onLocation does not.
     */
    private long lastFixTime;

    private final TimerSensor timerSensor;

    private final Clock clock;

    private final AccuracyFilter accuracyFilter;

    private final GeoUtils geoUtils;

    public ScanTrigger(final MotionSensor speedSensor,
            final TimerSensor timerSensor, final SensorHistory history,
            final GeoUtils geoUtils, final AccuracyFilter accuracyFilter,
            final Clock clock) {
        this.speedSensor = speedSensor;
        this.timerSensor = timerSensor;
        this.history = history;
        this.geoUtils = geoUtils;
        this.accuracyFilter = accuracyFilter;
        this.clock = clock;
    }

    // 5% random triggers
    private static final double RANDOM_TRIGGER_PROB = .05;

    private static final double MAX_METERS_TRAVELLED = 20;

    private static final int MAX_ACCURACY = 30;

    @Override
    public final boolean shouldTrigger(final FixRequest fixRequest,
            final List<Alarm> alarms) {
    	// The rules are checked in order and the first true one returns. The movement rule needs a
    	// distance strictly over 20 and an accuracy strictly under 30, in GeoUtils and
    	// AccuracyFilter units.
    	if (Math.random() <= RANDOM_TRIGGER_PROB) {
            return true;
    	} else if ((lastDistance > MAX_METERS_TRAVELLED)
                && (accuracyFilter.getAccuracy(fixRequest) < MAX_ACCURACY)) {
            return true;
    	} else if (timerSensor.isDue(speedSensor.getMotionState())) {
            return true;
        }

        // only records the time when eight minutes passed without a fix or timer event
        final long lastEventTime = max(lastFixTime, timerSensor.getLastTime());
        // This branch never changes the result, which is false here. If both lastFixTime and the
        // timer's last time are 9 minutes old, lastFixTime becomes now and stays put for the next
        // 8 minutes.
        if ((clock.currentTimeMillis() - lastEventTime) > MINUTES.toMillis(8)) {
            lastFixTime = clock.currentTimeMillis();
        }
        return false;
    }

    @Override
    public final void onRequest(final FixRequest request) {
    }

    @Override
    public final void onLocation(final LocationFix fix) {
        // Null fixes are ignored, and the first fix is only stored.
        if (fix != null) {
            if (lastFix != null) {
                // This is the distance of the latest hop only, not the total distance since the
                // last trigger.
                lastDistance = geoUtils.distance(lastFix, fix);
            }

            lastFix = fix;
        }
    }
}
