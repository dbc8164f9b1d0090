package com.garrotor.advert;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner view (an outside ad service that is not rebuilt). The bundled
 * support service only reads its class name, as one of the senders it trusts.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }
}
