package solronex.com.solronex;

import android.content.Context;

import solronex.com.solronex.bidding.BannerBidManager;

/**
 * Stand-in for the bid SDK's mediation interstitial (part of an outside ad service that is not
 * rebuilt); it shows nothing.
 */
public class CBAdapterInterstitial {

    public CBAdapterInterstitial(Context context, String placementId, BannerBidManager placement, CBInterstitialListener listener) {
    }
}
