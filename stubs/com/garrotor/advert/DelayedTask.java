package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's timer task: runs run() on the main thread after a delay, once or
 * repeatedly, until cancelled.
 */
public abstract class DelayedTask implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long repeatMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            DelayedTask.this.run();
            if (repeatMillis > 0) {
                handler.postDelayed(this, repeatMillis);
            }
        }
    };

    public void schedule(long delayMillis) {
        cancel();
        handler.postDelayed(tick, delayMillis);
    }

    public void scheduleRepeating(long periodMillis) {
        cancel();
        repeatMillis = periodMillis;
        handler.postDelayed(tick, periodMillis);
    }

    public void cancel() {
        repeatMillis = 0;
        handler.removeCallbacks(tick);
    }
}
