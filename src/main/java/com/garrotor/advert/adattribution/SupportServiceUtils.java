/*
 * Static helpers around VerveSupportService: starting it with a sender "sign" extra that the
 * service checks against its allowed senders, and reading and writing the partner keyword in the
 * SDK's settings. Both start methods do nothing when JobScheduler is in use. The keyword is read
 * from stored settings first and from manifest metadata second.
 */
package com.garrotor.advert.adattribution;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.advert.internal.PermissionChecker;
import com.garrotor.advert.data.AttributionProvider;

/**
 * This contains public static utility functions to support the VerveSupportService.
 */
public class SupportServiceUtils {
    /**
     * Uses the application context so the intent does not hold on to an activity, and sets the
     * start action that marks the service as running.
     */
    public static boolean startSupportService(Context context, String sign) {
        if (PermissionChecker.useJobScheduler(context)) {
            return false;
        }

        final Context appContext = context.getApplicationContext();

        final Intent service = new Intent(appContext, VerveSupportService.class);
        service.setAction(VerveSupportService.ACTION_START_SUPPORT_SERVICE);

        return startSupportService(appContext, sign, service);
    }

    /**
     * Returns true only if startService returned a component. It returns false when JobScheduler
     * is used, or when the start throws, since that exception is swallowed.
     */
    public static boolean startSupportService(Context context, String sign, Intent service) {
        if (PermissionChecker.useJobScheduler(context)) {
            return false;
        }

        ComponentName result = null;

        try {
            service.putExtra("sign", sign);
            result = context.getApplicationContext().startService(service);
        } catch (Exception ignore) {
        }

        return (result != null);
    }

    /**
     * Stores the partner keyword in the SDK's settings
     */
    @Keep
    static void storePartnerKeyword(@NonNull Context context, String partnerKeyword){

        // A null or empty keyword is never stored. The same happens silently when the SDK settings
        // cannot be loaded.
        if (!TextUtils.isEmpty(partnerKeyword)){

            AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
            if (sdk != null) {
                sdk.getPartnerSettings(context)
                        .edit(context).setPartnerKeyword(partnerKeyword)
                        .save();
            }
        };
    }

    /**
     * Gets the partner keyword
     */
    @Nullable
    public static String getPartnerKeyword(@NonNull Context context){

        // Get partner keyword from the SDK's stored settings
        String partnerKeyword = null;
        AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
        if (sdk != null) {
            partnerKeyword = sdk.getPartnerSettings(context).getPartnerKeyword();
        }

        // Example: if the stored keyword is "", the metadata value under PARTNER_KEYWORD is
        // returned instead. The result can still be null.
        if (TextUtils.isEmpty(partnerKeyword)) {
            // Fall back to metadata
            partnerKeyword = PermissionChecker.getMetaData(context, VerveSupportService.PARTNER_KEYWORD);
        }
        return partnerKeyword;
    }

    /**
     * Always returns false.
     */
    public static boolean isAdLoggingEnabled(@NonNull Context context) {

        return false;
    }

    /**
     * Has no effect.
     */
    public static void overrideAdLogging(@NonNull Context context, boolean enabled) {
    }
}
