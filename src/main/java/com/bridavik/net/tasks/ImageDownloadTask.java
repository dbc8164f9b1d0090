/*
 * Downloads one image URL into the ImageCache2 cache folder, under a file named by a hash of the
 * URL, and reports the outcome to an ImageDownloadListener. downloadImage runs on the AsyncTask
 * worker thread and calls the listener from there, not from the UI thread. Success passes on the
 * ImageBuilder given to the constructor, the file path and the URL used. Each failure path reports
 * taskFailed(-1, 0), and the catch and success callbacks hold the listener's monitor.
 */
package com.bridavik.net.tasks;

import android.text.TextUtils;

import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.ConnectionBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDownloadTask extends AsyncTask {
    private static final String TAG = "ImageDownloadTask";
    
    public interface ImageDownloadListener {
        public void pictureDownloaded(ImageBuilder builder, String path, String imageUrl);
        public void taskFinished(long id);
        public void taskFailed(long exceptionCode, int responseCode);
    }
    
    private ImageDownloadListener listener;
    private String imageUrl;
    private ImageBuilder mImageBuilder;
    
    protected Void downloadImage(String... params) {
        
        String srcUrl = params[0];
        
        
        if (TextUtils.isEmpty(srcUrl)) {
            listener.taskFailed(-1, 0);
            return null;
        }
        // Removes every occurrence of the three characters quote, open bracket and close bracket
        // from the URL.
        srcUrl = srcUrl.replace("\"[]", "");
        this.imageUrl = srcUrl;
        
        if (!(imageUrl.startsWith("http://") || imageUrl.startsWith("https://") )) {
            UCLogger.w(TAG, "Adding http:// to uri");
            imageUrl = "http://" + imageUrl;
        }
        File cacheDir = new File(ImageCache2.getCachePath());
        // mkdirs creates missing parent folders and does nothing when the folder already exists.
        cacheDir.mkdirs();
        
        File destFile = new File (ImageCache2.getCachePath()+ImageCache2.getStringHash(imageUrl));
        
        HttpURLConnection connection = null;
        try {
            ConnectionBuilder builder = new ConnectionBuilder(imageUrl);
            builder.setHttpMethod("GET");
            connection = builder.create();
                
            connection.setInstanceFollowRedirects(true);
            
            connection.connect();
            int response = connection.getResponseCode();
            if (response == 200) {
            } else {
                boolean redirect = false;
                // HttpURLConnection does not follow a redirect that changes protocol, such as http
                // to https, so 301, 302 and 303 answers are followed here by hand, once, to the
                // Location header.
                if (response != HttpURLConnection.HTTP_OK) {
                    if (response == HttpURLConnection.HTTP_MOVED_TEMP 
                        || response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                
                if (redirect) {
                    String newURL = connection.getHeaderField("Location");
                    connection.disconnect();
                    builder = new ConnectionBuilder(newURL);
                    builder.setHttpMethod("GET");
                    connection = builder.create();
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    connection.getResponseCode();
                }
            }
            
            // This covers both the first answer and the redirected one; any status but 200 is a
            // failure, and the finally block still disconnects.
            if (connection.getResponseCode() != 200) {
                listener.taskFailed(-1, 0);
                return null;
            }
            destFile.createNewFile();
            
            // FileOutputStream truncates a file left from an earlier download, so createNewFile
            // returning false for an existing file does not matter.
            FileOutputStream outStream = new FileOutputStream(destFile);
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream( ) ;
        
                byte[] buffer = new byte[1024];  
                int length = 0;  
                // read returns -1 at the end of the stream, which ends the copy.
                while((length = inputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }  
                outStream.flush();
            } finally {
                // The nested finally closes the input stream even if closing the output stream
                // throws.
                try {
                    outStream.close();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                synchronized (listener) {
                    listener.taskFailed(-1, 0);
                    }
            }
            return null;
        } finally {
            if(connection  != null) {
                connection.disconnect();
            } 
        }
        
        if (listener != null) {
            synchronized (listener) {
                listener.pictureDownloaded(mImageBuilder,destFile.getAbsolutePath(), imageUrl);
                }
        }
        return null;
        
    }
    
    public ImageDownloadTask(ImageDownloadListener listener) {
        this.listener = listener;
    }
    
    public ImageDownloadTask(ImageBuilder builder, ImageDownloadListener listener) {
        this.listener = listener;
        this.mImageBuilder = builder;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return downloadImage(String.valueOf(params[0]));
    }

}
