package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.config.AdResponse;
import com.garrotor.advert.config.SdkConfig;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad SDK's configuration base class (an outside ad service that is not rebuilt).
 * It keeps the last configuration the SDK's config server sent (as its JSON, in the SDK's
 * preferences), hands an answer to the subclass and to the registered listeners, and asks the
 * subclass to retry after a failure or to refresh a day later.
 */
public abstract class ConfigManager {

    /** Parts of the SDK that follow each new configuration. */
    public interface ConfigListener {
        void updateConfig(SdkConfig config);
    }

    private static final String PREFS = "verve_sdk_config";
    private static final long REFRESH_MILLIS = 24L * 60 * 60 * 1000;
    private static final long RETRY_MILLIS = 60L * 1000;

    private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    /** The stored configuration, or the defaults when none was received yet. */
    public static SdkConfig getConfig(Context context) {
        String json = prefs(context).getString("config", null);
        return json == null ? SdkConfig.defaults() : SdkConfig.fromJson(json);
    }

    protected void saveConfig(Context context, SdkConfig config) {
        prefs(context).edit().putString("config", config.toJson()).apply();
    }

    /** Arms the next refresh of the configuration. */
    protected void requestConfig(Context context) {
        scheduleRetry(REFRESH_MILLIS);
    }

    protected void addConfigListener(ConfigListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A response with a configuration is loaded and, when it differs from the stored one, reported
     * as a change; one without is retried later, the wait doubling with each retry up to an hour.
     */
    protected void handleResponse(Context context, AdResponse response, int retryCount) {
        SdkConfig updated = response == null ? null : response.getPrimaryConfig();
        if (updated == null) {
            scheduleRetry(Math.min(RETRY_MILLIS << Math.min(Math.max(retryCount, 0), 6), 60 * RETRY_MILLIS));
            return;
        }
        SdkConfig old = getConfig(context);
        onConfigLoaded(updated);
        for (ConfigListener listener : listeners) {
            listener.updateConfig(updated);
        }
        if (!old.toJson().equals(updated.toJson())) {
            onConfigChanged(old, updated, retryCount);
        }
    }

    /** The delivery queue follows the configuration by itself; the stand-in only logs the mode. */
    protected void updateQueue(SdkConfig config, SdkConfig old) {
        SdkLog.info("queue mode " + config.getQueueConfig().getMode());
    }

    protected abstract void onConfigLoaded(SdkConfig config);

    protected abstract void onConfigChanged(SdkConfig old, SdkConfig updated, int retryCount);

    protected abstract void scheduleRetry(long millis);

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
