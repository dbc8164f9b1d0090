/*
 * Uploads a photo to Flickr and turns the reply into a short photo link, and separately looks up
 * the image URLs of an existing Flickr photo. uploadPhoto builds a signed set of request
 * parameters with calculateAPISig, sends them with a recompressed JPEG as a multipart POST and
 * reports progress through the listener. parseResponse then reads the XML reply and encodes the
 * photo id with FLickrBase58Decoder. getPhotoUrl works on its own: it asks the REST API for a
 * photo's sizes and picks a main image and a thumbnail from them.
 */
package com.bridavik.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.text.TextUtils;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.MultiPartEntityWithProgress;
import com.solronex.net.api.twitter.TwitterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FlickrAPI extends PhotoProvider {

    public static final String FLICKR_ENDPOINT = "https://api.flickr.com/services";
    /**
     * api_sig holds the shared secret that calculateAPISig puts in front of the sorted parameters;
     * api_key is sent as an ordinary request parameter.
     */
    private String api_sig = "";
    private String api_key = "";
    /**
     * Starts at 1 so the progress callback never divides by zero before uploadPhoto stores the
     * real multipart length here.
     */
    long totalSize = 1;

    public FlickrAPI(TwitterAccount account, int intelligentResize, String flickr_api_sig, String flickr_api_key) {
        super(account, intelligentResize, false);
        api_key = flickr_api_key;
        api_sig = flickr_api_sig;
    }

    /**
     * Fetches the photo's size list as JSON and returns a main source URL and a thumbnail URL,
     * throwing instead of returning a half-filled result.
     */
    public static FlickrSourceURL getPhotoUrl(String id) throws JSONException, NullPointerException, IOException {
        String url_end = "https://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1&photo_id=" + id;
        String org_response = HttpTransport.httpGetString(url_end, null, null);
        JSONObject full_res = new JSONObject(org_response);
        String thumb = null;
        String url = null;
        String medium = null;
        String small = null;

        FlickrSourceURL ret = new FlickrSourceURL();
        // Labels other than the five checked are ignored; if a label repeats, the last entry with
        // it wins.
        for (int i = 0; i < full_res.getJSONObject("sizes").getJSONArray("size").length(); i++) {
            JSONObject rec = full_res.getJSONObject("sizes").getJSONArray("size").getJSONObject(i);
            if (rec.getString("label").equalsIgnoreCase("Large")) url = rec.getString("source");
            else if (rec.getString("label").equalsIgnoreCase("Medium")) medium = rec.getString("source");
            else if (rec.getString("label").equalsIgnoreCase("Small")) small = rec.getString("source");
            else if (rec.getString("label").equalsIgnoreCase("Square") || rec.getString("label").equalsIgnoreCase("Thumbnail")) {
                thumb = rec.getString("source");
            }
        }
        ret.thumb = thumb;
        // Picks the largest size present, in the order Large, Medium, Small; for example a list
        // with only Medium and Square gives source = Medium and thumb = Square.
        if (url != null) {
            ret.source = url;
        } else if (medium != null) ret.source = medium;
        else if (small != null) ret.source = small;

        // A photo with no matching main size or no Square/Thumbnail entry ends here as a
        // JSONException, even though the JSON itself parsed.
        if (TextUtils.isEmpty(ret.source) || TextUtils.isEmpty(ret.thumb)) {
            throw new JSONException("No sizes available for this resource ID");
        }
        return ret;
    }


    /**
     * Builds secret + key1 + value1 + key2 + value2 ... in the map's key order and returns its MD5
     * as lower-case hex; for secret "s" and {api_key=k, format=json} the hashed text is
     * "sapi_keykformatjson".
     */
    public static String calculateAPISig(TreeMap<String, String> params, String api_sig) {
        StringBuilder sbv = new StringBuilder(api_sig);
        // With no parameters the secret itself is returned, not hashed.
        if (params == null) return sbv.toString();
        for (String s : params.keySet()) {
            sbv.append(s);
            sbv.append(params.get(s));
        }
        MessageDigest mdigest = null;
        try {
            mdigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without an MD5 implementation the unhashed concatenation is returned.
            return sbv.toString();
        }
        mdigest.update(sbv.toString().getBytes(), 0, sbv.toString().length());
        // keep leading zeros so the signature is always 32 hex digits
        String md5sum = String.format("%032x", new BigInteger(1, mdigest.digest()));
        return md5sum;
    }


    @Override
    public String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs, Handler uploadHandler, String status, Map<String, String> prefs, final OnPhotoUploadListener listener) throws TwitterException, IOException, IllegalStateException {
        if (listener != null) listener.onProgress(0);

        // A new client is made on each call and closed in the finally block below, so one instance
        // never serves two uploads.
        httpClient = AndroidHttpClient.newInstance("Android");

        // use HTTP 1.1
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

        httpPost = new HttpPost("https://up.flickr.com/services/upload/");

        TreeMap<String, String> params = new TreeMap<String, String>(new FlickrTreeMapComparator());
        params.put("api_key", api_key);
        params.put("auth_token", BridavikApplication.getApp().getPrefs().getFlickrKey());
        params.put("format", "json");
        // The signature is computed before api_sig is put into the map, so it covers only api_key,
        // auth_token and format; the photo part added later is not part of it.
        params.put("api_sig", calculateAPISig(params, api_sig));

        MultiPartEntityWithProgress reqEntity =
                new MultiPartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE, new MultiPartEntityWithProgress.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        if (listener != null) {
                            // Bytes sent so far as a percentage of the whole body, for example 512
                            // of 2048 bytes gives 25.
                            int progress = (int) (((float) num / (float) totalSize) * 100);
                            listener.onProgress(progress);
                        }
                    }
                });
        // Every parameter, api_sig included, goes out as a text part in the comparator's order.
        for (String k : params.keySet()) {
            reqEntity.addPart(k, new StringBody(params.get(k)));
        }
        File sourceFile = null;
        BufferedReader in = null;
        try {
        try {
            Bitmap bitmap = getBitmapToPost(context, filePath, compressionLevel);
            UCLogger.d("PhotoProvider","compressing image...");

            if (bitmap == null) {
                throw new TwitterException("Image preprocessing failed.");
            }
            sourceFile = saveBitmapToTemporaryJPGFile(context, bitmap);
            // The bitmap is freed once its JPEG is written, because only the temporary file is
            // uploaded.
            bitmap.recycle();
            FileBody filebody = new FileBody(sourceFile, "image/jpeg");
            reqEntity.addPart("photo", filebody);
        }catch (OutOfMemoryError e){
            UCLogger.e("PhotoProvider", "", e);
            throw new TwitterException(e.getMessage());
        }

        // Measured only after the photo part is added, so the percentage covers the file and all
        // text parts.
        totalSize = reqEntity.getContentLength();

        httpPost.setEntity(reqEntity);

        HttpResponse res = httpClient.execute(httpPost);

        in = new BufferedReader(new InputStreamReader(
                res.getEntity().getContent(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = "";
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        // Completion is reported before the reply is parsed, so the listener sees 100 and
        // completion even when parseResponse then throws.
        if (listener != null) {
            listener.onProgress(100);
            listener.onPhotoUploadComplete("");
        }
        return parseResponse(sb.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // remove temporary file
            if (sourceFile != null) {
                sourceFile.delete();
            }
            httpClient.close();
        }
    }

    @Override
    public String parseResponse(String response) {
        try {
            // parse XML
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // Refuses documents with a DOCTYPE where the parser supports that feature; with
                // entity expansion also off, the reply cannot pull in external entities.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();
            Document d = builder.parse(new InputSource(new StringReader(response)));


            NodeList rsp = d.getElementsByTagName("rsp");
            // The reply counts as failed only when neither a stat nor a status attribute on the
            // first rsp element equals "ok".
            if ((rsp.item(0).getAttributes().getNamedItem("stat") == null
                    || rsp.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0)
                    // success may also be reported in a "status" attribute
                    && (rsp.item(0).getAttributes().getNamedItem("status") == null
                    || rsp.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0)) {
                NodeList err = d.getElementsByTagName("err");
                int error_code = Integer.parseInt(err.item(0).getAttributes().getNamedItem("code").getNodeValue());
                // This exception is itself caught by the outer catch below and wrapped in a new
                // TwitterException.
                throw new TwitterException(err.item(0).getAttributes().getNamedItem("msg").getNodeValue(), error_code);
            }
            String photoId = null;
            NodeList children = rsp.item(0).getChildNodes();
            // If no photoid child exists, photoId stays null, Long.parseLong throws and the catch
            // turns that into a TwitterException.
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().compareTo("photoid") == 0)
                    photoId = children.item(i).getFirstChild().getNodeValue();
            }
            UCLogger.i("PhotoProvider", "::parseResponse: " + photoId);
            return "https://flic.kr/p/" + FLickrBase58Decoder.encode(Long.parseLong(photoId));
        } catch (Exception e) {

            // A reply that mentions an invalid auth token clears the stored Flickr key before the
            // error is rethrown.
            if(response != null && response.contains("Invalid auth token")){
                BridavikApplication.getApp().getPrefs().storeFlickrKey("");
            }
                throw new TwitterException(e);

        }

    }

    /**
     * Orders keys without regard to case, so keys differing only in case count as the same TreeMap
     * key and the later put replaces the earlier one.
     */
    public static class FlickrTreeMapComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.toLowerCase().compareTo(rhs.toLowerCase());
        }
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String imageUri, Activity activity, BridavikPreferences prefs, Handler uploadHandler, String status, Map<String, String> params, OnPhotoUploadListener listener, boolean geotag, double lat, double lng, String method_url, long mID) throws TwitterException, IOException, IllegalStateException {
        return "";
    }

    /**
     * Result of getPhotoUrl: source is the largest available image, thumb the Square or Thumbnail
     * one.
     */
    public static class FlickrSourceURL {

        public String source;
        public String thumb;
    }

    public static class FLickrBase58Decoder {

        protected static String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        protected static char[] alphabetChars = (FLickrBase58Decoder.alphabet).toCharArray();
        protected static int alphabetLength = FLickrBase58Decoder.alphabetChars.length;


        /**
         * Repeated division emits digits from least significant up; for 58 the loop gives "1" with
         * num = 1, which is then prefixed as "2", giving "21". Zero yields an empty string.
         */
        public static String encode(long num) {
            String str = "";
            long div;
            int mod;
            while (num >= alphabetLength) {
                div = num / alphabetLength;
                mod = (int) (num - (alphabetLength * div));
                str = alphabetChars[mod] + str;
                num = div;
            }
            return (num > 0) ? alphabetChars[(int) num] + str : str;
        }

        /**
         * Reads characters from the right, each weighted by the next power of 58; "21" gives 0*1 +
         * 1*58 = 58.
         */
        public static long decode(String num) {
            long decoded = 0;
            long multi = 1;
            String digit;
            int digitIndex;
            while (num.length() > 0) {
                digit = num.substring(num.length() - 1);
                digitIndex = alphabet.lastIndexOf(digit);
                decoded += multi * digitIndex;
                multi = multi * alphabetLength;
                num = num.substring(0, num.length() - 1);
            }

            return decoded;
        }
    }


}
