/*
 * Banner ad view that fetches ad markup for an ad unit, sizes itself to the ad and passes the
 * markup to a banner adapter loaded by class name. Window focus drives the cycle: gaining focus
 * starts a handler-based refresh loop that calls fetchBannerAd, and losing focus stops the loop
 * and deletes any cached response. fetchBannerAd first uses a response stored in private
 * SharedPreferences and otherwise issues a network request. Both paths end in loadBannerAd, which
 * parses the response, resizes the view, loads the markup and records an impression. Detaching
 * while focused writes the last response back so a later fetch can show it without a request.
 */
package solronex.com.solronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

import solronex.com.solronex.banner.CustomEventBannerAdapter;
import solronex.com.solronex.ads.mraid.MraidController;
import solronex.com.solronex.ads.view.AdViewController;
import solronex.com.solronex.ads.view.factory.AdViewControllerFactory;
import solronex.com.solronex.ads.view.factory.CustomEventBannerLoader;
import solronex.com.solronex.bidding.AdResponseParser;
import solronex.com.solronex.bidding.EventTracker;
import solronex.com.solronex.log.Logger;
import solronex.com.solronex.network.request.AdRequest;

public class CBBannerView extends FrameLayout {

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the view; it
     * runs both the refresh loop and the content swaps in setAdContentView.
     */
    private final Handler mHandler = new Handler();

    /**
     * Only the attribute-set constructor creates this; after the one-argument constructor it stays
     * null and setAdContentView does nothing.
     */
    @Nullable protected AdViewController mAdViewController;
    private BannerAdListener mBannerAdListener;

    private boolean isAutorefresh = true;
    private String CLASS_NAME = "solronex.com.solronex.cbmraid.cbbanner.MraidBanner"; // Use this class for directly calling MRAID ads
    /**
     * setAdRefreshRate stores seconds times 1000 here; a value of 0 makes startRefreshTimer fetch
     * once with no repeating timer.
     */
    private int mAdRefreshRate = 30000; // Default refresh rate in milliseconds
    private boolean mShouldResize = true;
    /**
     * Blocks overlapping fetches: set before the cache check or request, cleared only inside
     * loadBannerAd.
     */
    private boolean mIsAdLoading = false;
    /**
     * Mirrors the last onWindowFocusChanged value; onDetachedFromWindow caches the ad only when
     * this is true.
     */
    private boolean mIsViewInFocus = false;
    /**
     * Passed to AdResponseParser with the response; initView replaces it with the view's own
     * background color when one is set.
     */
    private String mBackgroundColor = "#fff";
    @Nullable private MraidController mMraidController;
    private CustomEventBannerAdapter mCustomEventBannerAdapter;

    private String mAdUnit = "test_ad_placement_id";
    private String mCurrentRequestId;
    private boolean mDidTouchBannerAd = false;
    /**
     * Key for this view's cached response, fixed once in initView.
     */
    private String mAdCacheKey;
    /**
     * Raw response last fetched or read from the cache; loadBannerAd parses it and cacheAd
     * persists it.
     */
    private String mAdResponse;
    /**
     * Kept so stopRefreshTimer can remove the exact runnable that startRefreshTimer posted and
     * that reposts itself.
     */
    private Runnable mAdRefreshRunnable;

    // Refresh rate in seconds
    private static final int MIN_REFRESH_RATE = 10; // Min Refresh Rate = 10 seconds.
    /**
     * setAdRefreshRate rejects any nonzero value outside 10 to 120 and keeps the previous rate; 0
     * is accepted separately.
     */
    private static final int MAX_REFRESH_RATE = 120; // Max Refresh Rate = 2 mins.

    private final static String AD_CACHE_KEY_PREFIX = "LAST_USED_BANNER_AD_";

    /**
     * Private-mode preferences holding both the keys read in initView and the cached ad responses.
     */
    private SharedPreferences mSecureSharedPreferences;

    private String mApiKey;
    private String mSecretKey;

