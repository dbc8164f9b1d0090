/*
 * Records are built on the caller's thread by collect and appended to a shared queue; deliver
 * snapshots that queue and posts it on a worker thread. On success, the main thread removes that
 * snapshot. The delivery field is set by deliver and cleared by onPostExecute or stop, so at most
 * one post is in flight. The advertising fields and config can be swapped at any time: new values
 * affect only records collected later and deliveries started later.
 */
package com.garrotor.advert.delivery;

import android.app.Application;
import android.os.AsyncTask;

import com.garrotor.advert.ApiRequest;
import com.garrotor.advert.ConfigManager;
import com.garrotor.advert.config.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SDK's records (a name, the time, the advertising id) and delivers them to the
 * delivery server of the configuration as one JSON POST {"request_id", "records":[...]}. Records
 * stay queued until a delivery of them succeeds; one delivery runs at a time.
 */
public class DeliveryScheduler implements ConfigManager.ConfigListener {

    private final Application application;
    /**
     * Every read and write of this list synchronizes on the list itself.
     */
    private final List<JSONObject> records = new ArrayList<>();
    private AdvertisingInfo info;
    private SdkConfig config;
    private String advertisingId;
    private boolean foreground;
    private AsyncTask<Void, Void, Boolean> delivery;

    public DeliveryScheduler(Application application, AdvertisingInfo info, SdkConfig config, String advertisingId, boolean foreground) {
        this.application = application;
        this.info = info;
        this.config = config;
        this.advertisingId = advertisingId;
        this.foreground = foreground;
    }

    /**
     * The record captures id, source, flag and foreground state as they are now. Later updates do
     * not change queued records. If building the JSON throws, the record is dropped.
     */
    public void collect(String name, int requestId) {
        try {
            JSONObject record = new JSONObject();
            record.put("name", name == null ? "default" : name);
            record.put("time", System.currentTimeMillis());
            record.put("advertising_id", advertisingId);
            record.put("id_source", info == null ? "" : info.source);
            record.put("limit_ad_tracking", info != null && info.limitAdTracking);
            record.put("foreground", foreground);
            record.put("app", application.getPackageName());
            synchronized (records) {
                records.add(record);
            }
        } catch (JSONException ignored) {
        }
    }

    public void deliver(final int requestId) {
        if (isRunning()) {
            return;
        }
        // The snapshot lets collect keep appending during the post. Records added meanwhile stay
        // queued for the next call.
        final List<JSONObject> batch;
        synchronized (records) {
            if (records.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(records);
        }
        // The URL is read at start, so a config update takes effect only on the next delivery.
        final String url = config.getDeliveryConfig().getUrl();
        delivery = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("request_id", requestId);
                    body.put("records", new JSONArray(batch));
                    ApiRequest.send(url, body.toString());
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean delivered) {
                if (delivered) {
                    synchronized (records) {
                        // Only the sent objects are removed. Records collected during the post
                        // remain.
                        records.removeAll(batch);
                    }
                }
                delivery = null;
            }
        };
        delivery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isRunning() {
        return delivery != null;
    }

    public void stop() {
        if (delivery != null) {
            // After cancel, AsyncTask skips onPostExecute, so delivery is cleared here instead.
            delivery.cancel(false);
            delivery = null;
        }
        synchronized (records) {
            records.clear();
        }
    }

    public void updateAdvertisingInfo(AdvertisingInfo info) {
        this.info = info;
        // setForeground can later replace advertisingId without touching info.
        this.advertisingId = info.id;
    }

    public void setForeground(boolean foreground, String advertisingId) {
        this.foreground = foreground;
        this.advertisingId = advertisingId;
    }

    @Override
    public void updateConfig(SdkConfig config) {
        this.config = config;
    }
}
