/*
 * Stand-in for the bit.ly link shortener's API (api-ssl.bitly.com): gives each long URL a short
 * bit.ly link and remembers it, for tests and the start run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers {@code GET /v3/shorten?login&apiKey&longUrl[&format=txt]}: the short URL as plain text
 * with format=txt, else bit.ly's JSON {"status_code":200,"data":{"url","long_url","hash"}}. The
 * same long URL always gets the same link; a missing longUrl is refused with 500 INVALID_URI.
 */
public final class ShortenerHost implements Host {

	private final Map<String, String> links = new LinkedHashMap<>();

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (!ex.path.equals("/v3/shorten")) {
			return false;
		}
		String longUrl = ex.param("longUrl", "");
		if (longUrl.isEmpty()) {
			ex.sendText(500, "text/plain", "INVALID_URI");
			return true;
		}
		String shortUrl = links.get(longUrl);
		if (shortUrl == null) {
			shortUrl = "https://bit.ly/" + Integer.toString(1000 + links.size(), 36);
			links.put(longUrl, shortUrl);
		}
		if ("txt".equals(ex.param("format"))) {
			ex.sendText(200, "text/plain", shortUrl + "\n");
		} else {
			ex.sendJson(200, TwitterJson.obj("status_code", 200, "status_txt", "OK", "data",
					TwitterJson.obj("url", shortUrl, "long_url", longUrl, "hash", shortUrl.substring(shortUrl.lastIndexOf('/') + 1))));
		}
		return true;
	}

	/** The long URL a short link stands for, or null. */
	public synchronized String longUrlOf(String shortUrl) {
		for (Map.Entry<String, String> e : links.entrySet()) {
			if (e.getValue().equals(shortUrl)) {
				return e.getKey();
			}
		}
		return null;
	}
}