    public CBBannerView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * XML constructor: the ad_unit attribute is read before initView so the cache key can fall
     * back to it; any failure reading attributes is logged and the default ad unit kept.
     */
    public CBBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        try {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CBBannerView);
            CharSequence adUnit = a.getString(R.styleable.CBBannerView_ad_unit);
            if(adUnit != null) {
                mAdUnit = adUnit.toString();
            }
            a.recycle();
        } catch(Exception ex) {
            Logger.log("CBBannerView", ex.toString());
        }

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Only this constructor creates the controller that setAdContentView needs.
        mAdViewController = AdViewControllerFactory.create(context, this);

        initView(context);
    }

    /**
     * commit writes synchronously, so the response is stored before onDetachedFromWindow returns.
     */
    private void cacheAd() {
        Logger.log("CBBannerView", "Caching ad");
        SharedPreferences.Editor editor = this.mSecureSharedPreferences.edit();
        editor.putString(mAdCacheKey, mAdResponse);
        editor.commit();
    }

    // Fetch A New Ad
    private void fetchBannerAd() {
        // Uses the cached response when one exists and deletes it, otherwise requests a new one;
        // both paths continue in loadBannerAd. Calls made while a fetch is still pending return at
        // once.
        Logger.log("CBBannerView", "fetchBannerAd");
        if (mIsAdLoading) return;

        // Check SharedPreferences for cached ad
        mIsAdLoading = true;
        if (this.mSecureSharedPreferences.contains(mAdCacheKey)) {
            Logger.log("CBBannerView", "Getting cached ad");
            mAdResponse = mSecureSharedPreferences.getString(mAdCacheKey,"");
            // Deleted before display so the next fetch goes to the network instead of showing the
            // same ad again.
            removeCachedAd();
            loadBannerAd();
        } else {
            // Create new adRequest
            new AdRequest(getContext(), mAdUnit) {
                @Override
                public void onResponse(String response) {
                    mAdResponse = response;
                    loadBannerAd();
                }
            };
        }
    }

    private void initView(Context context) {
        Logger.log("CBBannerViewEvent", "Init View");
        // CBInterstitial opens the same preferences file and reads the same two key entries.
        this.mSecureSharedPreferences = context.getSharedPreferences("com.cintric.android.preferences.6f7e03d978626872b2d0d23c54a6ecb4", Context.MODE_PRIVATE);
        // Missing entries become empty strings, which are passed unchanged to EventTracker.
        this.mApiKey = this.mSecureSharedPreferences.getString("com.cintric.API_KEY", "");
        this.mSecretKey = this.mSecureSharedPreferences.getString("com.cintric.SECRET_KEY", "");

        // Cache key is based on the view's resource name
        mAdCacheKey = AD_CACHE_KEY_PREFIX + (getId() == View.NO_ID ? mAdUnit : getResources().getResourceName(getId()));

        ColorDrawable viewDrawable = (ColorDrawable)this.getBackground();
        if (viewDrawable != null) {
            // Masking with 0xFFFFFF drops the alpha byte, so a color of 0x80FF0000 becomes
            // "#FF0000".
            mBackgroundColor = String.format(Locale.ENGLISH, "#%06X", (0xFFFFFF & viewDrawable.getColor()));
        }
    }

    /**
     * Shared end of both fetch paths: parses mAdResponse, resizes, loads the markup into a fresh
     * adapter and records an impression.
     */
    private void loadBannerAd() {
        Logger.log("CBBannerView", "Loading ad");

        // Get Response Data
        AdResponseParser parser = new AdResponseParser(mAdResponse, mBackgroundColor);
        String adData = parser.getAdMarkup();
        int[] adSize = parser.getAdSize();

        // Resize Width & Height of Banner Ad if Allowed
        if (mShouldResize && adSize != null && adSize.length == 2) {
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts density-independent units to pixels, rounding half up: a 50-unit height at
            // density 2.75 gives 137.5 + 0.5, truncated to 138 pixels.
            int width = (int) ((adSize[0] * scale) + 0.5f);
            int height = (int) ((adSize[1] * scale) + 0.5f);

            // Set Layout Param
            boolean neededRequestLayout = false;
            // The layout params are changed in place; requestLayout below makes the new size take
            // effect.
            if (getLayoutParams().width != width) {
                getLayoutParams().width = width;
                Logger.log("CBBannerView", "Changing width to: " + width);
                neededRequestLayout = true;
            }
            if (getLayoutParams().height != height) {
                getLayoutParams().height = height;
                Logger.log("CBBannerView", "Changing height to: " + height);
                neededRequestLayout = true;
            }
            // Request layout only if width or height have really changed.
            if (neededRequestLayout) requestLayout();
        } else if (!mShouldResize) {
            // With resizing off only the width is set to fill the parent; the height stays as it
            // was.
            getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Cleared before the markup check so an empty response still lets the next refresh fetch
        // again.
        this.mIsAdLoading = false;

        // Empty or missing markup leaves the previous ad on screen and records no impression.
        if (adData == null || adData.isEmpty()) {
            Logger.log("CBBannerView", "Empty HTML response");
            return;
        }

        // adClicked sends this id with click events; it changes only when the response carried
        // markup.
        mCurrentRequestId = parser.getAdId();
        mDidTouchBannerAd = false;

        // Load adData
        loadCustomEvent(CLASS_NAME, this, adData);

        // Track the impression
        EventTracker.trackImpression(mAdUnit, mCurrentRequestId, mApiKey, mSecretKey);
    }

    private void removeCachedAd() {
        Logger.log("CBBannerView", "Removing ad cache");
        SharedPreferences.Editor editor = mSecureSharedPreferences.edit();
        editor.remove(mAdCacheKey);
        editor.commit();
    }

    /**
     * Stopping first ensures that repeated focus gains or setAutorefresh(true) calls never leave
     * two loops running. The runnable is posted at once, so a fetch happens immediately and then
     * every mAdRefreshRate milliseconds; a rate of 0 gives a single direct fetch.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();

        if (this.isAutorefresh) {
            Logger.log("CBBannerView", "Starting Ad Refresh Timer");
            if (mAdRefreshRate == 0) {
                fetchBannerAd();
            } else {
                // Timer To Fetch Ad
                mAdRefreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("CBBannerView", "Refreshing Ad");
                        fetchBannerAd();
                        // The rate is read on each run, so setting it to 0 ends the loop after its
                        // next run.
                        if (mAdRefreshRate > 0) mHandler.postDelayed(this, mAdRefreshRate);
                    }
                };
                mHandler.post(mAdRefreshRunnable);
            }
        }
    }

    private void stopRefreshTimer() {
        Logger.log("CBBannerView", "Stopping Ad Refresh Timer");
        mHandler.removeCallbacks(mAdRefreshRunnable);
    }

    /**
     * Notifies the listener first, then records a click only if a loaded ad supplied a request id.
     */
    public void adClicked() {
        if(mBannerAdListener != null) mBannerAdListener.onAdClicked(this);

        // Track Ad Click
        if(mCurrentRequestId != null && !mCurrentRequestId.isEmpty()) {
            EventTracker.trackClick(mAdUnit, mCurrentRequestId, mApiKey, mSecretKey);
        }
    }

    public void adClosed() {
        if(mBannerAdListener != null) mBannerAdListener.onAdClosed(this);
    }

    public void adExpanded() {
        if(mBannerAdListener != null) mBannerAdListener.onAdExpanded(this);
    }

    public void adFailed(String error) {
        if(mBannerAdListener != null) mBannerAdListener.onAdFailed(this, error);
    }

    public void adLoaded() {
        if(mBannerAdListener != null) mBannerAdListener.onAdLoaded(this);
    }

    /**
     * Read by the next loadBannerAd call; an ad already shown is not resized.
     */
    public void adaptToAdSize(boolean adaptToAdSize) { mShouldResize = adaptToAdSize; }

    /**
     * Removes child views and releases the adapter; the refresh timer is stopped separately, on
     * detach or focus loss.
     */
    public void destroy() {
        removeAllViews();
        if (mAdViewController != null) {
            mAdViewController = null;
        }
        // Will destroy the custom event used to fetch the ad.
        if (mCustomEventBannerAdapter != null) {
            mCustomEventBannerAdapter.destroy();
            mCustomEventBannerAdapter = null;
        }
    }

    public String getAdUnit() { return mAdUnit; }

    /**
     * Destroys any previous adapter first, so at most one adapter per view is alive. Failures from
     * the loader or the adapter are logged and not rethrown.
     */
    public void loadCustomEvent(String customClass, CBBannerView bannerView, String adHTML) {
        if (mCustomEventBannerAdapter != null) { mCustomEventBannerAdapter.destroy(); mCustomEventBannerAdapter = null; }
        try {
            CustomEventBannerLoader customEventLoader = new CustomEventBannerLoader(); // Load Custom Banner Class
            mCustomEventBannerAdapter = customEventLoader.load(bannerView, customClass); // Create a banner ad object to load html
            mCustomEventBannerAdapter.loadCustomEvent(adHTML); // Load HTML data
        } catch(Exception ex) {
            Log.e("CBbanerMraid", "Error loading custom event", ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log("CBBannerViewEvent", "onDetachedFromWindow");
        // Stop Ad Refresh
        stopRefreshTimer();
        if (this.mSecureSharedPreferences == null) {
            Logger.log("CBBannerView", "mSecureSharedPreferences is not instantiated");
            return;
        }
        // Only a view still focused at detach saves its response, because losing focus already
        // deleted the cache.
        if(this.mIsViewInFocus) {
            // Cache Last Retrieved Banner Ad
            cacheAd();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.log("CBBannerViewEvent", "onWindowFocusChanged " + Boolean.toString(hasWindowFocus));
        // Update Current In Focus Status
        mIsViewInFocus = hasWindowFocus;

        // Gaining focus restarts the refresh loop with an immediate fetch; losing focus stops it
        // and deletes the cached response, so a saved response is used only by a fetch that runs
        // before the next focus loss.
        if(hasWindowFocus) {
            // Start Ad Refresh
            startRefreshTimer();
        } else {
            // Stop Ad Refresh
            stopRefreshTimer();

            // Remove Cache
            removeCachedAd();
        }
    }

    public void setAdContentView(final View view) {
        if (mAdViewController != null) {
            // Posted rather than applied directly, so a caller on another thread still changes the
            // view on the handler's thread.
            mHandler.post(new Runnable() {
                @Override public void run() {
                    mAdViewController.setContentView(view);
                }
            });
        }
    }

    public void setAdRefreshRate(int refreshRate) {
        // Takes seconds: 30 becomes 30000 ms, while 5 or 200 are logged and ignored. A running
        // loop picks up a new rate when it next reschedules.
        if(refreshRate != 0 && (refreshRate < MIN_REFRESH_RATE || refreshRate > MAX_REFRESH_RATE)) {
            Logger.log("CBBannerView", "Invalid refresh rate supplied. Refresh rate must be between " + MIN_REFRESH_RATE + " - " + MAX_REFRESH_RATE + ", or 0 to disable refreshing.");
            return;
        }
        this.mAdRefreshRate = refreshRate * 1000;
        Logger.log("CBBannerView", String.format("Refresh rate changed to %d seconds", refreshRate));
    }

    public void setAdUnit(String adUnit) { mAdUnit = adUnit; }

    /**
     * true restarts the loop and fetches at once, even when autorefresh was already on.
     */
    public void setAutorefresh(boolean autorefresh) {
        this.isAutorefresh = autorefresh;
        if (autorefresh) {
            startRefreshTimer();
        } else {
            stopRefreshTimer();
        }
    }

    public void setBannerAdListener(BannerAdListener bannerAdListener) { this.mBannerAdListener = bannerAdListener; }

    /**
     * Callbacks raised by the ad methods on this view; each receives the view that raised it.
     */
    public interface BannerAdListener {
        void onAdClicked(CBBannerView adView);
        void onAdClosed(CBBannerView adView);
        void onAdExpanded(CBBannerView adView);
        void onAdFailed(CBBannerView adView, String errorMessage);
        void onAdLoaded(CBBannerView adView);
    }
}
