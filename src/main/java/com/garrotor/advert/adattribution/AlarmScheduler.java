package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Schedules one-shot broadcasts to VerveSupportReceiver on the elapsed-realtime clock, waking the
 * device.
 */
public class AlarmScheduler {

    /**
     * Another version of scheduleWithoutExtras() which additionally adds extra data
     *
     * @param alarmIntent persistent pending intent
     * @param action an intent filter
     */
    public static PendingIntent schedule(Context context, PendingIntent alarmIntent, long delay, String action, int requestCode, String extraName, String dataString) {
        // Delays under 5000 ms are raised to 5000, so a zero or negative delay fires after about
        // five seconds.
        if (delay < 5000) {
            delay = 5000;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent = new Intent(context, VerveSupportReceiver.class);
                intent.setAction(action);
                intent.putExtra("sign", AlarmScheduler.class.getCanonicalName());

                if (!TextUtils.isEmpty(extraName) && !TextUtils.isEmpty(dataString)) {
                    intent.putExtra(extraName, dataString);
                }
                // The held alarm is cancelled first. With none held, the alarm matching this
                // request code and intent is cancelled instead, so one alarm stays pending per
                // request code and action.
                if (alarmIntent != null) {
                    alarmManager.cancel(alarmIntent);
                }
                else {
                    PendingIntent p = PendingIntent.getBroadcast(context, requestCode, intent, 0);
                    try {
                        alarmManager.cancel(p);
                    } catch (Exception ignored) {}
                }

                // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent is returned with its
                // extras replaced by this intent's extras.
                alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                long nextInterval = SystemClock.elapsedRealtime() + delay;
                // From API 19 set() may be batched, so setExact keeps the requested time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextInterval, alarmIntent);
                }
                else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextInterval, alarmIntent);
                }
            }
            // With no AlarmManager, the given intent comes back unchanged and nothing is
            // scheduled.
            return alarmIntent;
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * The returned pending intent replaces alarmIntent for the next call
     *
     * @param alarmIntent persistent pending intent which will be canceled and replaced with
     *                    a new one if previous exists
     * @param action intent filter
     * @param requestCode a unique code for given context, see {@link Intent#filterEquals(Intent)}
     */
    public static PendingIntent scheduleWithoutExtras(Context context, PendingIntent alarmIntent, long delay, String action, int requestCode) {
        return schedule(context, alarmIntent, delay, action, requestCode, null, null);
    }

    /**
     * A null intent does nothing, and failures are ignored.
     */
    public static void cancel(Context context, PendingIntent alarmIntent) {
        if (alarmIntent != null) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(alarmIntent);
                }
            } catch (Exception ignored) {}
        }
    }
}
