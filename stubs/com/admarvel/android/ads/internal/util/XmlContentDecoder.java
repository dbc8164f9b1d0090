package com.admarvel.android.ads.internal.util;

/**
 * Stand-in for the AdMarvel SDK's decoder of escaped XML inside an ad (an outside ad service that
 * is not rebuilt): turns the five XML entities back into their characters.
 */
public class XmlContentDecoder {

    public String decode(String content) {
        if (content == null) {
            return null;
        }
        return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
