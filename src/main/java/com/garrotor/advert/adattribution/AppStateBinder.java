package com.garrotor.advert.adattribution;

import android.os.Binder;

/**
 * What the support service hands to the SDK that binds to it: the SDK reports the app's state
 * through it to the running service (none for a binder made without a service).
 */
public class AppStateBinder extends Binder {

    private final VerveSupportService service;

    public AppStateBinder(VerveSupportService service) {
        this.service = service;
    }

    public void setAppInBackground(boolean state) {
        if (service != null) {
            service.setAppInBackground(state);
        }
    }
}
