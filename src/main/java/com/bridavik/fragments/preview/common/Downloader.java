/*
 * Performs a blocking HTTP GET through one shared OkHttp client and returns the response body as
 * text.
 */
package com.bridavik.fragments.preview.common;

import android.net.Uri;

import com.bridavik.net.NetworkManager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader  {

    private static Downloader ourInstance = new Downloader();
    OkHttpClient client = new OkHttpClient();

    public static Downloader getInstance() {
        return ourInstance;
    }

    private Downloader() {
    }

    /**
     * Must run off the main thread because execute blocks. A non-2xx response is closed and yields
     * null, while string() reads and closes a successful body.
     */
    public String download(Uri uri) throws IOException {
        Request request = new Request.Builder()
                .url(NetworkManager.resolveUrl(uri.toString()))
                .build();

        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        response.close();
        return null;
    }
}
