package solronex.com.solronex.ads.view.factory;

import solronex.com.solronex.CBBannerView;
import solronex.com.solronex.banner.CustomEventBannerAdapter;

/**
 * Stand-in for the bid SDK's custom event loader (part of an outside ad service that is not
 * rebuilt): makes the named CustomEventBannerAdapter class for a banner.
 */
public class CustomEventBannerLoader {

    public CustomEventBannerAdapter load(CBBannerView banner, String className) throws Exception {
        return (CustomEventBannerAdapter) Class.forName(className).getConstructor(CBBannerView.class).newInstance(banner);
    }
}
