/*
 * Process-wide singleton that counts ad requests and the successes and failures of each ad network
 * in named AtomicLong counters, then logs a summary with percentages. Each counter operation does
 * nothing unless the static ENABLE flag is true. The keys only exist after clear() has run with
 * ENABLE set, so the flag must be enabled and clear() called before counting or flushing.
 */
package com.bridavik.helper;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AdsLogger {

    /**
     * Static switch, false by default, checked on every clear, increment and flush.
     */
    public static boolean ENABLE;
    public static String TAG = "AdsLogger";
    private static AdsLogger instance = new AdsLogger();

    /**
     * Counters keyed by fixed names; increments change the AtomicLong in place, so only clear()
     * changes the map itself.
     */
    HashMap<String, AtomicLong> counters;

    private AdsLogger() {
        counters = new HashMap<String, AtomicLong>();
        clear();
    }

    public static AdsLogger getInstance() {
        return instance;
    }

    public void clear() {
        if (ENABLE) {
            counters.clear();
            counters.put("requests_count", new AtomicLong(0));
            counters.put("admarvel_count", new AtomicLong(0));
            counters.put("verve_count", new AtomicLong(0));
            counters.put("admob_count", new AtomicLong(0));

            counters.put("fail_count", new AtomicLong(0));
            counters.put("admarvel_fail_count", new AtomicLong(0));
            counters.put("verve_fail_count", new AtomicLong(0));
            counters.put("admob_fail_count", new AtomicLong(0));
        }
    }

    /**
     * The key must be one of those created in clear().
     */
    private void inc(String key) {
        if (ENABLE) {
            counters.get(key).addAndGet(1L);
        }
    }

    /**
     * Does no ENABLE check; it is only called from within flush's enabled branch.
     */
    private long get(String key) {
        return counters.get(key).get();
    }

    public void logRequest() {
        inc("requests_count");
    }

    public void logAdmarvel() {
        inc("admarvel_count");
    }

    public void logVerve() {
        inc("verve_count");
    }

    public void logAdMob() {
        inc("admob_count");
    }

    public void logAdmarvelFail() {
        inc("admarvel_fail_count");
    }

    public void logVerveFail() {
        inc("verve_fail_count");
    }

    public void logAdMobFail() {
        inc("admob_fail_count");
    }

    public void logFail() {
        inc("fail_count");
    }


    /**
     * Returns early when no requests were logged, which avoids dividing by zero. Percentages are
     * integer and truncated, e.g. 7 requests with 3 admob and 1 admob failure give (3 - 1) * 100 /
     * 7 = 28. Counters are not reset here.
     */
    public void flush() {
        if (ENABLE) {
            long totalCount = get("requests_count");
            if (totalCount == 0)
                return;
            long failCount = get("fail_count");

            long admarvel = get("admarvel_count");
            long admarvelFail = get("admarvel_fail_count");
            long admarvelPercentage = ((admarvel - admarvelFail) * 100 / totalCount);

            long verve = get("verve_count");
            long verveFail = get("verve_fail_count");
            long versePercentage = ((verve - verveFail) * 100 / totalCount);

            long admob = get("admob_count");
            long admobFail = get("admob_fail_count");
            long admobPercentage = ((admob - admobFail) * 100 / totalCount);

            long failPercentage = (failCount * 100 / totalCount);

            Log.i(TAG, "Ads statistics: \n\t"
                            + " requests count: " + totalCount + ", fails count: " + failCount
                            + "\n\t admarvel requests count: " + admarvel + ", admarvel fails count: " + admarvelFail
                            + "\n\t verve requests count: " + verve + ", verve fails count: " + verveFail
                            + "\n\t admob requests count: " + admob + ", admob fails count: " + admobFail
                            + "\n_______________________________________"
                            + "\n\t summary: \n\t requests count: " + totalCount + ", success counts: " + (totalCount - failCount)
                            + ", amount: " + ((totalCount - failCount) * 100 / totalCount) + "%"
                            + "\n\t admarvell success requests: " + admarvelPercentage + "%"
                            + "\n\t verve success requests: " + versePercentage + "%"
                            + "\n\t admob success requests: " + admobPercentage + "%"
                            + "\n\t fails: " + failPercentage + "%"
                            + "\n"
            );
        }
    }
}
