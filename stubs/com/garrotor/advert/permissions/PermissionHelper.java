package com.garrotor.advert.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.internal.PermissionChecker;

/**
 * Stand-in for the ad SDK's permission helper (an outside ad service that is not rebuilt). The SDK
 * would show its own permission screen; the stand-in shows none and answers a request at once with
 * the broadcast that screen sends, carrying whether the permission is already held.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** True when the app's manifest asks for the fine location permission. */
    public static boolean usesFineLocation(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (PermissionType.FINE_LOCATION.permission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean hasFineLocation(Context context) {
        return PermissionChecker.hasPermission(context, PermissionType.FINE_LOCATION.permission);
    }

    public static boolean hasCoarseLocation(Context context) {
        return PermissionChecker.hasPermission(context, PermissionType.COARSE_LOCATION.permission);
    }

    public static void request(Context context, PermissionType type, int requestCode) {
        Intent result = new Intent("RequestPermissionActivity.Broadcast");
        result.putExtra("RequestPermissionActivity.BroadCast.RequestCode", requestCode);
        result.putExtra("RequestPermissionActivity.BroadCast.Result", PermissionChecker.hasPermission(context, type.permission));
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }
}
