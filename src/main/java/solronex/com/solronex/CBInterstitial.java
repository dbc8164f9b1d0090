/*
 * Interstitial ad handle. load requests markup for the ad unit and marks the instance ready only
 * when the response contains markup, reporting success or failure to the listener. show must
 * follow onInterstitialLoaded: it registers the listener under the ad unit and starts
 * CBInterstitialActivity with the ad id, keys and markup as intent extras. The keys come from the
 * same private preferences file that the banner view reads.
 */
package solronex.com.solronex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import solronex.com.solronex.core.InterstitialListenerRegistry;
import solronex.com.solronex.bidding.AdResponseParser;
import solronex.com.solronex.log.Logger;
import solronex.com.solronex.network.request.AdRequest;

public class CBInterstitial {

    private final String CLASS_TAG = "Interstitial";

    private Context mParentContext;
    private Activity mParentActivity;
    private CBInterstitialListener mCBInterstitialListener;
    private String mAdUnit = "test_ad_placement_id";

    /**
     * Raw response kept from load; show parses it again to get the ad id and markup.
     */
    private String mAdResponse;

    // ClearBid API Key
    private String mApiKey;

    // ClearBid SECRET Key
    private String mSecretKey;

    private SharedPreferences mSecureSharedPreferences;

    /**
     * Set only by a load that returns markup and never cleared, so show can run again with the
     * same response.
     */
    private boolean mIsReady = false;


    public CBInterstitial(Context context, Activity activity, CBInterstitialListener listener) {
        mParentContext = context;
        mParentActivity = activity;
        mCBInterstitialListener = listener;
        // Missing entries come back as empty strings, and CBInterstitialActivity finishes at once
        // when any extra is empty.
        this.mSecureSharedPreferences = mParentContext.getSharedPreferences("com.cintric.android.preferences.6f7e03d978626872b2d0d23c54a6ecb4", Context.MODE_PRIVATE);
        this.mApiKey = this.mSecureSharedPreferences.getString("com.cintric.API_KEY", "");
        this.mSecretKey = this.mSecureSharedPreferences.getString("com.cintric.SECRET_KEY", "");
    }

    public boolean IsReady() {
        return this.mIsReady;
    }

    // Load adDataProvider
    public void load() {
        // Create new adRequest
        new AdRequest(mParentContext, mAdUnit, true) {
            @Override
            public void onResponse(String response) {
                Logger.log(CLASS_TAG, response);
                AdResponseParser parser = new AdResponseParser(response);
                String adHtml = parser.getAdMarkup();
                // Failure leaves any earlier stored response and ready flag untouched.
                if(adHtml == null || adHtml.isEmpty()) {
                    mCBInterstitialListener.onInterstitialFailed();
                } else {
                    // Store response data
                    mAdResponse = response;
                    mIsReady = true;
                    // Send Callback To Publisher
                    mCBInterstitialListener.onInterstitialLoaded();
                }
            }
        };
    }

    public void setAdUnit(String adUnit) {
        mAdUnit = adUnit;
    }

    /**
     * Called before loading completes, this starts nothing and only logs a hint.
     */
    public void show() {
        if(this.mIsReady) {
            AdResponseParser parser = new AdResponseParser(mAdResponse);
            // Register Interstitial
            InterstitialListenerRegistry listenerRegistry = new InterstitialListenerRegistry();
            // The activity reads the listener back using the adUnit extra, so registering before
            // startActivity keeps callbacks reachable.
            listenerRegistry.register(mAdUnit, this.mCBInterstitialListener);

            // Create Activity Intent
            Intent i = new Intent(mParentContext, CBInterstitialActivity.class);
            i.putExtra("adUnit", mAdUnit);
            i.putExtra("requestId", parser.getAdId());
            i.putExtra("apiKey", this.mApiKey);
            i.putExtra("secretKey", this.mSecretKey);
            i.putExtra("html", parser.getAdMarkup());

            // Show Activity
            mParentActivity.startActivity(i);
        } else {
            Logger.log(CLASS_TAG, "Interstitial has not finished loading. Please use onInterstitialLoaded event to know when loading is complete, or check using the IsReady() function.");
        }
    }
}
