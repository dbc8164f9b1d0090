/*
 * Stand-in plumbing: one HTTP request to an outside host (Twitter and others) as seen by the
 * in-memory server used by tests and the start run; not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request with its parameters already parsed (query string, url-encoded form or
 * multipart body), plus helpers to answer it.
 */
public final class Exchange {

	/** A part of a multipart/form-data body. */
	public static final class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private static final Pattern OAUTH_PARAM = Pattern.compile("([\\w]+)=\"([^\"]*)\"");

	public final HttpExchange http;
	/** Upper-case HTTP method. */
	public final String method;
	/** The original host, the first path segment, lower case (e.g. "api.twitter.com"). */
	public final String host;
	/** The path on the original host, starting with "/" (e.g. "/1.1/statuses/show.json"). */
	public final String path;
	/** The raw request body. */
	public final byte[] body;
	private final Map<String, String> params = new LinkedHashMap<>();
	/** The query's and a url-encoded body's pairs, each as often as sent. */
	private final List<String[]> formPairs = new ArrayList<>();
	private final Map<String, Part> parts = new LinkedHashMap<>();
	private boolean sent;

	Exchange(HttpExchange http) throws IOException {
		this.http = http;
		method = http.getRequestMethod().toUpperCase(Locale.ROOT);
		String full = http.getRequestURI().getPath();
		String rest = full.startsWith("/") ? full.substring(1) : full;
		int slash = rest.indexOf('/');
		host = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase(Locale.ROOT);
		path = slash < 0 ? "/" : rest.substring(slash);
		body = readAll(http.getRequestBody());
		parseForm(http.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
		if (lowerType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		} else if (lowerType.startsWith("multipart/form-data")) {
			parseMultipart(attribute(type, "boundary"));
		}
	}

	/** A request header, or null. */
	public String header(String name) {
		return http.getRequestHeaders().getFirst(name);
	}

	/** All parameters from the query string and a form or multipart body. */
	public Map<String, String> params() {
		return Collections.unmodifiableMap(params);
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String fallback) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	public long longParam(String name, long fallback) {
		try {
			return Long.parseLong(param(name, "").trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public int intParam(String name, int fallback) {
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, longParam(name, fallback)));
	}

	/** "true", "t" and "1" are true, as Twitter reads them. */
	public boolean boolParam(String name, boolean fallback) {
		String value = param(name);
		if (value == null || value.isEmpty()) {
			return fallback;
		}
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equals("1");
	}

	/** A multipart part, or null. */
	public Part part(String name) {
		return parts.get(name);
	}

	/**
	 * The parameters an OAuth signature covers, collected as RFC 5849 3.4.1.3.1 says: the query,
	 * the {@code Authorization: OAuth ...} header (realm aside) and a url-encoded form body,
	 * percent-decoded, each pair as often as it is sent.
	 */
	public List<String[]> signatureParams() {
		List<String[]> result = new ArrayList<>(formPairs);
		String authorization = header("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
			Matcher matcher = OAUTH_PARAM.matcher(authorization.substring(6));
			while (matcher.find()) {
				if (!matcher.group(1).equals("realm")) {
					result.add(new String[] {matcher.group(1), decode(matcher.group(2))});
				}
			}
		}
		return result;
	}

	public boolean isSent() {
		return sent;
	}

	/** Sets a response header; call before sending. */
	public void setHeader(String name, String value) {
		http.getResponseHeaders().set(name, value);
	}

	/** Sends the whole answer; an empty or null body sends no content. */
	public void send(int status, String contentType, byte[] data) throws IOException {
		sent = true;
		if (contentType != null) {
			setHeader("Content-Type", contentType);
		}
		boolean empty = data == null || data.length == 0 || method.equals("HEAD");
		http.sendResponseHeaders(status, empty ? -1 : data.length);
		if (!empty) {
			try (OutputStream out = http.getResponseBody()) {
				out.write(data);
			}
		}
	}

	public void sendText(int status, String contentType, String text) throws IOException {
		send(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a JSONObject or JSONArray (anything whose toString() is JSON). */
	public void sendJson(int status, Object json) throws IOException {
		sendText(status, "application/json", json.toString());
	}

	/** Sends Twitter's error format {"errors":[{"code":N,"message":"..."}]}. */
	public void sendError(int status, int code, String message) throws IOException {
		String text = "{\"errors\":[{\"code\":" + code + ",\"message\":" + org.json.JSONObject.quote(message) + "}]}";
		sendText(status, "application/json", text);
	}

	public void redirect(String location) throws IOException {
		setHeader("Location", location);
		send(302, null, null);
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String[] nameAndValue = equals < 0 ? new String[] {decode(pair), ""}
					: new String[] {decode(pair.substring(0, equals)), decode(pair.substring(equals + 1))};
			params.put(nameAndValue[0], nameAndValue[1]);
			formPairs.add(nameAndValue);
		}
	}

	/** Splits a multipart body; text parts without a file name also become parameters. */
	private void parseMultipart(String boundary) {
		if (boundary == null) {
			return;
		}
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int position = all.indexOf(delimiter);
		while (position >= 0 && !all.startsWith("--", position + delimiter.length())) {
			int start = all.indexOf("\r\n", position) + 2;
			int next = all.indexOf("\r\n" + delimiter, start);
			int headerEnd = all.indexOf("\r\n\r\n", start);
			if (start < 2 || next < 0 || headerEnd < 0 || headerEnd > next) {
				return;
			}
			String name = null;
			String fileName = null;
			String contentType = null;
			for (String line : all.substring(start, headerEnd).split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
					fileName = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					contentType = line.substring("content-type:".length()).trim();
				}
			}
			byte[] data = all.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (name != null) {
				parts.put(name, new Part(name, fileName, contentType, data));
				if (fileName == null) {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			position = next + 2;
		}
	}

	/** The value of {@code key=value} or {@code key="value"} in a header, or null. */
	private static String attribute(String header, String key) {
		if (header == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
