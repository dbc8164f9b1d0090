/*
 * Format labels for ad creatives; detectFormat returns HTML, VAST or UNKOWN.
 */
package solronex.com.solronex.bidding;

public enum CreativeType {
    IMAGE,
    VIDEO,
    HTML,
    VAST,
    UNKOWN;
}
