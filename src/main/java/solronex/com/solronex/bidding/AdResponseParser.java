/*
 * Parses a JSON ad response once, in the constructor, and then answers questions about it: the ad
 * markup, the ad id and the ad size. The markup and size lookups try lists of candidate key paths
 * in order through extractJsonValue and take the first path that gives a usable value. getAdMarkup
 * sorts markup with detectFormat and turns VAST into a video tag through VastParser. wrapHtml then
 * appends a style block to either result. If parsing fails, response stays null and the getters
 * return an empty string or null.
 */
package solronex.com.solronex.bidding;

import android.util.Log;

import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import solronex.com.solronex.log.Logger;

public class AdResponseParser {
    /**
     * Null when the constructor could not parse its input; each public getter checks this first.
     */
    private JSONObject response;
    private String backgroundColor = "#fff";
    /**
     * Tried in this order. A dotted path with [n] walks through nested objects and arrays, so
     * seatbid[0].bid[0].adm reads adm from the first bid of the first seatbid.
     */
    private final String[] adMarkupPaths = { "content", "seatbid[0].bid[0].adm", "ads.ad[0].html" };
    private final String[] adSizePaths = { "adSize", "size" };
    /**
     * Set by getAdMarkup for each non-empty candidate it classifies, so it holds the last one; it
     * is null before the first call.
     */
    public CreativeType adFormat;

    /**
     * Parses through the other constructor first, then replaces the default color that wrapHtml
     * puts in its CSS.
     */
    public AdResponseParser(String jsonString, String backgroundColor) {
        this(jsonString);
        this.backgroundColor = backgroundColor;
    }

    public AdResponseParser(String jsonString) {
        try {
            response = new JSONObject(jsonString);
            Logger.log("AdResponseHandler", response.toString());
        } catch (Throwable t) {
            Log.e("AdResponseHandler", "Could not parse malformed JSON: \"" + jsonString + "\"");
        }
    }

    private CreativeType detectFormat(String creative) {

        // Checked before the tag pattern, because VAST XML is made of tags and would otherwise be
        // classed as HTML.
        if (creative.contains("VAST")) return CreativeType.VAST;

        // Matches one tag: a '<', then quoted runs or characters other than quotes and '>', then a
        // '>'. For example <div class="a"> matches, but plain text such as 320x50 does not.
        Pattern htmlPattern = Pattern.compile("<(?:\"[^\"]*\"['\"]*|'[^']*'['\"]*|[^'\">])+>");
        if (htmlPattern.matcher(creative).find()) return CreativeType.HTML;

        Logger.log("AdResponseHandler", "Unknown ad format found: " + creative);

        return CreativeType.UNKOWN;
    }

    // This method checks that a string contains a single integer
    private static boolean isSingleInt(String string, int radix) {
        // Accepts " 50 " but rejects "50 60", because a second token remains, and "50px", because
        // it is not an int token.
        Scanner sc = new Scanner(string.trim());
        if (!sc.hasNextInt(radix)) return false;
        sc.nextInt(radix);
        return !sc.hasNext();
    }

