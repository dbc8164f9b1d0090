package solronex.com.solronex.cbmraid.cbbanner;

import android.view.View;

import solronex.com.solronex.CBBannerView;
import solronex.com.solronex.ads.mraid.MraidController;
import solronex.com.solronex.ads.mraid.MraidPlacement;
import solronex.com.solronex.banner.CustomEventBannerAdapter;

/**
 * Stand-in for the bid SDK's MRAID banner (part of an outside ad service that is not rebuilt; the
 * banner view loads it by name): shows the HTML in an MRAID controller inside the banner and
 * reports its events to the banner.
 */
public class MraidBanner extends CustomEventBannerAdapter {

    private MraidController controller;

    public MraidBanner(CBBannerView banner) {
        super(banner);
    }

    @Override
    public void loadCustomEvent(String html) {
        controller = new MraidController(banner.getContext(), MraidPlacement.INLINE);
        controller.setListener(new MraidController.MraidViewListener() {
            @Override
            public void onClosed() {
                banner.adClosed();
            }

            @Override
            public void onLoaded(View view) {
                banner.setAdContentView(view);
                banner.adLoaded();
            }

            @Override
            public void onOpened() {
                banner.adExpanded();
            }

            @Override
            public void onClicked() {
                banner.adClicked();
            }

            @Override
            public void onFailed() {
                banner.adFailed("MRAID banner failed to load");
            }
        });
        controller.loadHtml(html);
    }

    @Override
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }
}
