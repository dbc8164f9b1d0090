/*
 * Pushes each stored account's notification settings to a remote sync service in the background.
 * saveSettings checks a preferences gate and then starts one AsyncTask per account. Each task
 * reads the account's current push settings back from the service through readConfig and saves
 * them again through BridavikSyncAPI. The task's Boolean result goes to handleResult, which does
 * nothing beyond AsyncTask's default.
 */
package com.bridavik.helper;

import android.util.Log;

import com.jalrino.BridavikApplication;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridavikSyncAPIHelper {
    private static final String TAG = "BridavikSyncAPIHelper";

    public BridavikSyncAPIHelper() {
    }

    /**
     * Runs its work on a worker thread. Each instance is executed once with a single account,
     * because an AsyncTask instance cannot be executed twice.
     */
    private class SaveSettingsToBridavikSyncServiceTask extends AsyncTask<TwitterAccount, Void, Boolean> {

        @Override
        protected Boolean doInBackground(TwitterAccount... accounts) {
            return saveAccountSettings(accounts);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Returns null when the response has no "push" object or push is off for the account. Any
         * exception is printed and swallowed, so a failure after the map is created returns only
         * the entries put so far.
         */
        private HashMap<String, Object> readConfig(TwitterAccount account) {
            HashMap<String, Object> config = null;

            try {
                JSONObject obj = BridavikSyncAPI.doGetSettingsFromBridavikSyncService(account);
                if (obj.has("push") && account.isPushNotificationsEnabled()) {
                    config = new HashMap<>();

                    JSONObject result = obj.getJSONObject("push");

                    config.put("retweets", result.getBoolean("retweets"));
                    config.put("quotes", result.getBoolean("quotes"));
                    config.put("mentions", result.getString("mentions"));
                    config.put("favorites", result.getBoolean("favorites"));
                    config.put("follow", result.getBoolean("follow"));
                    config.put("messages", result.getBoolean("messages"));

                    // Sleep hours come from the top-level object, not from "push", and are stored
                    // as strings with a leading plus: 22 becomes "+22".
                    config.put("sleep_from", "+" + obj.getInt("sleep_from"));
                    config.put("sleep_until", "+" + obj.getInt("sleep_until"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return config;
        }

        /**
         * Only the first account is used. Returns false only when there are no credentials, and
         * true in every other case, including when sitestream or push is off or the save throws
         * IOException or JSONException.
         */
        protected Boolean saveAccountSettings(TwitterAccount... accounts) {
            TwitterAccount account = accounts[0];
            if (account.hasCredentials() == false) {
                return false;
            }

            if (account.isSitestreamEnabled() && account.isPushNotificationsEnabled()) {
                try {
                    HashMap<String, Object> config = readConfig(account);
                    if (config != null) {
                        Log.e(TAG, config.toString());
                    }

                    // config can be null here when readConfig found no push settings or failed
                    // before building the map.
                    BridavikSyncAPI.doSaveSettingsToBridavikSyncService(account, config);
                    return true;
                } catch (JSONException ignored) {
                } catch (IOException ignored) {
                }
            }
            return true;
        }

        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

        }
    }

    public boolean isTimeToSaveSettings() {
        return BridavikApplication.getApp().getPrefs().isTimeToRunBridavikSyncAPIHelper();
    }

    /**
     * Does nothing until the preferences say it is time, or when there are no accounts. The tasks
     * run independently and their results are not collected.
     */
    public void saveSettings() {
        if (!isTimeToSaveSettings()) {
            return;
        }

        List<TwitterAccount> accounts = AccountManager.getInstance().getAccounts();
        if ((accounts == null) || accounts.isEmpty()) {
            return;
        }

        for (TwitterAccount account: accounts) {
            SaveSettingsToBridavikSyncServiceTask saveSettingsToBridavikSyncServiceTask = new SaveSettingsToBridavikSyncServiceTask();
            saveSettingsToBridavikSyncServiceTask.execute(account);
        }
    }
}
