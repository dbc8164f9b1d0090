/*
 * Holds a single shared instance that resolves a vine page into its image and video urls. fetch
 * first looks in the shared htmlCache and, on a hit, answers at once on the caller's thread.
 * Otherwise it downloads the page in an AsyncTask, parses it with VideoUrlFetcher, caches a
 * non-null result on the main thread, and then calls onSuccess or onFail. Two calls for the same
 * url made before the first one finishes each download the page.
 */
package com.bridavik.fragments.preview.vine;

import android.net.Uri;
import android.os.AsyncTask;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;

import java.io.IOException;
import java.util.HashMap;

/**
 * Finds the picture and video of a vine page, as the moby fetcher does for moby pages: a result
 * is kept in the shared cache under its URL.
 */
public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener listener) {
        HashMap<String, Object> cached = htmlCache.get(url);
        if (cached != null) {
            if (listener != null) {
                listener.onSuccess(viewHolder, cached);
            }
            return;
        }
        new AsyncTask<Uri, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Uri... params) {
                try {
                    return new VideoUrlFetcher().fetch(Downloader.getInstance().download(params[0]));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> result) {
                // Failures are not cached, so a later call for the same url tries again.
                if (result != null) {
                    htmlCache.put(url, result);
                }
                if (listener != null) {
                    if (result != null) {
                        listener.onSuccess(viewHolder, result);
                    } else {
                        listener.onFail();
                    }
                }
            }
        }.execute(Uri.parse(url));
    }
}
