package solronex.com.solronex.ads.mraid;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the bid SDK's MRAID controller (part of an outside ad service that is not rebuilt):
 * a plain WebView that shows the ad's HTML and reports it loaded. Of the MRAID calls it knows only
 * two links: "mraid://close" closes the ad, and any other link the ad opens counts as a click.
 */
public class MraidController {

    public interface MraidViewListener {
        void onClosed();

        void onLoaded(View view);

        void onOpened();

        void onClicked();

        void onFailed();
    }

    public interface CloseButtonListener {
        void onCloseButtonVisibilityChanged(boolean isCloseButtonHidden);
    }

    private final WebView webView;
    private MraidViewListener listener;

    public MraidController(Context context, MraidPlacement placement) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (listener != null) {
                    if ("mraid://close".equals(url)) {
                        listener.onClosed();
                    } else {
                        listener.onClicked();
                    }
                }
                return true;
            }
        });
    }

    public void setListener(MraidViewListener listener) {
        this.listener = listener;
    }

    /** The stand-in draws no close button of its own, so it never hides the host's. */
    public void setCloseButtonListener(CloseButtonListener listener) {
    }

    public void loadHtml(String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        if (listener != null) {
            listener.onLoaded(webView);
        }
    }

    public void injectJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }

    public View getView() {
        return webView;
    }

    public void create() {
    }

    public void pause(boolean finishing) {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void destroy() {
        webView.destroy();
    }
}
