/*
 * Runs a web authorization flow in an in-app WebView and hands the result to PocketAPI. onCreate
 * reads an optional processing URL and tweet id, then loads the authorization URL from the intent;
 * when that URL is absent, it shows a message and closes. When the page redirects to the callback
 * URL, AuthWebViewClient finishes the exchange on a background thread and closes the screen at
 * once. Errors come back as toasts.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.PocketAPI;

public class PocketActivity extends Activity {

    private final String TAG = "PocketActivity";
    public static final String PROCESSING_URL_EXTRA = "EXTRA_PROCESSING_URL";
    public static final String AUTHORIZATION_URL_EXTRA = "EXTRA_AUTHORIZATION_URL";
    public static final String TWEET_ID_EXTRA = "EXTRA_TWEET_ID";
    
    /**
     * Static, so it is shared across instances; onDestroy only tears it down when this activity
     * created it.
     */
    private static WebView webView;

    String processingUrl = null;
    long tweetId;

    private void showMessage(String message) {
        // Null or empty messages, such as those from an exception without a message, show nothing.
        if (!TextUtils.isEmpty(message))
            runOnUiThread(new ShowMessageRunnable(PocketActivity.this, message));
    }

    private void showError(Exception exception) {
        if (exception != null)
            showMessage(exception.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(PROCESSING_URL_EXTRA)) {
                processingUrl = intent.getStringExtra(PROCESSING_URL_EXTRA);
            }
            if(intent.hasExtra(TWEET_ID_EXTRA)) {
                // The -1 default applies only if the extra does not hold a long. Without the extra
                // at all, tweetId stays 0.
                tweetId = intent.getLongExtra(TWEET_ID_EXTRA, -1);
            }
            if (intent.hasExtra(AUTHORIZATION_URL_EXTRA)) {
                webView = new WebView(this);
                setContentView(webView);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                // Stops the WebView from saving passwords or form data typed into the
                // authorization page.
                settings.setSavePassword(false);
                settings.setSaveFormData(false);
                webView.setWebViewClient(new AuthWebViewClient(this));
                webView.loadUrl(NetworkManager.resolveUrl(intent.getStringExtra(AUTHORIZATION_URL_EXTRA)));
            } else {
                showMessage("Invalid authorization URL.");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may have replaced the static view. The context check keeps this
        // instance from destroying a view it did not create.
        if (webView != null && webView.getContext() == this) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Shows a message as a toast (posted to the UI thread by showMessage). */
    static final class ShowMessageRunnable implements Runnable {
        private final PocketActivity activity;
        private final String message;

        ShowMessageRunnable(PocketActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Catches Pocket's redirect to the app's callback URL after the user has allowed access: stops
     * loading, trades the request token for the access token (and saves the link waiting for it)
     * on a new thread, and closes the screen.
     */
    static final class AuthWebViewClient extends WebViewClient {
        private final PocketActivity activity;

        AuthWebViewClient(PocketActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url == null || !url.startsWith(PocketAPI.POCKET_CALLBACK)) {
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
            view.stopLoading();
            // The fields are copied into finals before the thread starts, so the background work
            // uses their values as they were at redirect time.
            final String processingUrl = activity.processingUrl;
            final long tweetId = activity.tweetId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PocketAPI.continueAuthorization(processingUrl, tweetId);
                    } catch (Exception e) {
                        activity.showError(e);
                    }
                }
            }).start();
            // The screen closes without waiting for the thread. A later error still posts its
            // toast through runOnUiThread.
            activity.finish();
            return true;
        }
    }
}
