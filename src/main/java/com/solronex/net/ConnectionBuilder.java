/*
 * Holds one URL and a request method, GET unless changed, and opens a connection for them through
 * NetworkManager; setHttpMethod returns the builder so calls chain before create.
 */
package com.solronex.net;

import com.bridavik.net.NetworkManager;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens an HTTP connection to a URL with a chosen method.
 */
public class ConnectionBuilder {

	private final String url;
	private String httpMethod = "GET";

	public ConnectionBuilder(String url) {
		this.url = url;
	}

	public ConnectionBuilder setHttpMethod(String method) {
		this.httpMethod = method;
		return this;
	}

	public HttpURLConnection create() throws IOException {
		HttpURLConnection connection = NetworkManager.openConnection(url);
		// HttpURLConnection throws ProtocolException, an IOException, for a method it does not
		// know.
		connection.setRequestMethod(httpMethod);
		return connection;
	}
}
