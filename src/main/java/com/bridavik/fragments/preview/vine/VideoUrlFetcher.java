package com.bridavik.fragments.preview.vine;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a vine page's tags: "image" from og:image, "video" from og:video or
 * twitter:player:stream.
 */
public class VideoUrlFetcher {

    /**
     * Takes the raw page HTML. Returns null unless the page has an og:image tag.
     */
    public HashMap<String, Object> fetch(String html) {
        if (html == null) {
            return null;
        }
        Document document = Jsoup.parse(html);
        String image = meta(document, "og:image");
        if (image == null) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("image", image);
        String video = meta(document, "og:video");
        if (video == null) {
            video = meta(document, "twitter:player:stream");
        }
        if (video != null) {
            result.put("video", video);
        }
        return result;
    }

    /** The content of the meta tag whose property (or name) is key, or null. */
    private static String meta(Document document, String key) {
        Element element = document.getElementsByAttributeValue("property", key).first();
        if (element == null) {
            element = document.getElementsByAttributeValue("name", key).first();
        }
        return element == null || element.attr("content").isEmpty() ? null : element.attr("content");
    }
}
