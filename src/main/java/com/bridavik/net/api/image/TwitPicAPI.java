/*
 * Implements the TwitPic host of PhotoProvider. The photo is scaled down, written to a temporary
 * JPEG and posted as a multipart upload carrying the application key and the Echo headers; the url
 * in TwitPic's answer is returned.
 */
package com.bridavik.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a photo to TwitPic with OAuth Echo (the account's signed verify_credentials call goes
 * along, so TwitPic knows the Twitter user) and returns the photo's link, which goes into the
 * tweet's text: tweets queued through Buffer carry their photos this way.
 */
public class TwitPicAPI extends PhotoProvider {
    public static final String UPLOAD_URL = "https://api.twitpic.com/2/upload.json";
    /** TwitPic's application key; this build has none. */
    static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";

    public TwitPicAPI(TwitterAccount account, int intelligentResize, boolean needsOAuth) {
        super(account, intelligentResize, needsOAuth);
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
                              Handler uploadHandler, String status, Map<String, String> prefs, final OnPhotoUploadListener listener)
            throws TwitterException, IOException {
        // Scales by the provider's own compressionLevel. A file that cannot be decoded gives null,
        // which becomes a TwitterException.
        Bitmap bitmap = getBitmapToPost(context, filePath, compressionLevel);
        if (bitmap == null) {
            throw new TwitterException("Image preprocessing failed.");
        }
        final File file = saveBitmapToTemporaryJPGFile(context, bitmap);
        // The cached api signs the upload request for whichever account it is currently set to.
        // The Echo headers are signed for the account passed in.
        TwitterApiWrapper api = BridavikApplication.getApp().getCachedApi().getTwitterApi();
        ProgressListener progress = new ProgressListener() {
            @Override
            public void transferred(long num) {
                // Percent sent is bytes written times 100 over the file length; for example, 40960
                // of 163840 bytes gives 25. Math.max(1, ...) keeps an empty file from dividing by
                // zero.
                if (listener != null) listener.onProgress((int) (num * 100 / Math.max(1, file.length())));
            }
        };
        try {
            return parseResponse(api.signedHttpPostFileMultipart(UPLOAD_URL, Collections.singletonMap("key", TWITPIC_API_KEY),
                    api.getSignatureHeadersMap(account), file, "media", "image/jpeg", new HttpTransport.HttpReturnCode(), progress));
        } finally {
            // The temporary JPEG is removed whether the upload and parsing succeed or throw.
            file.delete();
        }
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
                              Handler uploadHandler, String status, Map<String, String> prefs, OnPhotoUploadListener listener,
                              boolean showLocation, double longitude, double latitude, String mentions, long replyId)
            throws TwitterException, IOException {
        // Location, mentions and the reply id are ignored, so this upload matches the short form.
        return uploadPhoto(account, filePath, context, twitprefs, uploadHandler, status, prefs, listener);
    }

    /** The photo's link from TwitPic's answer. */
    @Override
    public String parseResponse(String response) {
        try {
            // A body that is not JSON, or that has no "url", is rethrown as a TwitterException.
            return new JSONObject(response).getString("url");
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }
}
