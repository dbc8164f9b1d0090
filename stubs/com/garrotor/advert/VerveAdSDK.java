package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.data.AttributionProvider;
import com.garrotor.advert.internal.PermissionChecker;

/**
 * Stand-in for the ad SDK's entry class (an outside ad service that is not rebuilt). It keeps
 * whether the host app initialized the SDK and switched it on, and hands out the SDK's settings
 * store; it serves no ads.
 */
public final class VerveAdSDK {

    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    private static final String PREFS = "verve_sdk_state";
    private static VerveAdSDK instance;
    private static AttributionProvider provider;
    private int logLevel;

    private VerveAdSDK() {
    }

    /**
     * The running SDK; throws IllegalStateException before initialize().
     */
    public static VerveAdSDK instance() {
        if (instance == null) {
            throw new IllegalStateException("VerveAdSDK is not initialized");
        }
        return instance;
    }

    /**
     * Stores the partner keyword and the on/off switch (1 = on), then reports the running SDK.
     */
    public static void initialize(Context context, String partnerKeyword, int on, InitializationListener listener) {
        Context app = context.getApplicationContext();
        PermissionChecker.setContext(app);
        prefs(app).edit().putBoolean("initialized", true).putBoolean("on", on == 1).apply();
        if (partnerKeyword != null && partnerKeyword.length() > 0) {
            k(app).getPartnerSettings(app).edit(app).setPartnerKeyword(partnerKeyword).save();
        }
        instance = new VerveAdSDK();
        if (listener != null) {
            listener.onInitialized(instance);
        }
    }

    public static boolean isInitialized(Context context) {
        return prefs(context).getBoolean("initialized", false);
    }

    public static boolean isOn(Context context) {
        return prefs(context).getBoolean("on", false);
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Whether the SDK asks for the location permission itself: the stand-in never does.
     */
    public boolean handleLocationPermission(Context context) {
        return false;
    }

    /** The SDK's settings store, read by the bundled code through reflection. */
    private static synchronized AttributionProvider k(Context context) {
        if (provider == null) {
            provider = new AttributionProvider();
        }
        return provider;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
