/*
 * Refresh policy with a fixed interval of one day.
 */
package com.garrotor.advert.config;

import java.util.concurrent.TimeUnit;

public class DailyRefreshPolicy extends RefreshPolicy {

    DailyRefreshPolicy(String label) {
        super(label);
    }

    @Override
    long getInterval() {
        // TimeUnit.DAYS.toMillis(1) gives 86,400,000 ms.
        return TimeUnit.DAYS.toMillis(1);
    }
}
