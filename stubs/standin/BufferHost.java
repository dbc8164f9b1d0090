/*
 * Stand-in for Buffer (bufferapp.com's sign-in page and api.bufferapp.com): access tokens, the
 * user's Buffer profiles and the queue of updates, kept in memory for tests and the start run;
 * not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * bufferapp.com: {@code GET /oauth2/authorize?redirect_uri} redirects at once to
 * redirect_uri?code=..., as a user who signed in. api.bufferapp.com: {@code POST
 * /1/oauth2/token.json} (code) gives {"access_token"}; {@code GET /1/profiles.json} lists the
 * profiles; {@code POST /1/updates/create.json} (text, profile_ids[]) queues an update. Calls with
 * an unknown access_token are refused with 401, an unknown profile with 400.
 */
public final class BufferHost implements Host {

	/** A social account Buffer posts to. */
	public static final class Profile {
		public final String id;
		public final String service;
		public final String serviceId;
		public final String serviceUsername;

		Profile(String id, String service, String serviceId, String serviceUsername) {
			this.id = id;
			this.service = service;
			this.serviceId = serviceId;
			this.serviceUsername = serviceUsername;
		}
	}

	/** A queued update. */
	public static final class Update {
		public final String id;
		public final String profileId;
		public final String text;

		Update(String id, String profileId, String text) {
			this.id = id;
			this.profileId = profileId;
			this.text = text;
		}
	}

	private final Set<String> tokens = new LinkedHashSet<>();
	private final List<Profile> profiles = new ArrayList<>();
	private final List<Update> updates = new ArrayList<>();

	/** Links a Twitter account to the Buffer user; returns the profile's id. */
	public synchronized String addTwitterProfile(long twitterUserId, String screenName) {
		Profile profile = new Profile("profile" + (profiles.size() + 1), "twitter", String.valueOf(twitterUserId), screenName);
		profiles.add(profile);
		return profile.id;
	}

	/** A token the API accepts, as after a sign-in. */
	public synchronized String issueToken() {
		String token = "buffer-token-" + (tokens.size() + 1);
		tokens.add(token);
		return token;
	}

	public synchronized List<Update> updates() {
		return new ArrayList<>(updates);
	}

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (ex.host.equals("bufferapp.com")) {
			if (!ex.path.equals("/oauth2/authorize")) {
				return false;
			}
			String redirect = ex.param("redirect_uri", "");
			ex.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=buffer-code-" + (tokens.size() + 1));
			return true;
		}
		switch (ex.path) {
			case "/1/oauth2/token.json":
				if (ex.param("code", "").isEmpty()) {
					ex.sendJson(400, TwitterJson.obj("error", "invalid_grant"));
				} else {
					ex.sendJson(200, TwitterJson.obj("access_token", issueToken()));
				}
				return true;
			case "/1/profiles.json": {
				if (!authorized(ex)) {
					return true;
				}
				JSONArray array = new JSONArray();
				for (Profile p : profiles) {
					array.put(TwitterJson.obj("id", p.id, "service", p.service, "service_id", p.serviceId,
							"service_username", p.serviceUsername));
				}
				ex.sendJson(200, array);
				return true;
			}
			case "/1/updates/create.json": {
				if (!authorized(ex)) {
					return true;
				}
				String profileId = ex.param("profile_ids[]", "");
				if (profiles.stream().noneMatch(p -> p.id.equals(profileId))) {
					ex.sendJson(400, TwitterJson.obj("success", false, "message", "Unknown profile"));
					return true;
				}
				Update update = new Update("update" + (updates.size() + 1), profileId, ex.param("text", ""));
				updates.add(update);
				ex.sendJson(200, TwitterJson.obj("success", true, "buffer_count", updates.size(), "updates",
						TwitterJson.arr(TwitterJson.obj("id", update.id, "profile_id", update.profileId, "text", update.text))));
				return true;
			}
			default:
				return false;
		}
	}

	private boolean authorized(Exchange ex) throws IOException {
		if (tokens.contains(ex.param("access_token", ""))) {
			return true;
		}
		ex.sendJson(401, TwitterJson.obj("error", "invalid access_token"));
		return false;
	}
}
