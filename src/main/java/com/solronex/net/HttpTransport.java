package com.solronex.net;

import com.bridavik.net.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain HTTP calls: GET and form POST as text, and downloads into files.
 */
public final class HttpTransport {

	private static final int TIMEOUT_MILLIS = 30000;

	private HttpTransport() {
	}

	/** The HTTP status of the last call it was handed to. */
	public static class HttpReturnCode {
		private int returncode;

		public int getReturncode() {
			return returncode;
		}

		public void setReturncode(int returncode) {
			this.returncode = returncode;
		}
	}

	/** Name/value pairs, in order; a pair with a null name or value is left out. */
	public static Map<String, String> asMap(Object... namesAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i] != null && namesAndValues[i + 1] != null) {
				map.put(namesAndValues[i].toString(), namesAndValues[i + 1].toString());
			}
		}
		return map;
	}

	/** GETs the URL with the parameters in its query and returns the body of any answer. */
	public static String httpGetString(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
		String query = encode(params);
		HttpURLConnection c = open(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query, "GET", headers);
		try {
			return new String(body(c), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/** POSTs the parameters as a form; the status goes into returnCode when one is given. */
	public static String httpPost(String url, Map<String, String> params, Map<String, String> headers, HttpReturnCode returnCode) throws IOException {
		HttpURLConnection c = open(url, "POST", headers);
		try {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(encode(params).getBytes("UTF-8"));
			out.close();
			if (returnCode != null) {
				returnCode.setReturncode(c.getResponseCode());
			}
			return new String(body(c), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/** Saves what the URL answers into the file. */
	public static void downloadFile(String url, String filename) throws IOException {
		save(url, filename, null);
	}

	static void save(String url, String filename, Map<String, String> headers) throws IOException {
		HttpURLConnection c = open(url, "GET", headers);
		try {
			if (c.getResponseCode() >= 400) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			File file = new File(filename);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(body(c));
			} finally {
				out.close();
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Downloads a URL into a file on its own thread, then calls onDownloadComplete with the file's
	 * path, or with null when the download failed.
	 */
	public abstract static class SaveResourceToLocalStorageTask extends Thread {
		private final String url;
		private final String filename;
		private final Map<String, String> headers;

		public SaveResourceToLocalStorageTask(String url, String filename, Map<String, String> headers) {
			this.url = url;
			this.filename = filename;
			this.headers = headers;
		}

		@Override
		public void run() {
			String result = null;
			try {
				save(url, filename, headers);
				result = filename;
			} catch (IOException e) {
				com.solronex.helper.UCLogger.e("HttpTransport", "download failed: " + url, e);
			}
			onDownloadComplete(result);
		}

		public abstract void onDownloadComplete(String response);
	}

	private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
		HttpURLConnection c = NetworkManager.openConnection(url);
		c.setConnectTimeout(TIMEOUT_MILLIS);
		c.setReadTimeout(TIMEOUT_MILLIS);
		c.setRequestMethod(method);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
