package solronex.com.solronex;

/**
 * What an interstitial reports to the publisher.
 */
public interface CBInterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialDismissed();

    void onInterstitialClicked();
}
