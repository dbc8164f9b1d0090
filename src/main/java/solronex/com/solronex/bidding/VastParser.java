/*
 * Turns VAST XML into an HTML5 video tag. getVideoMarkup drives the flow: extractMediaUrl parses
 * the XML with DOM and scans MediaFile elements in document order. It keeps the first one whose
 * text passes isSupportedMedia, and buildVideoHtml escapes that URL into a muted, autoplaying
 * video element. Parse errors and missing media both end in an empty string.
 */
package solronex.com.solronex.bidding;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import solronex.com.solronex.log.Logger;

public class VastParser {
    private String vastXml;
    /**
     * Matched as substrings anywhere in a media URL, not only at its end.
     */
    private final String[] videoExtensions = { ".mp4" };

    public VastParser(String vastXml) {
        this.vastXml = vastXml;
    }

    /**
     * The URL is escaped so that a quote in it cannot close the src attribute. The type is fixed
     * to video/mp4 to match the only accepted extension.
     */
    private String buildVideoHtml(String videoSrc) {
        return String.format(Locale.ENGLISH, "<video muted autoplay id=\"video\"><source src=\"%s\" type=\"video/mp4\">Your browser does not support HTML5 video.</video>", escapeHtmlAttribute(videoSrc));
    }

    /**
     * Escapes characters that could end the quoted src attribute or start markup. For example,
     * a&"b becomes a&amp;&quot;b.
     */
    private static String escapeHtmlAttribute(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    private String extractMediaUrl() {
        String mediaUrl = "";

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the ad markup
            try {
                // Turning off external entities and entity expansion stops the parser from
                // fetching or inlining outside content named in the XML. Parsers that lack these
                // features still run with the remaining settings.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(vastXml.getBytes());
            Document doc = builder.parse(inputStream);
            // Matches MediaFile elements at any depth, in document order.
            NodeList nodes = doc.getElementsByTagName("MediaFile");

            if (nodes.getLength() == 0) {
                Logger.log("VastHandler", "No media file elements found");
                return mediaUrl;
            }

            // Look for first instance of supported media type
            for (int index = 0; index < nodes.getLength(); index++) {
                Node node = nodes.item(index);
                // Text content includes CDATA sections, so a URL wrapped in CDATA is read as plain
                // text.
                String candidateUrl = node.getTextContent();
                if (isSupportedMedia(candidateUrl)) {
                    mediaUrl = candidateUrl;
                    break;
                }
            }
        } catch (Exception e) {
            // Malformed XML lands here, and the method returns the empty default.
            Logger.log("VastHandler", e.toString());
        }

        return mediaUrl;
    }

    /**
     * For example, clip.mp4?x=1 is accepted because the check is contains, while clip.webm is not.
     */
    private boolean isSupportedMedia(String mediaUrl) {
        for (String extension : videoExtensions) {
            if (mediaUrl.contains(extension)) return true;
        }
        return false;
    }

    /**
     * Returns the empty string unchanged when no .mp4 media was found or the XML failed to parse.
     */
    public String getVideoMarkup() {
        String videoUrl = extractMediaUrl();

        if (videoUrl.isEmpty()) {
            Logger.log("VastHandler", "No VAST media file found");
            return videoUrl;
        }

        return buildVideoHtml(videoUrl);
    }
}
