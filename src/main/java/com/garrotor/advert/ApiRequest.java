package com.garrotor.advert;

import com.bridavik.net.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Base of the SDK's requests to its servers, which go through the app's connection path
 * (NetworkManager.openConnection). A finished request reports a Success or a Failure to its
 * Listener.
 */
public abstract class ApiRequest {

    public interface Listener {
        void onFailure(Failure response);

        void onSuccess(Success response);
    }

    /** Marks the answer of a request that failed. */
    public interface Failure {
    }

    /** Marks the answer of a request that succeeded. */
    public interface Success {
    }

    /**
     * Sends a GET, or a JSON POST when a body is given, and returns the answer's body. An answer
     * outside 2xx throws IOException.
     */
    public static String send(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = NetworkManager.openConnection(url);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