    // Convenience method for extracting the value of a given key
    private String extractJsonValue(String delegateKey) {
        // Either marker sends the key through the path walk; a plain key such as content is looked
        // up directly on the root object.
        boolean containsArray = delegateKey.contains("[0]") || delegateKey.contains(".");
        // Walk the path for json keys containing brackets "[]" & ".", which indicate a dictionary or array
        if (containsArray) {
            int index = 0;
            // Each segment is a plain key or name[index]. Only the last segment is read as a
            // string, so every earlier segment must resolve to an object.
            String[] arrayKeys = delegateKey.split("\\.");
            JSONObject currentObject = response;
            for (String key : arrayKeys) {
                index++;
                boolean isLast = (index == arrayKeys.length);
                // Handle dictionary keys
                if (!key.contains("[") || !key.contains("]")) {
                    // A missing key anywhere on the path gives an empty string instead of an
                    // exception.
                    if (!currentObject.has(key)) return "";
                    try {
                        if (isLast) return currentObject.getString(key);
                        currentObject = currentObject.getJSONObject(key);
                    } catch (JSONException e) {
                        Logger.log("AdResponseHandler", e.toString());
                        // A segment that is not an object ends the walk, and the method falls
                        // through to return an empty string.
                        break;
                    }
                    continue;
                }
                // Handle array keys
                String[] keySplit = key.split("\\[");
                // Rejects segments with more than one '[', such as a[0][1], which splits into
                // three parts.
                if (keySplit.length != 2) {
                    Logger.log("AdResponseHandler", "Invalid json array key: " + delegateKey);
                    return "";
                }
                key = keySplit[0];
                int arrayIndex;
                // Get requested array index
                try {
                    // Takes the text between '[' and ']', so bid[0] gives index 0.
                    arrayIndex = Integer.parseInt(keySplit[1].split("\\]")[0]);
                } catch (Exception e) {
                    Logger.log("AdResponseHandler", e.toString());
                    return "";
                }
                // Index into the array
                try {
                    if (isLast) return currentObject.getString(key);
                    // Steps into the indexed element, which must itself be an object for the walk
                    // to continue.
                    currentObject = (JSONObject) currentObject.getJSONArray(key).get(arrayIndex);
                } catch (JSONException e) {
                    Logger.log("AdResponseHandler", e.toString());
                    break;
                }
            }
        } else {
            // Return a string for the given key
            if (!response.has(delegateKey)) return "";
            try {
                return response.getString(delegateKey);
            } catch (JSONException e) {
                Logger.log("AdResponseHandler", e.toString());
            }
        }
        return "";
    }

    /**
     * Appends a style block after the markup that hides overflow, removes the body margin, centres
     * content, hides video controls and sets the background to backgroundColor.
     */
    private String wrapHtml(String html) {
        // Wrap html response with other markup to facilitate hiding overflow
        html += String.format(Locale.ENGLISH, "<style>html{overflow:hidden;}body{margin:0;text-align:center;background-color:%s;overflow:hidden;}video::-webkit-media-controls{display:none}</style>", backgroundColor);
        return html;
    }

    // Remove brackets
    private String stripBrackets(String input) {
        // Remove braces, brackets, parentheses & quotation marks
        return input.replaceAll("[\\[\\](){}]", "").replaceAll("\"", "");
    }

    /**
     * Tries each markup path in order and returns the first value whose format is HTML or VAST.
     * Empty values and unknown formats move on to the next path, and an empty string means no path
     * matched.
     */
    public String getAdMarkup() {
        if (response == null) return "";

        for (String key : adMarkupPaths) {
            String value = extractJsonValue(key);

            try {
                value = value.replaceAll("\"", "\\\"");
            } catch (Exception e) {
                Logger.log("AdResponseHandler", e.toString());
                return "";
            }

            // Skipped before classification, so a missing key never reaches detectFormat.
            if (value.isEmpty()) continue;

            adFormat = detectFormat(value);
            Logger.log("AdResponseHandler", adFormat + " ad format detected");

            switch (adFormat) {
                case HTML:
                    return wrapHtml(value);
                case VAST:
                    // VAST becomes an HTML5 video tag for its first .mp4 media file and then gets
                    // the same style block as HTML.
                    VastParser parser = new VastParser(value);
                    value = parser.getVideoMarkup();
                    return wrapHtml(value);
                default:
                    continue;
            }
        }
        return "";
    }

    /**
     * Reads the top-level id field; a missing id or an unparsed response gives an empty string.
     */
    public String getAdId() {
        if (response == null) return "";
        try {
            return response.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns {width, height} from the first size path whose value contains an x. For example,
     * "[300x250]" loses its brackets, splits into 300 and 250, and gives {300, 250}. A value that
     * contains an x but is not exactly two integers returns null without trying later paths.
     */
    public int[] getAdSize() {
        if (response == null) return null;
        for (String key : adSizePaths) {
            String value = extractJsonValue(key);
            if (value.isEmpty()) continue;
            String adSizeString = stripBrackets(value);
            if (!adSizeString.contains("x")) continue;
            String[] adSizePair = adSizeString.split("x");
            if (adSizePair.length != 2) return null;
            if (!isSingleInt(adSizePair[0], 10)) return null;
            if (!isSingleInt(adSizePair[1], 10)) return null;

            try {
                int width = Integer.parseInt(adSizePair[0].trim());
                int height = Integer.parseInt(adSizePair[1].trim());
                return new int[] {width, height};
            } catch (Exception e) {
                Logger.log("AdResponseHandler", e.toString());
            }
        }
        return null;
    }
}
