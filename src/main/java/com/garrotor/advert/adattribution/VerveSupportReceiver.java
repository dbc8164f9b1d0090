/*
 * Forwards support broadcasts to VerveSupportService, but only while the SDK is on. When
 * JobScheduler is in use, it schedules a job instead of forwarding. Known actions become a service
 * intent with the same action, and a collect action also carries a collection name. Any other
 * action, including a null intent, starts the service with this class's name as the sender sign.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.JobLauncher;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.LocationLogger;
import com.garrotor.advert.internal.PermissionChecker;

/**
 * Receives intents and, while the SDK is on, forwards the supported actions
 * to the VerveSupportService.
 */
public final class VerveSupportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!VerveAdSDK.isOn(context)) {
            return;
        }

        if (PermissionChecker.useJobScheduler(context)) {
            // This happens for every action, so under JobScheduler the action itself is not
            // forwarded.
            JobLauncher.schedule(context, 4000, 60000L);
            return;
        }

        final String action = intent != null ? intent.getAction() : null;
        Intent service = null;

        if (VerveSupportService.ACTION_START_COLLECT.equals(action)) {
            service = new Intent(context, VerveSupportService.class);
            // See if we've received a name for the collection.
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The name travels as COLLECT_NAME, which AttributionManager.handleCommand reads
                // and passes to collect; an empty name is left out.
                String name = bundle.getString("PayloadCollect");
                if (!TextUtils.isEmpty(name)) {
                    service.putExtra(VerveSupportService.COLLECT_NAME, name);
                }
            }
        } else if (VerveSupportService.ACTION_START_DELIVER.equals(action) ||
                   VerveSupportService.ACTION_START_LOCATION_REQUEST.equals(action) ||
                   VerveSupportService.ACTION_REQUEST_CONFIGURATION.equals(action) ||
                   VerveSupportService.ACTION_REQUEST_FORCE_DELIVER.equals(action)) {
            service = new Intent(context, VerveSupportService.class);
        } else {
            // The canonical name of this class is one of the senders that VerveSupportService
            // accepts.
            SupportServiceUtils.startSupportService(context, this.getClass().getCanonicalName());
        }

        if (service != null) {
            service.setAction(action);

            LocationLogger.getInstance().startService(context, service);
        }
    }
}
