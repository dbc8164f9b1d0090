package solronex.com.solronex.network.request;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts records to a stream of the SDK's event server as soon as it is made, off the main thread,
 * through the app's connection path: {"stream", "records":[each record as sent]}, with the app's
 * id and key as headers. onResult gets the answer's body, or the error, on the main thread.
 */
public abstract class KinesisPostRequest {

    static final String EVENTS_URL = "https://events.solronex.com/v1/streams/";

    public KinesisPostRequest(final String stream, final List<String> records, String appId, String appKey) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Id", appId == null ? "" : appId);
        headers.put("X-App-Key", appKey == null ? "" : appKey);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("stream", stream);
                    body.put("records", new JSONArray(records));
                    return AdRequest.send(EVENTS_URL + stream, body.toString(), headers);
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onResult(String result);
}
