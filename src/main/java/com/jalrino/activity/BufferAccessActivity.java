package com.jalrino.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalrino.R;
import com.jalrino.util.Strings;

public class BufferAccessActivity extends Activity {
    public static final String ACCESS_TOKEN_KEY = "access_token";
    // The designated request code when the activity is launched
    public static final int REQUEST_CODE = 329;
    /**
     * Must match the redirect_uri in the authorize URL loaded in onCreate.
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
        // No passwords or form data are kept from the login page.
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        // The sync manager is created before CookieManager is used, which older platform versions
        // require.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        // Session cookies, stored cookies and the cache are cleared so the login page starts
        // without a previous session.
        cm.removeSessionCookie();
        cm.removeAllCookie();
        webView.clearCache(true);
        setContentView(webView);
        // The dialog is shown before the page starts loading, so the blank WebView is covered from
        // the start.
        showProgress();
        webView.setWebViewClient(new AuthWebViewClient(this));
        webView.loadUrl("https://bufferapp.com/oauth2/authorize?client_id=YOUR_BUFFER_CLIENT_ID&redirect_uri=http://app-redirect.example/&response_type=code");
    }

    final void showProgress() {
        // A new dialog is built only when none is showing, so repeated calls never stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(Strings.getString(this, R.string.info_loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    final void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached. That case is ignored here.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }
}
