package solronex.com.solronex.ads.mraid;

/**
 * Stand-in for the bid SDK's MRAID placement kinds (part of an outside ad service that is not
 * rebuilt).
 */
public enum MraidPlacement {
    INLINE,
    INTERSTITIAL
}
