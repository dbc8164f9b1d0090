package com.bridavik.net;

import android.content.Context;

import com.bridavik.helper.BridavikPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on a loopback port that the app's server setting points at, for tests of
 * code that reaches outside servers through NetworkManager. It keeps every request and answers
 * each with the body set for the longest matching "/HOST/PATH" prefix, or 404.
 */
public class LoopbackServer implements Closeable {

    /** One request as it came: method, "/HOST/PATH?query" and body. */
    public static class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    public LoopbackServer(Context context) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // commit writes synchronously, so the URL is stored before the constructor returns.
        BridavikPreferences.getSharedPreferences(context).edit()
                .putString(BridavikPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    /**
     * A later call with the same prefix replaces the earlier body.
     */
    public void answer(String pathPrefix, String body) {
        answers.put(pathPrefix, body);
    }

    public List<Request> requestsTo(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads the body to its end in 4 KB pieces; read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        // The raw URI keeps the query string, so prefix and contains checks in tests can see
        // parameters.
        String path = exchange.getRequestURI().toString();
        requests.add(new Request(exchange.getRequestMethod(), path, body.toString("UTF-8")));
        String answer = null;
        int matched = -1;
        for (Map.Entry<String, String> entry : answers.entrySet()) {
            // The longest prefix wins. With answers for "/a/" and "/a/b", a request to "/a/b?x=1"
            // gets the body of "/a/b", because its length 4 beats 3.
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > matched) {
                answer = entry.getValue();
                matched = entry.getKey().length();
            }
        }
        byte[] out = (answer == null ? "not found" : answer).getBytes("UTF-8");
        // The declared length is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
