/*
 * Stand-in for Instapaper's simple API (www.instapaper.com/api), kept in memory for tests and the
 * start run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST {@code /api/authenticate} (username, password): 200, or 403 for an unknown sign-in.
 * POST {@code /api/add} (username, password, url): 201 and the link is saved, 403 for an unknown
 * sign-in, 400 without a url. Accounts are made with {@link #addAccount}.
 */
public final class InstapaperHost implements Host {

	private final Map<String, String> passwords = new LinkedHashMap<>();
	private final Map<String, List<String>> links = new LinkedHashMap<>();

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (!ex.path.equals("/api/authenticate") && !ex.path.equals("/api/add")) {
			return false;
		}
		String username = ex.param("username", "");
		String password = passwords.get(username);
		if (password == null || !(password.isEmpty() || password.equals(ex.param("password", "")))) {
			ex.sendText(403, "text/plain", "403");
			return true;
		}
		if (ex.path.equals("/api/authenticate")) {
			ex.sendText(200, "text/plain", "200");
			return true;
		}
		String url = ex.param("url", "");
		if (url.isEmpty()) {
			ex.sendText(400, "text/plain", "400");
			return true;
		}
		links.computeIfAbsent(username, k -> new ArrayList<>()).add(url);
		ex.setHeader("Content-Location", url);
		ex.sendText(201, "text/plain", "201");
		return true;
	}

	/** An Instapaper account; an empty password accepts any, as Instapaper allows. */
	public synchronized void addAccount(String username, String password) {
		passwords.put(username, password);
	}

	/** The links saved for the account, oldest first. */
	public synchronized List<String> links(String username) {
		return new ArrayList<>(links.getOrDefault(username, new ArrayList<>()));
	}
}
