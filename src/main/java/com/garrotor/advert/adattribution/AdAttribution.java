/*
 * Fetches the advertising ID on a background thread and reports it, or reads the last stored value
 * without waiting. start() runs an AttributionTask on AsyncTask's thread pool. The task asks
 * AdvertisingIdFetcher for the ID, turns the answer into an AttributionResult, stores it through
 * the AttributionProvider that SdkReflector loads, and passes it to the callback in onPostExecute.
 * getInfo() reads that provider's AttributionData back synchronously, which is where the task
 * writes its results.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.model.AttributionResult;
import com.garrotor.advert.data.AttributionEditor;
import com.garrotor.advert.data.AttributionData;
import com.garrotor.advert.data.AttributionProvider;
import com.garrotor.advert.delivery.AdvertisingInfo;
import com.garrotor.advert.internal.AdvertisingIdFetcher;

import java.lang.ref.WeakReference;

public class AdAttribution {

    /**
     * Callback interface that is used by SDK client to find out result of attribution
     */
    public interface AttributionCallback {

        /**
         * Result of attribution
         *
         * @param result advertising ID, limit ad tracking flag and source of the ID
         */
        void onResult(AdvertisingInfo result);

    }

    /**
     * Requests attribution in a background thread.
     *
     * @param callback Listener which informs SDK client about result of attribution. It will be
     *                 invoked on a main thread regardless of thread from which attribution was initiated
     */
    public void start(Context context, Object caller, AttributionCallback callback) {
        // If creating or executing the task throws, the callback gets a fresh default
        // AttributionResult at once, on the calling thread rather than the main thread.
        try {
            AttributionTask task = new AttributionTask(context, this, caller, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Throwable th) {
            if (callback != null) {
                callback.onResult(new AttributionResult());
            }
        }
    }

    /**
     * Returns attribution info without extra delays
     */
    @NonNull
    public static AttributionResult getInfo(@NonNull Context context) {
        // When no provider instance can be loaded, attribution stays null and each field below
        // falls back to false, an empty source and an empty id, so the method never returns null.
        AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
        AttributionData attribution = null;
        if(sdk != null) {
            attribution = sdk.getAttributionData(context);
        }
        AttributionResult result = new AttributionResult();
        result.limitAdTracking = attribution == null ? false : attribution.isLimitAdTracking();
        result.source = attribution == null ? "" : attribution.getSource();
        result.id = attribution == null ? "" : attribution.getId();

        return result;
    }

    /**
     * The task is a static nested class holding weak references, so a pending task does not keep
     * the context, the AdAttribution instance or the caller alive; the callback itself is held
     * strongly.
     */
    private static class AttributionTask extends AsyncTask<Void, Void, AttributionResult> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<AdAttribution> adAttributionRef;
        private final WeakReference<Object> ownerRef;
        private final AttributionCallback callback;

        AttributionTask(Context context, AdAttribution adAttribution, Object owner, AttributionCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.adAttributionRef = new WeakReference<>(adAttribution);
            this.ownerRef = new WeakReference<>(owner);
            this.callback = callback;
        }

        @Override
        protected AttributionResult doInBackground(Void... params) {
            Object owner = ownerRef.get();
            AdAttribution adAttribution = adAttributionRef.get();
            Context context = contextRef.get();

            // If any of the three was collected before the task ran, it returns a default result
            // and neither fetches nor saves anything.
            if (owner == null || context == null || adAttribution == null) {
                return new AttributionResult();
            }

            try {
                // Simply trying to fetch the info
                AdvertisingIdClient.Info adInfo = new AdvertisingIdFetcher().fetch(context);

                AttributionResult result = new AttributionResult();

                // TextUtils.isEmpty also treats a null ID as empty, so both a missing Info and a
                // blank ID take the else branch.
                boolean idUnAvailable = adInfo == null || TextUtils.isEmpty(adInfo.getId());

                if (!idUnAvailable) {

                    // The fetch has succeeded
                    result.id = adInfo.getId();
                    result.limitAdTracking = adInfo.isLimitAdTrackingEnabled();

                    // The source tells whether limit ad tracking is enabled
                    result.source = result.limitAdTracking ? "gr" : "g";

                }
                else {

                    // The ID is unavailable

                    result.source = "v";
                    // The limit-ad-tracking flag is still copied when Info exists but has no ID;
                    // with no Info it keeps AttributionResult's default.
                    if (adInfo != null) {
                        result.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    }

                    result.id = "";

                }

                // The result is stored before it is returned, so a later getInfo() call sees it
                // even if the callback never runs.
                saveAttribution(context, result);
                return result;
            } catch (Throwable ignored) {}

            return new AttributionResult();
        }

        @Override
        protected void onPostExecute(AttributionResult attribution) {
            // The callback is skipped once the caller has been garbage collected, which ties
            // delivery to the caller's lifetime.
            if (ownerRef.get() != null && callback != null) {
                callback.onResult(attribution);
            }
        }

        private void saveAttribution(@NonNull Context context, AttributionResult attribution) {

            AttributionProvider sdk = SdkReflector.loadSdkInstance(context);
            if(null != sdk){
                // Nothing is stored when no provider instance is loaded; otherwise all three
                // values are written and committed together by apply().
                AttributionEditor editor = sdk.getAttributionData(context).edit(context);
                editor.setAdvertisingId(attribution.id);
                editor.setLimitAdTracking(attribution.limitAdTracking);
                editor.setSource(attribution.source);
                editor.apply();
            }
        }
    }
}
