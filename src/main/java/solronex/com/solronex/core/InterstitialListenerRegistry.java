package solronex.com.solronex.core;

import java.util.HashMap;
import java.util.Map;

import solronex.com.solronex.CBInterstitialListener;

/**
 * Hands an interstitial's listener to the activity that shows it, by ad unit. Every registry reads
 * the same process-wide map, so a new instance finds what another registered.
 */
public class InterstitialListenerRegistry {

    private static final Map<String, CBInterstitialListener> LISTENERS = new HashMap<>();

    public void register(String adUnit, CBInterstitialListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.put(adUnit, listener);
        }
    }

    public CBInterstitialListener get(String adUnit) {
        synchronized (LISTENERS) {
            return LISTENERS.get(adUnit);
        }
    }
}
