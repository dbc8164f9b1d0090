/*
 * Links the app to Pocket through its OAuth flow and saves URLs with the access token that flow
 * produces. retrieveAccessToken asks Pocket for a request code, then either opens PocketActivity
 * with the authorization URL or, when "login"/"password" pairs are passed, drives an off-screen
 * WebView that loads the logout page, goes to the authorization page and fills in Pocket's login
 * form. When the WebView reaches the pocketapp callback, continueAuthorization trades the code for
 * an access token, saves it with the username, posts any pending URL and reports success. The
 * request code, token, preferences reference and the single pending listener live in static fields
 * shared by all these steps, so a second flow that overlaps a first one replaces the first one's
 * state.
 */
package com.bridavik.net.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridavik.BridavikCustomization;
import com.jalrino.activity.PocketActivity;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.net.NetworkManager;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PocketAPI {

    /**
     * Redirect URI sent to Pocket; a URL that starts with it marks the end of authorization in
     * shouldOverrideUrlLoading.
     */
    public static final String POCKET_CALLBACK = "pocketapp://response.com";
    /**
     * The same URI in percent-encoded form, which removeCallback also strips before URLs are
     * compared.
     */
    public static final String POCKET_CALLBACK_ENCODED = "pocketapp%3A%2F%2Fresponse.com";
    /**
     * The WebView loads this first so that Pocket shows its login form instead of a session that
     * is already signed in.
     */
    private static final String POCKET_LOGOUT_URL = "https://getpocket.com/lo";
    private static String PREF_POCKET_USERNAME = "pocket_username";
    private static String PREF_POCKET_PASSWORD = "pocket_password";
    private static String PREF_POCKET_TOKEN = "pocket_oauth_token";
    private static String mPrefix;
    /**
     * Request code from /v3/oauth/request, set by retrieveAccessToken and sent back by
     * continueAuthorization.
     */
    private static String mAccessCode;
    /**
     * Set by continueAuthorization and also refreshed by every hasAccessToken call; postUrl sends
     * whatever it holds.
     */
    private static String mAccessToken;
    private static final String TAG = "PocketAPI";
    private static final String POCKET_CONSUMER_KEY = "YOUR_POCKET_CONSUMER_KEY";
    /**
     * The one pending callback; every path here that calls it sets it to null afterwards, so a
     * listener is notified at most once.
     */
    private static ReadLaterHelper.OnServiceResultListener mListener;
    private static WebView mWebView;
    private static PocketWebViewClient mWebViewClient;

    /**
     * Weak, so this static field does not keep the preferences alive; continueAuthorization fails
     * with "Invalid Preferences." if the reference was never set or has been cleared.
     */
    private static WeakReference<SharedPreferences> mPreferences;

    public static void prefPrefix(String prefix) {
        mPrefix = prefix;
    }

    private static String prefPrefix() {
        return mPrefix == null ? "" : mPrefix;
    }

    public static String prefPocketLogin() {
        return prefPrefix() + PREF_POCKET_USERNAME;
    }

    public static String prefPocketPassword() {
        return prefPrefix() + PREF_POCKET_PASSWORD;
    }

    public static String prefPocketOAUTHToken() {
        return prefPrefix() + PREF_POCKET_TOKEN;
    }

    /**
     * Second OAuth step: needs mAccessCode and mPreferences from an earlier retrieveAccessToken in
     * the same process, and passes tweetId only to postUrl.
     */
    public static void continueAuthorization(String urlToProcess, long tweetId) throws Exception {
        List params = Arrays.asList(new BasicNameValuePair[]{
                new BasicNameValuePair("consumer_key", POCKET_CONSUMER_KEY),
                new BasicNameValuePair("code", mAccessCode)
        });

        String response = "";
        try {
            //application/x-www-form-urlencoded
            response = post("https://getpocket.com/v3/oauth/authorize", params, false);
        } catch (Exception e) {
            throw e;
        }

        // Response format: access_token=<token>&username=<name>
        if (TextUtils.isEmpty(response) || response.contains("403 Forbidden")) {
            // The form post returns the body whatever the status, so an empty body or one
            // containing "403 Forbidden" counts as failure; handleException then notifies the
            // listener or throws.
            handleException(new Exception("Invalid response. Can't find access token."));
            return;
        }

        SharedPreferences preferences = null;
        if (mPreferences != null) {
            preferences = mPreferences.get();
        }

        if (preferences == null) {
            handleException(new Exception("Invalid Preferences."));
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Splits the body into key=value pairs; for example "access_token=abc&username=jo" stores
        // abc under the token key and in mAccessToken, and jo under the login key; pairs without a
        // value and other keys are ignored.
        String[] values = TextUtils.split(response, "&");
        for (String s: values) {
            if (TextUtils.isEmpty(s)) continue;
            String[] v = TextUtils.split(s, "=");
            if (v != null && v.length > 1) {
                if (v[0].equalsIgnoreCase("access_token")) {
                    editor.putString(prefPocketOAUTHToken(), v[1]);
                    mAccessToken = v[1];
                } else if (v[0].equalsIgnoreCase("username")) {
                    editor.putString(prefPocketLogin(), v[1]);
                }
            }
        }
        editor.commit();

        // The WebView callback path passes null here, so it never posts; if postUrl fails while a
        // listener is pending, that listener gets onFailed and is cleared, so the onSuccess below
        // is skipped.
        if (!TextUtils.isEmpty(urlToProcess)) {
            postUrl(urlToProcess, tweetId);
        }

        if (mListener != null) {
            mListener.onSuccess();
            mListener = null;
        }
    }

    /**
     * With the partial-guideline flag set, a stored token (and a non-empty consumer key) is
     * required, and hasAccessToken also reloads mAccessToken; otherwise a stored username and
     * password are enough.
     */
    public static boolean hasCredentials(SharedPreferences preferences) {
        if (BridavikCustomization.POCKET_GUIDLINE_PARTIALLY_ENABLED) {
            return !TextUtils.isEmpty(POCKET_CONSUMER_KEY) && hasAccessToken(preferences);
        }

        String login = preferences.getString(PocketAPI.prefPocketLogin(), null);
        String password = preferences.getString(PocketAPI.prefPocketPassword(), null);

        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }

    /**
     * With json true, params are sent as a JSON object plus "time" in Unix seconds, and any status
     * other than 200 throws; with json false they are form-encoded and the body is returned
     * whatever the status. A new client is made for each call and shut down in finally, after the
     * body has been read.
     */
    private static String post(String url, List params, boolean json) throws Exception {
        HttpClient client = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(NetworkManager.resolveUrl(url));

        HttpEntity entity = null;

        if (json) {
            httppost.setHeader("X-Accept", "application/json");
            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");

            JSONObject jo = new JSONObject();
            if (params != null) {
                for (Object o : params) {
                    BasicNameValuePair nvp = (BasicNameValuePair) o;
                    jo.put(nvp.getName(), nvp.getValue());
                }
               jo.put("time", System.currentTimeMillis()/1000);
            }

            entity = new StringEntity(jo.toString());
            ((AbstractHttpEntity)entity).setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
        } else {
            httppost.setHeader("X-Accept", "application/x-www-form-urlencoded");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        }

        if (entity != null) httppost.setEntity(entity);

        try {
            HttpResponse response = client.execute(httppost);
            if (json && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Request failed with status " + response.getStatusLine().getStatusCode());
            }
            return EntityUtils.toString(response.getEntity());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Decides which logging function enableJSLogger tells page scripts to call.
     */
    private static boolean isAnHTCDevice() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.toLowerCase().contains("htc")) {
            return true;
        }

        return false;
    }


    /**
     * Wraps the caller's listener so that success is reported only if a token really ended up in
     * preferences, then starts the WebView flow with the stored username and password. The request
     * runs on the calling thread with no context, so if the map built from the hack pairs lacks
     * either key, the activity branch throws "Context is null.".
     */
    public static void verifyCredentials(final SharedPreferences preferences, final ReadLaterHelper.OnServiceResultListener listener) throws Exception {
        PocketAPI.mListener =  new ReadLaterHelper.OnServiceResultListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    if (hasAccessToken(preferences)) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(new Exception("Invalid access token"));
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
                if (listener != null) {
                    listener.onFailed(e);
                }
            }
        };
        String username = preferences.getString(PocketAPI.prefPocketLogin(), null);
        String password = preferences.getString(PocketAPI.prefPocketPassword(), null);
        // A tweet id of -1L means no tweet is attached.
        retrieveAccessToken(null, preferences, null, -1L, "login", username, "password", password);
    }

    /**
     * hack is read as alternating key/value strings; only the "login" and "password" keys are
     * looked at.
     */
    private static void retrieveAccessToken(final Context context, final SharedPreferences preferences, final String mUrlToProcess, final long tweetId, final String... hack) throws Exception {
        if (preferences == null) {
            throw new Exception("Invalid Preferences.");
        }

        mPreferences = new WeakReference<SharedPreferences>(preferences);

        /*
            Get access code

            consumer_key - Consumer key from Pocket
            redirect_uri - URL in your application to redirect user to
        */
        List params = Arrays.asList(new BasicNameValuePair[]{
            new BasicNameValuePair("consumer_key", POCKET_CONSUMER_KEY),
            new BasicNameValuePair("redirect_uri", POCKET_CALLBACK)
        });

        String response = "";
        try {
            //application/x-www-form-urlencoded
            response = post("https://getpocket.com/v3/oauth/request", params, false);
        } catch (Exception e) {
            throw e;
        }
        /*
            Response:
            code=<request token>
        */

        if (TextUtils.isEmpty(response)) throw new Exception("Response is empty.");

        // For example, a body of "code=xyz" sets mAccessCode to xyz.
        String[] values = TextUtils.split(response, "&");
        for (String s: values) {
            if (TextUtils.isEmpty(s)) continue;
            String[] v = TextUtils.split(s, "=");
            if (v != null && v.length > 1) {
                if (v[0].equalsIgnoreCase("code")) {
                    mAccessCode = v[1];
                }
            }
        }

        if (TextUtils.isEmpty(mAccessCode)) {
            throw new Exception("Access code did not received.");
        }

        String authorizationUrl = String.format(
                "https://getpocket.com/auth/authorize?request_token=%1$s&redirect_uri=%2$s",
                mAccessCode,
                POCKET_CALLBACK
        );

        Map map = HttpTransport.asMap(hack);
        if (map.containsKey("login") && map.containsKey("password")) {
            String login = (String)map.get("login");
            String password = (String)map.get("password");

            // onPageFinished later reads these values to recognise the expected pages and fill in
            // the form.
            if (mWebViewClient != null) {
                mWebViewClient.setLogin(login);
                mWebViewClient.setPassword(password);
                mWebViewClient.setTweetId(tweetId);
                mWebViewClient.setAuthorizationUrl(authorizationUrl);
            }

            // Here we logout from default account & continue authorization
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    mWebView.loadUrl(POCKET_LOGOUT_URL);
                }
            });
        } else {
            if (context == null) {
                //failed
                throw new Exception("Context is null.");
            }

            // PocketActivity receives the authorization URL, the tweet id and, when present, the
            // URL to save.
            Intent myIntent = new Intent(context, PocketActivity.class);
            myIntent.putExtra("EXTRA_AUTHORIZATION_URL", authorizationUrl);
            myIntent.putExtra("EXTRA_TWEET_ID", tweetId);
            if (!TextUtils.isEmpty(mUrlToProcess)) {
                myIntent.putExtra("EXTRA_PROCESSING_URL", mUrlToProcess);
            }
            context.startActivity(myIntent);
        }
    }

    /**
     * Also reloads mAccessToken from preferences, which postUrl depends on.
     */
    public static boolean hasAccessToken(SharedPreferences preferences) {
        mAccessToken = preferences.getString(prefPocketOAUTHToken(), null);
        return !TextUtils.isEmpty(mAccessToken);
    }

    /**
     * Builds the WebView once, and only when the partial-guideline flag is off; JavaScript is
     * enabled and saving passwords or form data is turned off. Console output from either
     * onConsoleMessage overload and from the echofonbridge interface all goes to messageHandler.
     */
    @SuppressLint("JavascriptInterface")
    public static void enableHackWebViewIfNeeded(Context context) {
        if (BridavikCustomization.POCKET_GUIDLINE_PARTIALLY_ENABLED == true)  return;
        if (mWebView == null) {
            mWebViewClient = new PocketWebViewClient();
            mWebView = new WebView(context);
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setSaveFormData(false);

            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    super.onConsoleMessage(message, lineNumber, sourceID);
                    mWebViewClient.messageHandler(message);
                }
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    return mWebViewClient.messageHandler(consoleMessage.message());
                }
            });
            // Exposed to page scripts as echofonbridge; enableJSLogger points window.console.log
            // at it on pages that have no console.
            mWebView.addJavascriptInterface(new Object() {
                @SuppressWarnings("unused")
                public void onConsoleMessageAlternate(String message) {
                    mWebViewClient.messageHandler(message);
                }
            }, "echofonbridge");
        }

    }

    /**
     * Holds the credentials, tweet id and expected authorization URL for the current WebView
     * login.
     */
    private static class PocketWebViewClient extends WebViewClient {
        private String mLogin;
        private String mPassword;
        private String mAuthorizationUrl;
        private String mLogger;
        private long mTweetId;

        /**
         * Logs the message and returns false.
         */
        private boolean messageHandler(String msg) {
            UCLogger.i("PocketWebViewClient", msg);
            return false;
        }

        private String getLogger() {
            return mLogger;
        }

        private void setLogger(String s) {
            mLogger = s;
        }

        public long getTweetId() {
            return mTweetId;
        }

        public void setTweetId(long tweetId) {
            mTweetId = tweetId;
        }

        public void setLogin(String login) {
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }

        public void setPassword(String password) {
            mPassword = password;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setAuthorizationUrl(String url) {
            mAuthorizationUrl = url;
        }

        public String getAuthorizationUrl() {
            return mAuthorizationUrl;
        }

        /**
         * Runs on every finished page before anything else, so the fill-in script and HTML dump
         * have a logger to call.
         */
        private void enableJSLogger() {
            mWebView.loadUrl("javascript: if (typeof window.console === \"undefined\") { window.console = { log: function(msg){ echofonbridge.onConsoleMessageAlternate(msg); } }; }");
            setLogger(isAnHTCDevice() ? "echofonbridge.onConsoleMessageAlternate" : "console.log");
        }

        // Escapes a value for use inside a single-quoted JavaScript string literal.
        private static String escapeJs(String value) {
            if (value == null) return null;
            return value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
        }

        /**
         * Removes the first encoded callback, or failing that the raw one; for example
         * "...&redirect_uri=pocketapp%3A%2F%2Fresponse.com" becomes "...&redirect_uri=", so URLs
         * that differ only in encoding compare equal.
         */
        private String removeCallback(String url) {
            if (TextUtils.isEmpty(url)) return url;
            int index = url.indexOf(POCKET_CALLBACK_ENCODED);
            if (index >= 0) {
                return url.substring(0, index) + url.substring(index + POCKET_CALLBACK_ENCODED.length());
            }

            index = url.indexOf(POCKET_CALLBACK);
            if (index >= 0) {
                return url.substring(0, index) + url.substring(index + POCKET_CALLBACK.length());
            }

            return url;
        }
        /* Hack method: fills in the Pocket login form with the stored credentials. */
        @Override
        public void onPageFinished(WebView view, final String url) {
            enableJSLogger();

            // The script finds the form whose action contains /login_process, fills its feed_id
            // and password inputs and submits it; when no such form exists it calls
            // authorize.submit(true).
            String password = "javascript: " +
                    "var getFormInput = function (form, name) { \n" +
                    "\tvar formChilds = form.childNodes;\n" +
                    "\tvar attrs;\n" +
                    "\n" +
                    "\tfor (var i = 0; i < formChilds.length; ++i) {\n" +
                    "\t\tif (formChilds[i].tagName) {\n" +
                    "\t\t\tattrs = formChilds[i].attributes;\n" +
                    "\t\t\tif (attrs) {\n" +
                    "\t\t\t\tfor (var j = 0; j < attrs.length; ++j) {\n" +
                    "\t\t\t\t\tif (attrs[j].nodeName === 'name' && attrs[j].nodeValue === name) {\n" +
                    "\t\t\t\t\t\treturn formChilds[i];\n" +
                    "\t\t\t\t\t}\n" +
                    "\t\t\t\t}\n" +
                    "\t\t\t}\n" +
                    "\t\t\t\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\n" +
                    "\treturn;\n" +
                    "}; \n" +
                    "\n" +
                    "var isNumber = function (n) { \n" +
                    "\treturn !isNaN(parseInt(n)) && isFinite(n); \n" +
                    "}; \n" +
                    "\n" +
                    "var forms = document.forms;\n" +
                    "var form; \n" +
                    "\n" +
                    "if (!forms) {\n" +
                    "    authorize.submit(true);    \n" +
                    "}\n" +
                    "\n" +
                    "var attrs;\n" +
                    "\n" +
                    "for (var i = 0; i < forms.length; ++i) {\n" +
                    "    if (forms[i] && forms[i].attributes) {\n" +
                    "        attrs = forms[i].attributes;\n" +
                    "        for (var j = 0; j < attrs.length; ++j) {\n" +
                    "            if (attrs[j] && attrs[j].nodeName === 'action' &&\n" +
                    "                attrs[j].nodeValue &&\n" +
                    "                attrs[j].nodeValue.indexOf('/login_process') >= 0) {\n" +
                    "                form = forms[i];\n" +
                    "                break;\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "}\n" +
                    "\n" +
                    "if (form) {\n" +
                    "\tvar nameInput = getFormInput(form, 'feed_id');\n" +
                    "\tvar pwdInput = getFormInput(form, 'password');\n" +
                    "\n" +
                    "\tif (nameInput && pwdInput) {\n" +
                    "\t\tnameInput.value = '" + escapeJs(getLogin()) + "';\n" +
                    "\t\tpwdInput.value = '" + escapeJs(getPassword()) + "';\n" +
                    "\t\tform.submit();\t\n" +
                    "\t}\n" +
                    "} else {\n" +
                    "\tauthorize.submit(true);\n" +
                    "}";

            // A plain Pocket login page leads back to the authorization URL; an authorize or
            // auth/login page that matches the expected URL gets its HTML logged and the fill-in
            // script run; any other page except the logout and callback URLs is treated as a
            // failed login.
            if (url != null) {
                if (url.contains("://getpocket.com/login?")) { // Login page
                    view.loadUrl(getAuthorizationUrl());
                    return;
                }

                String uri;

                if (url.contains("://getpocket.com/auth/authorize?")) { // Login page
                    uri = removeCallback(getAuthorizationUrl());
                    String _uri = removeCallback(url);
                    if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(_uri) && uri.equals(_uri)) {
                        view.loadUrl("javascript: " + getLogger() + "(document.documentElement.innerHTML);");
                        view.loadUrl(password);
                        return;
                    }
                }

                if (url.contains("://getpocket.com/auth/login?")) { // Login page
                    // The expected login URL is the authorization URL with /authorize? replaced by
                    // /login?.
                    uri = removeCallback(getAuthorizationUrl().replace("/authorize?", "/login?"));
                    String _uri = removeCallback(url);
                    if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(_uri) && uri.equals(_uri)) {
                        view.loadUrl("javascript: " + getLogger() + "(document.documentElement.innerHTML);");
                        view.loadUrl(password);
                        return;
                    }
                }

                // Pages that reach this point were not recognised, so the pending listener is told
                // the credentials failed and is cleared.
                if (!url.equals(POCKET_LOGOUT_URL) && !url.startsWith(POCKET_CALLBACK)) {
                    if (mListener != null) {
                        mListener.onFailed(new Exception("Can't login with current credentials"));
                        mListener = null;
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The pocketapp URL has no page to show, so loading stops, and continueAuthorization
            // runs on a new thread because it does network I/O; returning true marks the URL as
            // handled.
            if (url != null && url.startsWith(POCKET_CALLBACK) ) {
                view.stopLoading();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            continueAuthorization(null, getTweetId());
                        } catch (Exception e) {
                            if (mListener != null) {
                                mListener.onFailed(e);
                                mListener = null;
                            }
                        }
                    }
                }).start();
                return true;
            }

            return false;
        }
    }

    /**
     * The listener is set before anything else so that any failure reaches it; the WebView is
     * built on the calling thread and the network steps run on a new thread.
     */
    public static void authorize(final Context context, final SharedPreferences preferences, ReadLaterHelper.OnServiceResultListener listener,
                                 final String... hack) {
        mListener = listener;
        enableHackWebViewIfNeeded(context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    retrieveAccessToken(context, preferences, null, -1L, hack);
                } catch (Exception e) {
                    if (mListener != null) {
                        mListener.onFailed(e);
                        mListener = null;
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * With no stored token, this starts the activity flow carrying the URL and tweet id, and sets
     * the listener only after retrieveAccessToken returns. With a token, the listener is cleared
     * first so that a postUrl failure is thrown to the caller rather than sent to an older
     * listener.
     */
    public static void addUrl(Context context, SharedPreferences preferences, String url, long tweetId,
                              ReadLaterHelper.OnServiceResultListener listener) throws Exception {
        if (!hasAccessToken(preferences)) {
            retrieveAccessToken(context, preferences, url, tweetId);
            mListener = listener;
        } else {
            mListener = null;
            postUrl(url, tweetId);
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }
    /**
     * Sends the URL with mAccessToken as JSON to /v3/add; the tweet id is sent as a string, -1
     * when there is none.
     */
    private static void postUrl(String urlToProcess, long tweetId) throws Exception {
        List params = Arrays.asList(new BasicNameValuePair[]{
                new BasicNameValuePair("url", urlToProcess),
                new BasicNameValuePair("consumer_key", POCKET_CONSUMER_KEY),
                new BasicNameValuePair("access_token", mAccessToken),
                new BasicNameValuePair("tweet_id", String.valueOf(tweetId))
        });

        try {
            post("https://getpocket.com/v3/add", params, true);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * With no pending listener the exception is rethrown; otherwise the listener gets it and is
     * cleared, and the caller carries on as if nothing was thrown.
     */
    private static void handleException(Exception e) throws Exception {
        if (mListener == null) {
            throw e;
        } else {
            mListener.onFailed(e);
            mListener = null;
        }

    }

}
