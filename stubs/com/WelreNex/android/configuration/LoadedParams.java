package com.WelreNex.android.configuration;

import llc.ufwa.concurrency.Callback;

/**
 * Stand-in for the postitial framework's load result (an outside framework that is not served):
 * whether an ad loaded, whether it is a video, and what to run when it shows.
 */
public class LoadedParams {

    public final boolean loaded;
    public final boolean video;
    public final Callback<Void, Void> onShow;

    public LoadedParams(boolean loaded, boolean video, Callback<Void, Void> onShow) {
        this.loaded = loaded;
        this.video = video;
        this.onShow = onShow;
    }
}
