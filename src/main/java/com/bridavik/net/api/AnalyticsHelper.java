/*
 * Sends analytics to Flurry through one lazily created instance, and skips almost every Flurry
 * call when BridavikPreferences reports the user as an EU citizen; identifyActiveUser is the only
 * method that calls Flurry without that check. init builds the agent with the app's API key,
 * startSession and endSession change the session only when it is not already in the wanted state,
 * and event, postParams and identify log only while a session is active. trackReferrer saves
 * install-referrer parameters to their own preferences file and then logs them through event.
 * asMap turns alternating key/value arguments into the String map that the logging methods take.
 */
package com.bridavik.net.api;

import android.content.Context;

import com.jalrino.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.flurry.android.FlurryAgent;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper singleton for calling Flurry analytics API.
 * Use when calling functions of {@link FlurryAgent}.
 */
public class AnalyticsHelper {
    /**
     * Because this is true, asMap never throws AssertionError for an odd number of arguments.
     */
    private static final boolean assertionsOff = true;

    private static AnalyticsHelper instance;
    private AnalyticsHelper() {}

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null)
            instance = new AnalyticsHelper();
        return instance;
    }

    public void init(BridavikApplication application) {
        // EU users get no agent at all, which is why every later call must check the same flag
        // before touching Flurry.
        if (!BridavikPreferences.isEUCitizen()) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withCaptureUncaughtExceptions(true)
                    .build(application, BridavikCustomization.getFlurryApiKey());
        } else {
            UCLogger.i("GDPR", "GDPR: user is EU citizen, not going to init AnalyticsHelper");
        }
    }

    public void startSession(Context context) {
        if (!BridavikPreferences.isEUCitizen() && !FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession(context);
        }
    }

    public void endSession(Context context) {
        if (!BridavikPreferences.isEUCitizen() && FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(context);
        }
    }

    public void event(String event, Map<String, String> params) {
        if (!BridavikPreferences.isEUCitizen()) {
            // A null params is replaced by an empty map, so logEvent always gets a map; an event
            // logged with no active session is dropped, not queued.
            if(params == null){
                params = Collections.emptyMap();
            }

            if (FlurryAgent.isSessionActive())
                FlurryAgent.logEvent(event, params);
        }
    }

    public void postParams(Map<String, String> params) {
        if (!BridavikPreferences.isEUCitizen() && FlurryAgent.isSessionActive())
            FlurryAgent.logEvent("app config", params);
    }

    /** Name of the preferences that keep the install referrer's parameters. */
    public static final String REFERRER_PREFS = "install_referrer";

    /**
     * Keeps the parameters the store handed over at install (campaign, source ...) and reports them
     * as an "install referrer" event where analytics are allowed.
     */
    public void trackReferrer(Map<String, String> params) {
        // clear() removes the values of any earlier referrer so the file holds only the newest
        // set; commit() writes it before the event is logged; a null params throws
        // NullPointerException in the loop.
        android.content.SharedPreferences.Editor editor = BridavikApplication.getApp()
                .getSharedPreferences(REFERRER_PREFS, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        event("install referrer", params);
    }

    public void identify(String uid) {
        if (!BridavikPreferences.isEUCitizen() && FlurryAgent.isSessionActive())
            FlurryAgent.setUserId(uid);
    }

    /**
     * Reads arguments in key, value order and stores both with toString(); for example asMap("a",
     * 1, "b", null) gives {a=1} because a pair with a null key or value is skipped; an odd count
     * makes data[i+1] throw ArrayIndexOutOfBoundsException on the last key.
     */
    public static HashMap<String,String> asMap(final Object ... data) {
        if (assertionsOff == false && data.length %2 != 0)
            throw new AssertionError();

        final HashMap<String, String> map = new HashMap<>(data.length/2);
        for (int i=0;i<data.length;i+=2) {
            if (data[i+1] == null || data[i] == null){
                continue;
            }
            map.put(data[i].toString(), data[i+1].toString());
        }
        return map;
    }
    /**
     * Sets the Flurry user id to the MD5 of the active account's numeric id, or to null when no
     * account is active.
     */
    protected static void identifyActiveUser() {
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        if (account != null) {
            FlurryAgent.setUserId(SimpleMD5.MD5(String.valueOf(account.getUserId())));
        } else {
            FlurryAgent.setUserId(null);
        }
    }
}
