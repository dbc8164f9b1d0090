package com.gimbal.android.util;

/**
 * Stand-in for the Gimbal SDK's clock (an outside SDK that is not served): the system time.
 */
public class Clock {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
