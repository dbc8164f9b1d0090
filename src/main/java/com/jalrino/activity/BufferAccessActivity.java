/*
 * Gets a Buffer access token through an OAuth 2 sign-in in a WebView. onCreate clears cookies and
 * the cache, shows a non-cancelable progress dialog and loads the authorize page.
 * AuthWebViewClient catches the redirect and posts the returned code to the token endpoint on a
 * background task. The screen then finishes with RESULT_OK and the token under ACCESS_TOKEN_KEY,
 * or with RESULT_CANCELED when the code or the token is missing.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalrino.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.NetworkManager;

public class BufferAccessActivity extends Activity {
    public static final String ACCESS_TOKEN_KEY = "access_token";
    // The designated request code when the activity is launched
    public static final int REQUEST_CODE = 329;
    /**
     * Page loads starting with this prefix are caught by AuthWebViewClient and never loaded in the
     * WebView.
     */
    public static final String REDIRECT_URL = "http://app-redirect.example/";
    private static final String TAG = "BufferAccessActivity";
    private WebView webView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up WebView-based login
        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setPluginsEnabled(true);
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        // Session and stored cookies, plus the cache below, are cleared, so the sign-in page does
        // not pick up an earlier login.
        cm.removeSessionCookie();
        cm.removeAllCookie();
        webView.clearCache(true);
        setContentView(webView);
        // The dialog stays up until a page finishes loading; onPageFinished hides it.
        showProgress();
        webView.setWebViewClient(new AuthWebViewClient(this));
        webView.loadUrl(NetworkManager.resolveUrl("https://bufferapp.com/oauth2/authorize?client_id=YOUR_BUFFER_CLIENT_ID&redirect_uri=http://app-redirect.example/&response_type=code"));
    }

    final void showProgress() {
        // Only one dialog at a time: one that is showing is kept, otherwise a new one is made.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(CrashAvoidanceHelper.getString(this, R.string.info_loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    final void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    /**
     * Catches Buffer's redirect after the sign-in: its code is swapped for an access token
     * (oauth2/token), which goes back to the caller as ACCESS_TOKEN_KEY.
     */
    static class AuthWebViewClient extends android.webkit.WebViewClient {
        static final String TOKEN_URL = "https://api.bufferapp.com/1/oauth2/token.json";
        static final String CLIENT_ID = "YOUR_BUFFER_CLIENT_ID";

        private final BufferAccessActivity activity;

        AuthWebViewClient(BufferAccessActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every other URL loads normally in the WebView.
            if (!url.startsWith(REDIRECT_URL)) {
                return false;
            }
            android.net.Uri uri = android.net.Uri.parse(url);
            final String code = uri.getQueryParameter("code");
            // A redirect with no code parameter ends at once with RESULT_CANCELED.
            if (code == null) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
                return true;
            }
            activity.showProgress();
            // The token exchange runs off the UI thread. Returning true stops the WebView from
            // loading the redirect page.
            new android.os.AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        String answer = com.solronex.net.HttpTransport.httpPost(TOKEN_URL, com.solronex.net.HttpTransport.asMap(
                                "client_id", CLIENT_ID, "redirect_uri", REDIRECT_URL, "code", code, "grant_type", "authorization_code"),
                                null, null);
                        // A missing access_token field gives null, and any network or JSON error
                        // also returns null. Both, like an empty token, end as RESULT_CANCELED.
                        return new org.json.JSONObject(answer).optString(ACCESS_TOKEN_KEY, null);
                    } catch (Exception e) {
                        com.solronex.helper.UCLogger.e(TAG, "token request failed", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String token) {
                    activity.hideProgress();
                    if (token == null || token.length() == 0) {
                        activity.setResult(RESULT_CANCELED);
                    } else {
                        activity.setResult(RESULT_OK, new android.content.Intent().putExtra(ACCESS_TOKEN_KEY, token));
                    }
                    activity.finish();
                }
            }.execute();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, so the loading dialog goes away once the sign-in page
            // has loaded.
            activity.hideProgress();
        }
    }
}
