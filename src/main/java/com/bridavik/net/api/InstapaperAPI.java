/*
 * Stores Instapaper credentials under preference keys that can share a common prefix, and calls
 * Instapaper's simple API with form POSTs through HttpTransport. hasCredentials only checks that
 * both stored values are non-empty. verifyCredentials posts them to the authenticate endpoint, and
 * addUrl posts them together with a URL to save. Both network methods read the credentials from
 * the given preferences on every call, so prefPrefix must hold the same prefix that was used when
 * the values were saved.
 */
package com.bridavik.net.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronex.net.HttpTransport;

import java.util.Map;

import org.apache.http.HttpStatus;

public class InstapaperAPI {

    private static String PREF_INSTAPAPER_LOGIN = "instapaper_login";
    private static String PREF_INSTAPAPER_PASSWORD = "instapaper_password";


    /**
     * Null means no prefix; prefPrefix() then returns "".
     */
    private static String mPrefix;

    public static void prefPrefix(String prefix) {
        mPrefix = prefix;
    }

    private static String prefPrefix() {
        return mPrefix == null ? "" : mPrefix;
    }

    /**
     * For example, with prefix "acct1_" this returns "acct1_instapaper_login".
     */
    public static String prefInstapaperLogin() {
        return prefPrefix() + PREF_INSTAPAPER_LOGIN;
    }

    public static String prefInstapaperPassword() {
        return prefPrefix() + PREF_INSTAPAPER_PASSWORD;
    }


    public static boolean hasCredentials(SharedPreferences preferences) {
        String login = preferences.getString(InstapaperAPI.prefInstapaperLogin(), null);
        String password = preferences.getString(InstapaperAPI.prefInstapaperPassword(), null);

        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }
    /**
     * Returns true or throws, never false; only a status of exactly 200 passes, so any other code,
     * including other 2xx codes, throws.
     */
    public static boolean verifyCredentials(SharedPreferences preferences) throws Exception {
        String login = preferences.getString(InstapaperAPI.prefInstapaperLogin(), null);
        String password = preferences.getString(InstapaperAPI.prefInstapaperPassword(), null);

        Map map = HttpTransport.asMap(
                "username", login,
                "password", password
        );
        HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost("https://www.instapaper.com/api/authenticate", map, null, returnCode );

        if (returnCode.getReturncode() != HttpStatus.SC_OK) {
            throw new Exception("Invalid Username or Password");
        }
        return true;
    }
    public static void addUrl(SharedPreferences preferences, String mUrlToProcess) throws Exception {
        String login = preferences.getString(InstapaperAPI.prefInstapaperLogin(), null);
        String password = preferences.getString(InstapaperAPI.prefInstapaperPassword(), null);

        Map map = HttpTransport.asMap(
            "username", login,
            "password", password,
            "url", mUrlToProcess
        );
        HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost("https://www.instapaper.com/api/add", map, null, returnCode );
        // Any status below 300 is accepted here; every status of 300 or higher is reported with
        // the same credentials message.
        if (returnCode.getReturncode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            throw new Exception("Invalid Username or Password.");
        }
    }
}
