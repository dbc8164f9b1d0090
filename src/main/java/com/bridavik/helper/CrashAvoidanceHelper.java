/*
 * Wraps dialog, toast and resource-string calls so that exceptions they throw are printed and
 * logged instead of reaching the caller. The Activity toast variants post to the UI thread, while
 * the Context variants call Toast on the current thread. The text lookups return null for a null
 * source and a fixed fallback string when the lookup throws.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.bridavik.fragments.base.BaseBridavikFragment;
import com.solronex.helper.UCLogger;

public class CrashAvoidanceHelper {
    private static final String TAG = "CrashAvoidanceHelper";

    /**
     * A null activity throws NullPointerException inside the try, and that exception is only
     * logged.
     */
    public static void showDialog(final Activity activity, final int id) {
        try {
            activity.showDialog(id);
        } catch (Exception e) {
            e.printStackTrace();

            UCLogger.i(TAG, "Show dialog failed " + id);
        }
    }

    public static void showDialog(final Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            UCLogger.i(TAG, "Show dialog failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns silently for a null activity. The try only covers posting the Runnable: when called
     * off the UI thread, an exception from the toast itself happens later on the UI thread,
     * outside this catch.
     */
    public static void showToast(final Activity activity, final String text) {
        if (activity == null) return;

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            UCLogger.i(TAG, "Show toast failed");
            e.printStackTrace();
        }
    }

    public static void showToast(final Activity activity, final int resId) {
        if (activity == null) return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            UCLogger.i(TAG, "Show toast failed");
            e.printStackTrace();
        }
    }

    /**
     * There is no null check here: a null context makes Toast.makeText throw, and the exception is
     * caught and printed.
     */
    public static void showToast(final Context context, final CharSequence text, int duration) {
        try {
            Toast.makeText(context, text, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves the text through getString below, so a failing lookup shows the fallback string as
     * the toast.
     */
    public static void showToast(final Context context, final int resId, int duration) {
        try {
            Toast.makeText(context, getString(context, resId), duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers must handle three outcomes: the text, null for a null context, or the literal
     * "Activity not attached." when the lookup throws, for example for an unknown resource id.
     */
    public static CharSequence getText(Context context, int id) {
        if (context == null)
            return null;

        try {
            return context.getText(id);
        } catch (Exception e) {
            UCLogger.i(TAG, "Get text by id failed");
            e.printStackTrace();

            return "Activity not attached.";
        }
    }

    /**
     * Same contract as the Context overload, but resolved through the fragment's own getText.
     */
    public static CharSequence getText(com.bridavik.fragments.base.BaseBridavikFragment fragment, int id) {
        if (fragment == null)
            return null;

        try {
            return fragment.getText(id);
        } catch (Exception e) {
            UCLogger.i(TAG, "Get text by id failed");
            e.printStackTrace();

            return "Activity not attached.";
        }
    }

    public static String getString(Context context, int id) {
        if (context == null)
            return null;

        try {
            return context.getString(id);
        } catch (Exception e) {
            UCLogger.i(TAG, "Get String by id failed");
            e.printStackTrace();

            return "Activity not attached.";
        }
    }

    /**
     * Same three outcomes as the Context overload, resolved through the fragment's getString.
     */
    public static String getString(BaseBridavikFragment fragment, int id) {
        if (fragment == null)
            return null;

        try {
            return fragment.getString(id);
        } catch (Exception e) {
            UCLogger.i(TAG, "Get String by id failed");
            e.printStackTrace();

            return "Activity not attached.";
        }
    }
}
