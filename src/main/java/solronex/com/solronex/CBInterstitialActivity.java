/*
 * Full-screen activity that shows interstitial markup through an MraidController. onCreate reads
 * the ad unit, request id, keys and markup from the intent, looks up the listener that
 * CBInterstitial registered, and finishes at once if any value is missing or empty; otherwise it
 * records an impression. createContent builds the controller, turns its close, load, click and
 * failure events into page script calls, tracking and listener callbacks, and returns the
 * controller's view. Pause, resume and destroy are forwarded to the controller.
 */
package solronex.com.solronex;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import solronex.com.solronex.ads.mraid.MraidController;
import solronex.com.solronex.ads.mraid.MraidPlacement;
import solronex.com.solronex.core.InterstitialListenerRegistry;
import solronex.com.solronex.bidding.EventTracker;
import solronex.com.solronex.log.Logger;

public class CBInterstitialActivity extends BaseAdActivity {

    private final String TAG = "ClearBid";
    private String adUnit;
    private String requestId;
    private CBInterstitialListener listener;
    @Nullable private MraidController adController;
    private String html;
    private String apiKey;
    private String secretKey;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Data From Intent
        Intent i = getIntent();
        this.adUnit = i.getStringExtra("adUnit");
        this.requestId = i.getStringExtra("requestId");
        this.apiKey = i.getStringExtra("apiKey");
        this.secretKey = i.getStringExtra("secretKey");
        this.html = i.getStringExtra("html");

        // Retrieve Callback Listener
        InterstitialListenerRegistry registry = new InterstitialListenerRegistry();
        // May be null when nothing was registered for this ad unit; every callback below checks
        // before use.
        this.listener = registry.get(this.adUnit);


        // Any missing or empty value ends the activity before an impression is recorded.
        if(isNullOrEmpty(this.adUnit) || isNullOrEmpty(this.requestId) || isNullOrEmpty(this.apiKey) || isNullOrEmpty(this.secretKey) || isNullOrEmpty(this.html)) {
            finish();
            return;
        }

        this.adController.create();

        // Track Impression
        EventTracker.trackImpression(this.adUnit, this.requestId, this.apiKey, this.secretKey);

        // Enable hardware acceleration for this window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    }


    private boolean isNullOrEmpty(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View createContent() {
        // Re-reads the markup from the intent; with none, the activity finishes and a blank view
        // is returned so the caller still gets a view.
        html = getIntent().getStringExtra("html");

        if (html == null) {
            finish();
            return new View(this);
        }

        // Assigned here, so the lifecycle methods below skip the controller while it is still
        // null.
        adController = new MraidController(this, MraidPlacement.INTERSTITIAL);

        // Listen for loaded callback
        adController.setListener(new MraidController.MraidViewListener() {
            // Tells the page it closed before notifying the listener and finishing.
            @Override public void onClosed() {
                // Fire Event
                adController.injectJavascript("webviewDidClose();");
                if (listener != null) {
                    listener.onInterstitialDismissed();
                }
                // Destroy Activity
                finish();
            }

            @Override public void onLoaded(View view) {
                // Fire Event
                adController.injectJavascript("webviewDidAppear();");
            }

            @Override public void onOpened() {
                // Do Nothing
            }

            // A click is tracked and reported only when the intent carried a request id.
            @Override public void onClicked() {
                // Check Ad ID
                if (requestId != null && !requestId.isEmpty()) {
                    EventTracker.trackClick(adUnit, requestId, apiKey, secretKey);
                    if (listener != null) {
                        listener.onInterstitialClicked();
                    }
                }
            }

            @Override public void onFailed() {
                Logger.log(TAG, "MraidActivity failed to load. Finishing the activity");
                finish();
            }
        });

        // Keeps the activity's close button in step with the controller's request to hide or show
        // it.
        adController.setCloseButtonListener(new MraidController.CloseButtonListener() {
            @Override
            public void onCloseButtonVisibilityChanged(boolean isCloseButtonHidden) {
                if (isCloseButtonHidden) {
                    hideCloseButton();
                } else {
                    showCloseButton();
                }
            }
        });

        adController.loadHtml(html);
        return adController.getView();
    }

    /**
     * Reports a dismissal and finishes directly; the base back handling is not called.
     */
    @Override public void onBackPressed() {
        // Send general close event to publisher
        if (this.listener != null) {
            this.listener.onInterstitialDismissed();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adController != null) {
            // isFinishing() tells the controller whether this pause precedes teardown.
            adController.pause(isFinishing());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }
}
