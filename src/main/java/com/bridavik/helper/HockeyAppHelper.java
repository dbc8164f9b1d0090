/*
 * Registers the crash reporter for an activity with the app's key, attaching the active account's
 * user name when one can be read and "--" otherwise.
 */
package com.bridavik.helper;

import android.app.Activity;

import com.jalrino.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.hockeyapp.android.CrashManager;
import com.bridavik.net.hockeyapp.android.CrashManagerListener;

public class HockeyAppHelper {


    public static void setup(Activity activity, BridavikApplication application) {

        TwitterAccount tw = null;

        try {
            tw = AccountManager.getInstance().getActiveAccount();
        } catch (Exception e) {
            // no active account; register without a user name
        }

        // The listener answers false whenever crashes are found and is passed to register together
        // with the key.
        CrashManagerListener listener = new CrashManagerListener() {
            @Override
            public Boolean onCrashesFound() {
                return false;
            }
        };

        // A null account, whether none is active or the lookup threw, falls to the "--" user name.
        if (tw != null)
            CrashManager.register(activity, BridavikCustomization.HOCKEYAPP_KEY, listener, tw.getUsername());
        else
            CrashManager.register(activity, BridavikCustomization.HOCKEYAPP_KEY, listener, "--");
    }

}
