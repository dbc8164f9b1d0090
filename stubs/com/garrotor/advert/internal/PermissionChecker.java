package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

/**
 * Stand-in for the ad SDK's permission and settings checks (an outside ad service that is not
 * rebuilt). Location is allowed when the app holds a location permission and the SDK's permission
 * mode is not 0 (off); with only the coarse permission, location is restricted. The SDK never uses
 * the job scheduler and never logs ads.
 */
public final class PermissionChecker {

    private static Context appContext;
    private static int permissionMode = 1;

    private PermissionChecker() {
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application context the SDK was initialized with, or null. */
    public static Context getContext() {
        return appContext;
    }

    public static void setPermissionMode(int mode) {
        permissionMode = mode;
    }

    public static boolean useJobScheduler(Context context) {
        return false;
    }

    public static boolean isLoggingEnabled(Context context) {
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationAllowed(Context context) {
        return permissionMode != 0 && (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION"));
    }

    public static boolean isLocationRestricted(Context context) {
        return !hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    /** The SDK's own location binder is never active in the stand-in. */
    public static boolean isLocationActive(Context context) {
        return false;
    }

    public static boolean isProviderEnabled(Context context, LocationManager manager, String provider) {
        try {
            return manager != null && manager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isProviderEnabled(context, manager, LocationManager.GPS_PROVIDER)
                || isProviderEnabled(context, manager, LocationManager.NETWORK_PROVIDER);
    }

    /** A string from the app's manifest meta-data, or null. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            return data == null ? null : data.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
