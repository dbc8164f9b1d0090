package com.zalsavo.faar.service.location.sensors.impl;

import com.gimbal.android.util.Clock;

/**
 * Stand-in for the location SDK's scan timer (an outside SDK that is not rebuilt): a scan is due
 * once the interval for the motion state (the last one for higher states) has passed since the
 * last due scan.
 */
public class TimerSensor {

    private final Clock clock;
    private final long[] intervalsByState;
    private long lastTime;

    public TimerSensor(Clock clock, long... intervalsByState) {
        this.clock = clock;
        this.intervalsByState = intervalsByState;
        this.lastTime = clock.currentTimeMillis();
    }

    public boolean isDue(int motionState) {
        long interval = intervalsByState[Math.max(0, Math.min(motionState, intervalsByState.length - 1))];
        long now = clock.currentTimeMillis();
        if (now - lastTime >= interval) {
            lastTime = now;
            return true;
        }
        return false;
    }

    public long getLastTime() {
        return lastTime;
    }
}
