package com.garrotor.advert.permissions;

/**
 * Stand-in for the ad SDK's permission kinds (an outside ad service that is not rebuilt).
 */
public enum PermissionType {
    FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION");

    public final String permission;

    PermissionType(String permission) {
        this.permission = permission;
    }
}
