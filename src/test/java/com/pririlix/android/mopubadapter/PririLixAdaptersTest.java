/*
 * Drives the PririLix banner and interstitial adapters the way MoPub does, and checks in order
 * which listener callbacks they make. moPubListener builds a proxy for any MoPub listener
 * interface. Each call on it appends the method's name to told, followed by ":" and the first
 * argument when that argument is an enum, so a no-fill failure reads
 * "onBannerFailed:NETWORK_NO_FILL". serverExtras turns alternating key and value strings into the
 * map MoPub passes.
 */
package com.pririlix.android.mopubadapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MoPub custom events as MoPub loads them: made from the class name its server sends, loaded
 * with its server extras, shown once loaded. The listeners record what MoPub is told.
 */
@RunWith(RobolectricTestRunner.class)
public class PririLixAdaptersTest {

    /**
     * Shared by every proxy from moPubListener in call order; cleared between the banner half and
     * the interstitial half.
     */
    private final List<String> told = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T moPubListener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            told.add(method.getName() + (args != null && args[0] instanceof Enum ? ":" + args[0] : ""));
            // Returns null for every call, so the proxy only fits methods that return void or an
            // object.
            return null;
        });
    }

    private static Map<String, String> serverExtras(String... pairs) {
        Map<String, String> extras = new HashMap<>();
        // Pairs must come in an even count; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            extras.put(pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    @Test
    public void adaptersReportLoadedOrFailedToMoPub() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> localExtras = new HashMap<>();

        // Made from the class name and the no-argument constructor, as MoPub makes it from the
        // name its server sends.
        CustomEventBanner banner = (CustomEventBanner) Class.forName("com.pririlix.android.mopubadapter.PririLixBannerAdapter").newInstance();
        CustomEventBanner.CustomEventBannerListener bannerListener = moPubListener(CustomEventBanner.CustomEventBannerListener.class);
        ((PririLixBannerAdapter) banner).loadBanner(activity, bannerListener, localExtras, serverExtras("pid", "p1", " SID ", "s1", "targetParams", "age:30|g"));
        // Idling here delivers the first load's result before the second load starts.
        ShadowLooper.idleMainLooper();
        ((PririLixBannerAdapter) banner).loadBanner(activity, bannerListener, localExtras, serverExtras("pid", "p1"));
        // The load with pid, " SID " and targetParams is reported loaded; the load with only pid
        // gets no fill.
        assertEquals(Arrays.asList("onBannerLoaded", "onBannerFailed:NETWORK_NO_FILL"), told);

        told.clear();
        PririLixInterstitialAdapter interstitial = (PririLixInterstitialAdapter) Class.forName("com.pririlix.android.mopubadapter.PririLixInterstitialAdapter").newInstance();
        CustomEventInterstitial.CustomEventInterstitialListener listener = moPubListener(CustomEventInterstitial.CustomEventInterstitialListener.class);
        // This first load lacks pid and is reported as no fill; the second has both pid and sid
        // and reports loaded once the looper runs.
        interstitial.loadInterstitial(activity, listener, localExtras, serverExtras("sid", "s1"));
        interstitial.loadInterstitial(activity, listener, localExtras, serverExtras("pid", "p1", "sid", "s1"));
        ShadowLooper.idleMainLooper();
        // The shown callback comes on the next idle.
        interstitial.showInterstitial();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onInterstitialFailed:NETWORK_NO_FILL", "onInterstitialLoaded", "onInterstitialShown"), told);
    }
}
