package solronex.com.solronex.ads.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the bid SDK's ad view controller (part of an outside ad service that is not
 * rebuilt): puts the ad's view into its container, replacing the one before.
 */
public class AdViewController {

    private final ViewGroup container;

    public AdViewController(ViewGroup container) {
        this.container = container;
    }

    public void setContentView(View view) {
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
