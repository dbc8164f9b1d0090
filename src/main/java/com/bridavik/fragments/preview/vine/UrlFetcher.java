package com.bridavik.fragments.preview.vine;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;


/**
 * Finds the picture and video of a vine page, as the moby fetcher does for moby pages.
 */
public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    public UrlFetcher() {
    }

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener listener) {
       HashMap<String, Object> objectHashMap = htmlCache.get(url);
        if (objectHashMap != null) {
            if (listener != null) {
                listener.onSuccess(viewHolder, objectHashMap);
            }
        } else {
            new DownloadFilesTask(viewHolder).setOnHtmlFetchedListener(new OnHtmlFetchedListener() {
                @Override
                public void onSuccess(ViewHolder viewHolder, HashMap<String, Object> stringObjectHashMap) {
                    // Only non-null results are delivered here, so null is never cached. The key
                    // is the url string exactly as passed in.
                    htmlCache.put(url, stringObjectHashMap);
                    if (listener != null) {
                        listener.onSuccess(viewHolder, stringObjectHashMap);
                    }
                }

                @Override
                public void onFail() {
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            }).execute(Uri.parse(url));
        }
    }

    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {
        Downloader downloader = Downloader.getInstance();
        OnHtmlFetchedListener listener = null;

        @Override
        protected HashMap<String, Object> doInBackground(Uri... params) {
            try {

                // The same-package VideoUrlFetcher reads the page's og and twitter:player tags.
                String rawHtml = Downloader.getInstance().download(params[0]);
                if (rawHtml != null) {
                    return new VideoUrlFetcher().fetch(rawHtml);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on IOException, parse exception or a non-2xx download. The null becomes
            // onFail in onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        private final ViewHolder viewHolder;

        public DownloadFilesTask(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public OnHtmlFetchedListener getOnHtmlFetchedListener() {
            return listener;
        }

        public DownloadFilesTask setOnHtmlFetchedListener(OnHtmlFetchedListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> stringObjectHashMap) {
            // The listener here is the caching wrapper built in fetch.
            if (getOnHtmlFetchedListener() != null) {
                if (stringObjectHashMap != null) {
                    getOnHtmlFetchedListener().onSuccess(viewHolder, stringObjectHashMap);
                } else {
                    getOnHtmlFetchedListener().onFail();
                }
            }
        }

    }
}
