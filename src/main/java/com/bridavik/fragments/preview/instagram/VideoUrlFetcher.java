/*
 * Extracts preview data from a downloaded HTML page: Jsoup parses the text, the first og:image
 * meta property supplies the "image" entry and the first og:video one supplies the "video" entry.
 */
package com.bridavik.fragments.preview.instagram;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher {

    private static final String XML_ELEMENT_TAG = "head";
    private static final String XML_ITEM_TAG = "meta";

    public VideoUrlFetcher() {
        super();
    }

    /**
     * Returns null when the input is null or when no og:image tag is found, because only the image
     * step creates the map.
     */
    public HashMap<String, Object> fetch(String URLName) throws XmlPullParserException, IOException {

        HashMap<String, Object> objectHashMap = null;
        if (URLName != null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader sr = new StringReader(URLName);
            try {
                xpp.setInput(sr);

                Document document = Jsoup.parse(URLName);
                Element elem = document.getElementsByAttributeValue("property", "og:image").first();
                if (elem != null) {
                    // Jsoup's attr returns an empty string, not null, when content is missing, so
                    // a matched tag always creates the map, possibly with an empty image value.
                    String imageUrl = elem.attr("content");
                    if (imageUrl != null) {
                        objectHashMap = new HashMap<>();
                        objectHashMap.put("image", imageUrl);
                    }
                }

                // elem is reused here. Only the first matching tag counts, and its content becomes
                // the "video" value.
                elem = document.getElementsByAttributeValue("property", "og:video").first();
                if (elem != null) {
                    String videoPath = elem.attr("content");
                    objectHashMap.put("video", videoPath);
                }

            } catch (Exception e) {
                // Whatever was collected before the failure is returned
            } finally {
                if (sr != null)
                    sr.close();
            }
        }
        return objectHashMap;
    }
}
