package com.garrotor.advert.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration as its config server sends it, kept as the JSON it came in:
 * {"delivery":{"enabled","url","countries"}, "queue":{"mode"}, "tracking":{"mode"}, "log":{"level"},
 * "location":{"permission_mode", "foreground_interval", "background_interval", "foreground_delay",
 * "background_delay", "fallback_delay", "accuracy_threshold", "max_backoff"}} (times in ms, the
 * threshold in metres). Missing parts take the defaults: delivery off, location allowed.
 */
public class SdkConfig {

    private final JSONObject json;
    private final DeliveryConfig delivery;

    private SdkConfig(JSONObject json) {
        this.json = json;
        this.delivery = new DeliveryConfig(part("delivery"));
    }

    public static SdkConfig defaults() {
        return new SdkConfig(new JSONObject());
    }

    /** The configuration in the given JSON; throws IllegalArgumentException for malformed JSON. */
    public static SdkConfig fromJson(String text) {
        try {
            return new SdkConfig(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toJson() {
        return json.toString();
    }

    private JSONObject part(String name) {
        JSONObject part = json.optJSONObject(name);
        return part == null ? new JSONObject() : part;
    }

    public DeliveryConfig getDeliveryConfig() {
        return delivery;
    }

    public QueueConfig getQueueConfig() {
        return new QueueConfig(part("queue").optInt("mode", 0));
    }

    public TrackingConfig getTrackingConfig() {
        return new TrackingConfig(part("tracking").optInt("mode", 0));
    }

    public LogConfig getLogConfig() {
        return new LogConfig(part("log").optInt("level", 0));
    }

    public LocationSettings getLocationConfig() {
        return new LocationSettings(part("location"));
    }

    public static class TrackingConfig {
        private final int mode;

        TrackingConfig(int mode) {
            this.mode = mode;
        }

        /** 0 to 2: the location mode of the SDK's location provider. */
        public int getMode() {
            return mode;
        }
    }

    public static class LogConfig {
        private final int level;

        LogConfig(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    /** How often and how long the SDK looks for the device's location. */
    public static class LocationSettings {
        public final int permissionMode, foregroundInterval, backgroundInterval, foregroundDelay,
                backgroundDelay, fallbackDelay, accuracyThreshold, maxBackoffCount;

        LocationSettings(JSONObject json) {
            permissionMode = json.optInt("permission_mode", 1);
            foregroundInterval = json.optInt("foreground_interval", 15 * 60 * 1000);
            backgroundInterval = json.optInt("background_interval", 60 * 60 * 1000);
            foregroundDelay = json.optInt("foreground_delay", 10000);
            backgroundDelay = json.optInt("background_delay", 10000);
            fallbackDelay = json.optInt("fallback_delay", 10000);
            accuracyThreshold = json.optInt("accuracy_threshold", 100);
            maxBackoffCount = json.optInt("max_backoff", 5);
        }

        public int getPermissionMode() {
            return permissionMode;
        }
    }
}
