/*
 * Builds preview data for a broadcast link from two JSON API calls instead of from the page
 * itself. fetch takes the link's last path segment as a token and builds an access URL and a
 * broadcast URL from it. On a cache miss it passes both URLs and the original link to
 * DownloadFilesTask, in that order. The task parses the access response, falls back to the
 * broadcast response for a missing image and adds the original link as "embedded_url". The inner
 * listener then caches the map under the original link before forwarding it.
 */
package com.bridavik.fragments.preview.periscope;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    public UrlFetcher() {
    }

    /**
     * Every fetch call overwrites this field and reads it again later in the same call to build
     * the task's third argument.
     */
    private String url = "";

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener listener) {
        this.url = url;

        Uri uri = Uri.parse(url);
        // For a link whose path ends in abc123, the token is abc123, giving token=abc123 on the
        // access request and broadcast_id=abc123 on the broadcast request. A link with no path
        // segments gives null.
        String token = uri.getLastPathSegment();
        String getAccessPublicLink = "https://api.periscope.tv/api/v2/getAccessPublic?" +
                "token=" + token + "&reply_redirect=false";

        String getBroadcastPublicLink = "https://api.periscope.tv/api/v2/getBroadcastPublic?" +
                "broadcast_id=" + token;

        // With a null token nothing is called at all, neither onSuccess nor onFail.
        if (token != null) {
            HashMap<String, Object> objectHashMap = htmlCache.get(url);
            if (objectHashMap != null) {
                if (listener != null) {
                    listener.onSuccess(viewHolder, objectHashMap);
                }
            } else {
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

                }).execute(Uri.parse(getAccessPublicLink), Uri.parse(getBroadcastPublicLink), Uri.parse(this.url));
            }
        }
    }

    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {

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
            HashMap<String, Object> stringObjectHashMap = null;
            try {
                String rawHtml = Downloader.getInstance().download(params[0]);
                if (rawHtml != null) {
                    VideoUrlFetcher parser = new VideoUrlFetcher();
                    try {
                        stringObjectHashMap = parser.fetch(rawHtml);
                        if (stringObjectHashMap != null) {
                            // The second request is made only when the access response gave no
                            // image. If it returns no body or no image, the map simply lacks
                            // "image", but an IOException here discards the whole result.
                            if (!stringObjectHashMap.containsKey("image")) {
                                rawHtml = Downloader.getInstance().download(params[1]);
                                VideoUrlFetcher videoUrlFetcher = new VideoUrlFetcher();
                                HashMap<String, Object> imgHashMap = videoUrlFetcher.fetch(rawHtml);
                                if (imgHashMap != null) {
                                    // Only the image is copied; the broadcast response's video and
                                    // cookies are ignored.
                                    stringObjectHashMap.put("image", (String) imgHashMap.get("image"));
                                }
                            }
                            stringObjectHashMap.put("embedded_url", params[2].toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSONException and IOException both turn into null, which onPostExecute
                        // reports as onFail.
                        return null;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return stringObjectHashMap;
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
