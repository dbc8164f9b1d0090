package solronex.com.solronex.ads.view.factory;

import android.content.Context;

import solronex.com.solronex.CBBannerView;
import solronex.com.solronex.ads.view.AdViewController;

/**
 * Stand-in for the bid SDK's controller factory (part of an outside ad service that is not
 * rebuilt).
 */
public final class AdViewControllerFactory {

    private AdViewControllerFactory() {
    }

    public static AdViewController create(Context context, CBBannerView banner) {
        return new AdViewController(banner);
    }
}
