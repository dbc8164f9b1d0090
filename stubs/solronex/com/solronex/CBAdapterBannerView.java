package solronex.com.solronex;

import android.content.Context;
import android.widget.FrameLayout;

import solronex.com.solronex.bidding.BannerBidManager;

/**
 * Stand-in for the bid SDK's mediation banner view (part of an outside ad service that is not
 * rebuilt): an empty view for a cached placement; it shows nothing.
 */
public class CBAdapterBannerView extends FrameLayout {

    public CBAdapterBannerView(Context context, CBListener listener) {
        super(context);
    }

    public CBAdapterBannerView(Context context, BannerBidManager placement, CBListener listener) {
        super(context);
    }

    public CBAdapterBannerView(Context context, BannerBidManager placement, String contentUnit, CBListener listener) {
        super(context);
    }
}
