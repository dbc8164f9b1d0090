/*
 * Turns an ad unit, the interstitial flag, the package name, the advertising id and optional sizes
 * into one bid URL, then fetches it with send on the AsyncTask thread pool. The constructor starts
 * this work itself, so building a subclass instance is the request. send is shared:
 * KinesisPostRequest uses it for JSON POSTs with headers, while the bid call passes neither a body
 * nor headers and so makes a plain GET.
 */
package solronex.com.solronex.network.request;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.bridavik.net.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import solronex.com.solronex.core.DeviceInfo;
import solronex.com.solronex.log.Logger;

/**
 * Asks the bid server for an ad of an ad unit as soon as it is made, off the main thread, through
 * the app's connection path. The answer's body reaches onResponse on the main thread; a failed
 * request is only logged. Sizes are width, height pairs, sent as "320x50,300x250".
 */
public abstract class AdRequest {

    /**
     * Uri.Builder appends each query parameter to this base and encodes its value.
     */
    static final String BID_URL = "https://hb.solronex.com/v1/bid";

    public AdRequest(Context context, String adUnit) {
        this(context, adUnit, false);
    }

    public AdRequest(Context context, String adUnit, boolean interstitial) {
        this(context, adUnit, interstitial, null);
    }

    public AdRequest(Context context, String adUnit, boolean interstitial, int[] sizes) {
        Uri.Builder url = Uri.parse(BID_URL).buildUpon()
                .appendQueryParameter("ad_unit", adUnit)
                .appendQueryParameter("interstitial", interstitial ? "1" : "0")
                .appendQueryParameter("bundle_id", context.getPackageName())
                .appendQueryParameter("idfa", DeviceInfo.getInstance().getAdvertisingId());
        // Sizes are read in pairs, and a trailing odd entry is dropped. For example, {320, 50,
        // 300, 250, 728} gives "320x50,300x250", because 728 has no height. Fewer than two entries
        // add no sizes parameter at all.
        if (sizes != null && sizes.length >= 2) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i + 1 < sizes.length; i += 2) {
                // A comma goes only between pairs, since the first pair finds the builder empty.
                list.append(list.length() == 0 ? "" : ",").append(sizes[i]).append('x').append(sizes[i + 1]);
            }
            url.appendQueryParameter("sizes", list.toString());
        }
        // The URL is built once into a final string that the anonymous task captures.
        final String requestUrl = url.build().toString();
        // THREAD_POOL_EXECUTOR lets requests run side by side instead of waiting behind other
        // AsyncTasks on the serial default executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return send(requestUrl, null, null);
                } catch (IOException e) {
                    Logger.log("AdRequest", "bid request failed: " + e);
                    // A null result makes onPostExecute skip onResponse, so a failure never
                    // reaches the subclass.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String body) {
                if (body != null) {
                    onResponse(body);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onResponse(String response);

    /**
     * A GET, or a JSON POST when a body is given, with the given headers; returns the body of a
     * 2xx answer, else throws IOException.
     */
    static String send(String url, String jsonBody, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = NetworkManager.openConnection(url);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With no body, the connection keeps its default method, GET.
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the status. Any code outside 200 to
            // 299 becomes an IOException that carries the code.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded as UTF-8 in one step, so a multibyte character split
            // across two reads still comes out whole.
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on the success path and on every exception path.
            connection.disconnect();
        }
    }
}
