package com.WelreNex.android.configuration;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.Set;

import llc.ufwa.activities.injecting.InjectableController;
import llc.ufwa.activities.injecting.InjectingDisplay;
import llc.ufwa.collections.IdentityHashSet;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.loader.ResourceLoader;

/**
 * Stand-in for the postitial framework's ad provider base (an outside framework that is not
 * served): it loads no ad, ends the session through the dismissed callback, and locks the screen
 * through the unlock callback on its handler.
 */
public class DefaultPostitialAdProvider {

    private final Callback<Void, Void> displayDismissedCallback;
    private final Callback<Void, Boolean> unlockCallback;
    private final Handler unlockHandler;

    public DefaultPostitialAdProvider(Context context, Callback<Void, Void> displayCallback, Callback<Void, Void> displayDismissedCallback,
            Callback<Void, Boolean> unlockCallback, Handler unlockHandler) {
        this.displayDismissedCallback = displayDismissedCallback;
        this.unlockCallback = unlockCallback;
        this.unlockHandler = unlockHandler;
    }

    public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createDisplayFactories() {
        return new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
    }

    public Set<InjectableController<?>> createDisplayControllers() {
        return new IdentityHashSet<InjectableController<?>>();
    }

    public Set<InjectableController<?>> createAdViewingControllers() {
        return new IdentityHashSet<InjectableController<?>>();
    }

    public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createAdViewingDisplayFactories() {
        return new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
    }

    public void loadAd(AdSpec adSpec, String postitialBrandingFragment, ViewGroup postitialContainer, Callback<Void, LoadedParams> onComplete) {
        onComplete.call(new LoadedParams(false, false, null));
    }

    public Callback<Void, Void> getCloseSessionCallback() {
        return displayDismissedCallback;
    }

    public boolean isBackOverriden() {
        return false;
    }

    public void lockPortrait(final boolean lock) {
        unlockHandler.post(new Runnable() {
            @Override
            public void run() {
                unlockCallback.call(lock);
            }
        });
    }
}
