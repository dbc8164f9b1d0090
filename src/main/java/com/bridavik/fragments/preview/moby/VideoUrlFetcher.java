/*
 * Reads preview data out of an HTML page with Jsoup: the first og:image meta property gives the
 * "image" entry, and the href of the first link with rel video_src gives the "video" entry.
 */
package com.bridavik.fragments.preview.moby;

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


    public VideoUrlFetcher() {
        super();
    }

    /**
     * The result is null without an og:image tag, as it is for null input.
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
                    // A matched tag always creates the map, because attr never returns null.
                    String imageUrl = elem.attr("content");
                    if (imageUrl != null) {
                        objectHashMap = new HashMap<>();
                        objectHashMap.put("image", imageUrl);
                    }
                }

                elem = document.getElementsByAttributeValue("rel", "video_src").first();
                if (elem != null) {
                    // Reads href rather than content because the video is given as a link element.
                    // A missing href yields an empty string.
                    String videoPath = elem.attr("href");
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
