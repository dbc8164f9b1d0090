package com.garrotor.advert.adattribution;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.LocationLogger;

import java.util.ArrayList;

/**
 * The main service that supports Verve's delivery and collection service.
 *
 */
public final class VerveSupportService extends Service {

    /**
     * Store partner keyword
     */
    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";

    public static final String ACTION_START_SUPPORT_SERVICE = "start_support_service";
    public static final String ACTION_START_COLLECT = "start_collect";
    public static final String ACTION_START_DELIVER = "start_deliver";
    public static final String ACTION_START_LOCATION_REQUEST = "start_location_request";
    public static final String ACTION_REQUEST_CONFIGURATION = "request_configuration";
    public static final String ACTION_REQUEST_FORCE_DELIVER = "force_deliver";
    public static final String ACTION_STOP_SERVICE = "stop_service";

    public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
    public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;
    public static final String COLLECT_NAME = "collect_name";

    /**
     * Static, so it reflects the last service instance. It is cleared in onDestroy.
     */
    private static boolean running;

    /**
     * Returns if the service is running or not
     * @return true if the service is running, false otherwise.
     */
    public static boolean isRunning() {
        return running;
    }

    private AttributionManager attribution;
    private final ArrayList<String> allowedSenders = new ArrayList<>();

    /**
     * Returns an AppStateBinder if the intent has the "VerveAdSDK" flag set.
     * @param p_intent The intent for the binding.
     * @return An AppStateBinder, or null if the flag is not set.
     */
    @Override public IBinder onBind(final Intent p_intent) {
        // Binding needs the VerveAdSDK boolean extra. Any other bind gets null.
        return p_intent.getBooleanExtra("VerveAdSDK", false) ? new AppStateBinder(this) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get valid senders
        allowedSenders.add(AlarmScheduler.class.getCanonicalName());
        allowedSenders.add(VerveSupportReceiver.class.getCanonicalName());
        allowedSenders.add(AdView.class.getCanonicalName());
        allowedSenders.add(VerveAdSDK.class.getCanonicalName());
        allowedSenders.add(LocationLogger.class.getCanonicalName());

        // Start attribution cycle
        attribution = new AttributionManager(getApplication());
        // A failed start stops the service. On success it stays alive and waits for commands.
        attribution.start(new AttributionManager.LifecycleListener() {
            @Override
            public void onSuccess() {
                // Wait for commands
            }

            @Override
            public void onFailure() {
                stopSelf();
            }
        });
    }

    /**
     * Helper function for handling Intents
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            // Intent is automatically assumed to be ACTION_START_SUPPORT_SERVICE
            intent = new Intent(ACTION_START_SUPPORT_SERVICE);
        }

        final String action = intent.getAction();

        // This is set before the sender check, so a start intent marks the service running
        // whatever its sign.
        if (!running && ACTION_START_SUPPORT_SERVICE.equals(action)) {
            running = true;
        }

        // Check sender before executing commands
        if (!allowedSenders.contains(intent.getStringExtra("sign"))) {
            // Intents whose sign is absent or not listed are ignored, stop requests included. A
            // null intent becomes an unsigned start intent, so it sets running and then stops
            // here.
            return;
        }

        // The service also stops itself as soon as the SDK has been switched off.
        if (ACTION_STOP_SERVICE.equals(action) || !VerveAdSDK.isOn(this)) {
            stopSelf();
            return;
        }

        if (running) {
            // Handle
            attribution.handleCommand(intent, action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        handleIntent(intent);
        // With START_STICKY the system restarts the service after it is killed and may deliver a
        // null intent, which handleIntent accepts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before shutdown so that isRunning already reports false during teardown.
        running = false;
        attribution.shutdown();
        attribution = null;
    }

    /**
     * Passes the given state to the attribution manager.
     * @param p_available The state passed on.
     */
    public void setAppInBackground(boolean p_available)
    {
        // Pass status to attribution manager
        attribution.setAppInForeground(p_available);
    }

    /**
     * A trusted sender is added once. An untrusted one is not added, but its keyword is still
     * applied.
     */
    void startWithSender(String partnerKeyword, String sender, boolean trustedSender) {
        // Check trusted sender before
        if (trustedSender && !allowedSenders.contains(sender)) {
            allowedSenders.add(sender);
        }

        attribution.overrideKeyword(partnerKeyword);
    }
}
