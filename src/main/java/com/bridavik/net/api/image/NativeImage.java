/*
 * Uploads an image to Twitter's media endpoint and returns the media id from the JSON reply. GIF
 * files are sent as they are. Other images are re-encoded to temporary JPEG files, and the
 * compression level is raised step by step until the file fits the size limit from preferences or
 * stops shrinking. Progress goes to the listener during the signed multipart upload, and the
 * temporary JPEG is deleted afterwards.
 */
package com.bridavik.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import util.FileSizeHelper;

public class NativeImage extends PhotoProvider {
    private static String TAG = "NativeImage";
    private static final String OLD_API_URL = "upload.twitter.com/1";
    private final static String POST_URL = "/media/upload";
    public static final String NATIVE_UPLOAD_URL = "https://upload.twitter.com/1.1/media/upload.json";
    /**
     * Starts at 1 so the progress callback never divides by zero before the chosen file's size is
     * stored here.
     */
    long totalSize = 1;

    public NativeImage(TwitterAccount account, int intelligentResize, boolean needsOAuth) {
        super(account, intelligentResize, needsOAuth);
    }

    @Override
    public String uploadPhoto(TwitterAccount account, String filePath,
                              Activity context, BridavikPreferences twitprefs, Handler uploadHandler,
                              String status, Map<String, String> prefs, final PhotoProvider.OnPhotoUploadListener listener)
            throws TwitterException, IOException {
        // Shorter overload: it calls the full one with no location, zero coordinates, empty
        // mentions and reply id -1.
        return uploadPhoto(account, filePath, context, twitprefs, uploadHandler, status, prefs, listener, false, 0, 0, "", -1);
    }


    @Override
    public String uploadPhoto(TwitterAccount account, String filePath,
                              Activity context, BridavikPreferences twitprefs, Handler uploadHandler,
                              String status, Map<String, String> prefs, final PhotoProvider.OnPhotoUploadListener listener,
                              boolean showLocation, double longitude, double latitude, String mParsedMentions, long replyID)
            throws TwitterException, IOException {
        if (listener != null) listener.onProgress(0);

        File sourceFile = null, lastFile = null;
        // A limit of 0 or less turns off recompression, so the first JPEG is used.
        long targetFileSize = ((BridavikApplication) context.getApplication()).getPrefs().getMaximumNativeImageUploadSize();
        int quality = compressionLevel;
        long lastFileSize = 0;
        boolean jpeg = true;
        while (jpeg) {
            if (filePath.endsWith(".gif")) {
                sourceFile = new File(filePath.replace("file://", ""));
                break;
            }
            long currentFileSize;
            try {
                Bitmap bitmap = getBitmapToPost(context, filePath, quality);
                UCLogger.d(TAG,"compressing image...");

                if (bitmap == null) {
                    throw new TwitterException("Image preprocessing failed.");
                }
                // create a temporary file from the bitmap
                lastFile = saveBitmapToTemporaryJPGFile(context, bitmap);
                currentFileSize = FileSizeHelper.getFileSize(lastFile);
            } catch (OutOfMemoryError e) {
                UCLogger.e(TAG, "", e);
                throw new TwitterException(e.getMessage());
            }
            // recompress with the next level while the file is too large and still shrinking
            if(targetFileSize > 0 && currentFileSize > targetFileSize && lastFileSize != currentFileSize){
                quality++;
                lastFileSize = currentFileSize;
            }else{
                sourceFile = lastFile;
                jpeg = false;
            }
        }
        totalSize = FileSizeHelper.getFileSize(sourceFile);

        UCLogger.d(TAG, "Total Size determined: " + totalSize);

        HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
        ProgressListener pl = new ProgressListener() {
            @Override
            public void transferred(long num) {
                if (listener != null) {
                    int progress = (int) (((float) num / (float) totalSize) * 100);
                    listener.onProgress(progress);
                }
            }
        };
        // The MIME type follows the path's suffix, matching the GIF branch above.
        String contentType = filePath.endsWith(".gif") ? "image/gif" : "image/jpeg";
        String retString;
        try {
            retString = BridavikApplication.getApp().getCachedApi().getTwitterApi().signedHttpPostFileMultipart(NATIVE_UPLOAD_URL, null, null, sourceFile, "media", contentType, returnCode, pl);

            if (listener != null) {
                listener.onProgress(100);
                listener.onPhotoUploadComplete("");
            }
        } finally {
            // remove temporary file
            if (lastFile != null) {
                lastFile.delete();
            }
        }
        return parseResponse(retString);
    }


    @Override
    public String parseResponse(String xml) {
        try {
            JSONObject responseObject = new JSONObject(xml);
            // The id is returned as the string value of "media_id"; a malformed or missing field
            // becomes a TwitterException.
            return responseObject.getString("media_id");
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    @Override
    public String parseResponseOAUTH(String jsonString) {
        return parseResponse(jsonString);
    }

    public enum MEDIA_UPLOAD_STATUS {
        IN_PROGRESS,
        SUCCESS,
        FAILED
    }

    @Override
    public String getServiceDomainName() {
        // Returns "pic.twitter.com".
        return "pic" +
                ".twitter" +
                ".com";
    }

    @Override
    public String getServiceName() {
        return "twitter";
    }
}
