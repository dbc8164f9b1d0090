/*
 * Fetches a server-corrected current time on a background task as soon as it is constructed. The
 * result is handed to the subclass through onTimeResult once the task finishes.
 */
package solronex.com.solronex.time;

import android.os.AsyncTask;
import android.os.SystemClock;

import solronex.com.solronex.log.Logger;

public abstract class TimeFetcher {

    private String serverHost;
    private class FetchTask extends AsyncTask<String, Void, String> {

        String host;

        protected String fetchTime(String... urls) {
            NtpClient client = new NtpClient();
            if (client.queryServer(TimeFetcher.this.serverHost, 3000)) {
                // Adds the milliseconds elapsed since the response to the corrected time at that
                // response. For example, 5000 plus 260 − 200 gives 5060.
                return client.getOffset() + SystemClock.elapsedRealtime() - client.getLocalTime() + "";
            }
            // An empty string signals that the query failed.
            return "";
        }

        protected void deliverResult(String result) {
            Logger.log("HTTP", TimeFetcher.this.serverHost);
            Logger.log("HTTP", "Result:" + result);
            onTimeResult(result);
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchTime(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

    }

    public TimeFetcher(String serverHost) {
        this.serverHost = serverHost;
        // Construction alone starts the network query, so no separate call is needed.
        new FetchTask().execute();
    }

    /**
     * Receives epoch milliseconds as a decimal string, or "" if the query failed.
     */
    public abstract void onTimeResult(String result);

}
