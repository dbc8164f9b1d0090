/*
 * Turns a page link into preview data. fetch first checks the shared cache; on a miss it starts a
 * background task that downloads the page with Downloader and hands the text to VideoUrlFetcher.
 * The task's result comes back on the main thread through an inner listener, which stores it in
 * the cache under the same link before passing it to the caller's listener. A null result, whether
 * from a failed download or from a parse that found nothing, ends in onFail and is not cached.
 */
package com.bridavik.fragments.preview.instagram;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class HTMLUrlFetcher extends BaseFetcher {

    private static HTMLUrlFetcher ourInstance = new HTMLUrlFetcher();

    public static HTMLUrlFetcher getInstance() {
        return ourInstance;
    }

    public HTMLUrlFetcher() {
    }

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener listener) {
       // A cache hit calls the listener synchronously, inside this call, while a miss answers
       // later from onPostExecute, so callers must handle both timings.
       HashMap<String, Object> objectHashMap = htmlCache.get(url);
        if (objectHashMap != null) {
            if (listener != null) {
                listener.onSuccess(viewHolder, objectHashMap);
            }
        } else {
            // Each miss creates a new task because an AsyncTask instance can run only once, so two
            // requests for the same uncached link both download.
            new DownloadFilesTask(viewHolder).setOnHtmlFetchedListener(new OnHtmlFetchedListener() {
                @Override
                public void onSuccess(ViewHolder viewHolder, HashMap<String, Object> stringObjectHashMap) {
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
        protected HashMap<String, Object> doInBackground(Uri... params) {
            try {

                String rawHtml = Downloader.getInstance().download(params[0]);
                if (rawHtml != null) {
                    VideoUrlFetcher parser = new VideoUrlFetcher();
                    try {
                        return parser.fetch(rawHtml);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> stringObjectHashMap) {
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
