/*
 * Estimates current travel speed as a weighted mean of the speeds between consecutive fixes in
 * LocationHistory. Recent segments weigh more, and slow segments lose weight depending on their
 * duration. When no segment carries any weight, it returns toMph(40).
 */
package com.zalsavo.faar.service.location.speed;

import com.gimbal.android.util.Clock;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.geo.GeoUtils;

import java.util.Iterator;

public final class SpeedEstimator {

    private final Clock clock;

    private final LocationHistory history;

    private final GeoUtils geoUtils;

    private double weightedSum = 0;

    private double weightTotal = 0;

    public SpeedEstimator(final Clock clock, final LocationHistory history,
            final GeoUtils geoUtils) {
        this.clock = clock;
        this.history = history;
        this.geoUtils = geoUtils;
    }

    public synchronized double estimateSpeed() {
        weightedSum = 0;
        weightTotal = 0;

        final Iterator<LocationFix> i = history.getLocations().iterator();

        // An empty history makes this next() throw NoSuchElementException; a single fix produces
        // no segment, so the fallback is returned.
        LocationFix previous = i.next();

        while (i.hasNext()) {
            final LocationFix current = i.next();

            final long transitTime = current.getTimestamp() - previous.getTimestamp();

            // Equal or out-of-order timestamps are skipped, which keeps the division below from
            // ever using zero.
            if (transitTime > 0) {
                final double distance = geoUtils.distance(current, previous);

                final long age = (clock.currentTimeMillis() - current.getTimestamp()) / 1000 / 60;

                // GeoUtils distance per millisecond, times 1000, gives distance per second.
                double speed = distance / transitTime * 1000;

                // Age is counted in whole minutes and gives a linear decay: age 1 gives 1.0, age
                // 16 gives 0.5, and 31 or more gives 0. Age 0 gives 31/30, slightly above 1.
                final double ageFactor = Math.max(31.0 - age, 0) / 30;
                double speedFactor = 1;

                // Segments faster than toMph(20) keep full weight. Slower ones are halved if they
                // lasted under 5 minutes, quartered if over 15 minutes, and kept whole in between.
                if ((speed > toMph(20))) {
                    // fast movement keeps the full weight
                } else if (transitTime < 60 * 5 * 1000) {
                    speedFactor = .5;
                } else if (transitTime > 60 * 15 * 1000) {
                    speedFactor = .25;
                }

                final double dataPointFactor = ageFactor * speedFactor;
                weightedSum += speed * dataPointFactor;
                weightTotal += dataPointFactor;
            }

            previous = current;
        }

        if (weightTotal < 1e-9) {
            return toMph(40);
        } else {
            return weightedSum / weightTotal;
        }
    }

    public static double toMph(final double mph) {
        final int secondsPerHour = 3600;
        // For example, toMph(20) = 20 × 1620 / 3600 = 9.0 and toMph(40) = 18.0.
        return (mph * 1620) / secondsPerHour;
    }
}
