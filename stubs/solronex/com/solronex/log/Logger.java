package solronex.com.solronex.log;

import android.util.Log;

/**
 * Stand-in for the bid SDK's logger (part of an outside ad service that is not rebuilt): writes to
 * the platform log while enabled.
 */
public final class Logger {

    public static boolean enabled = true;

    private Logger() {
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
