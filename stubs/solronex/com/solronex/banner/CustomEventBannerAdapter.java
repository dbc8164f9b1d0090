package solronex.com.solronex.banner;

import solronex.com.solronex.CBBannerView;

/**
 * Stand-in for the bid SDK's custom event banner base (part of an outside ad service that is not
 * rebuilt): something that shows an ad's HTML in a banner view.
 */
public abstract class CustomEventBannerAdapter {

    protected final CBBannerView banner;

    protected CustomEventBannerAdapter(CBBannerView banner) {
        this.banner = banner;
    }

    public abstract void loadCustomEvent(String html);

    public abstract void destroy();
}
