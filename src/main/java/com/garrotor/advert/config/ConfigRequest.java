package com.garrotor.advert.config;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrotor.advert.ApiRequest;

import org.json.JSONObject;

/**
 * Asks the SDK's config server for the configuration of this app and partner, off the main thread,
 * and reports an AdResponse on the main thread: a success when the answer holds a configuration,
 * else a failure. The answer is the configuration's JSON (see SdkConfig) with optional
 * "server_url" (where the next request goes) and "account_key".
 */
public class ConfigRequest extends ApiRequest {

    static final String DEFAULT_URL = "https://config.garrotor.com/sdk/v1/config";

    private AsyncTask<Void, Void, AdResponse> task;

    public void start(Context context, String serverUrl, final String label, ConfigRequestParams params,
                      final Listener listener, final int retryCount) {
        final String url = Uri.parse(serverUrl == null ? DEFAULT_URL : serverUrl).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("partner", params.partnerKeyword == null ? "" : params.partnerKeyword)
                .appendQueryParameter("account", params.accountId == null ? "" : params.accountId)
                .appendQueryParameter("retry", String.valueOf(retryCount))
                .build().toString();
        task = new AsyncTask<Void, Void, AdResponse>() {
            @Override
            protected AdResponse doInBackground(Void... voids) {
                AdResponse response = new AdResponse();
                response.setRetryCount(retryCount);
                response.setLabel(label);
                try {
                    JSONObject json = new JSONObject(send(url, null));
                    response.setPrimaryConfig(SdkConfig.fromJson(json.toString()));
                    response.setServerUrl(json.optString("server_url", null));
                    response.setAccountKey(json.optString("account_key", null));
                } catch (Exception ignored) {
                    // no configuration: reported as a failure
                }
                return response;
            }

            @Override
            protected void onPostExecute(AdResponse response) {
                if (response.getPrimaryConfig() != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(response);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A cancelled request reports nothing. */
    public void cancel(Context context) {
        if (task != null) {
            task.cancel(false);
        }
    }
}
