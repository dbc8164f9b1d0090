/*
 * Stand-in for the app's own sync service (sync.bridavik.com): device registrations, each
 * account's friends, blocked users and notification settings, kept in memory for tests and the
 * start run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Answers {@code /1/<endpoint>.json} form POSTs: device/register (user_id, screen_name,
 * push_token; gives a session_id), blocks/create|destroy (user_id), blocks/update and
 * friends/update (ids, comma separated), settings/show and settings/update. All but register
 * name the account by its session_id; an unknown one is refused with 401.
 */
public final class SyncHost implements Host {

	private final Map<String, Long> sessions = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> blocks = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> friends = new LinkedHashMap<>();
	private final Map<Long, Map<String, String>> settings = new LinkedHashMap<>();
	private final Map<Long, String> pushTokens = new LinkedHashMap<>();

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (!ex.path.startsWith("/1/") || !ex.path.endsWith(".json")) {
			return false;
		}
		String endpoint = ex.path.substring(3, ex.path.length() - 5);
		if (endpoint.equals("device/register")) {
			long userId = ex.longParam("user_id", 0);
			String session = ex.param("session_id", "");
			if (!sessions.containsKey(session)) {
				session = UUID.randomUUID().toString();
			}
			sessions.put(session, userId);
			pushTokens.put(userId, ex.param("push_token", ""));
			ex.sendJson(200, TwitterJson.obj("session_id", session));
			return true;
		}
		Long userId = sessions.get(ex.param("session_id", ""));
		if (userId == null) {
			ex.sendError(401, 32, "Unknown session.");
			return true;
		}
		switch (endpoint) {
			case "blocks/create":
				set(blocks, userId).add(ex.longParam("user_id", 0));
				break;
			case "blocks/destroy":
				set(blocks, userId).remove(ex.longParam("user_id", 0));
				break;
			case "blocks/update":
				replace(set(blocks, userId), ex.param("ids", ""));
				break;
			case "friends/update":
				replace(set(friends, userId), ex.param("ids", ""));
				break;
			case "settings/update": {
				Map<String, String> values = settings.computeIfAbsent(userId, k -> new LinkedHashMap<>());
				for (Map.Entry<String, String> e : ex.params().entrySet()) {
					if (!e.getKey().equals("session_id")) {
						values.put(e.getKey(), e.getValue());
					}
				}
				break;
			}
			case "settings/show": {
				Map<String, String> values = settings.getOrDefault(userId, new LinkedHashMap<>());
				JSONObject push = TwitterJson.obj("mentions", values.getOrDefault("mentions", "all"));
				for (String key : new String[] {"retweets", "quotes", "favorites", "follow", "messages"}) {
					TwitterJson.put(push, key, Boolean.parseBoolean(values.getOrDefault(key, "true")));
				}
				JSONObject answer = TwitterJson.obj("push", push,
						"sleep_from", Integer.parseInt(values.getOrDefault("sleep_from", "0").replace("+", "")),
						"sleep_until", Integer.parseInt(values.getOrDefault("sleep_until", "0").replace("+", "")));
				// The sync point: where the account last left its home timeline on any device.
				if (values.containsKey("sync_message_id")) {
					TwitterJson.put(answer, "sync_point", TwitterJson.obj(
							"message_id", Long.parseLong(values.get("sync_message_id")),
							"timestamp", Long.parseLong(values.getOrDefault("sync_timestamp", "0"))));
				}
				ex.sendJson(200, answer);
				return true;
			}
			default:
				return false;
		}
		ex.sendJson(200, TwitterJson.obj("result", "ok"));
		return true;
	}

	/** The users the account of that Twitter user id blocks, as told to the service. */
	public synchronized List<Long> blockedIds(long userId) {
		return new ArrayList<>(set(blocks, userId));
	}

	/** The push token last registered for the account of that Twitter user id, or null. */
	public synchronized String pushToken(long userId) {
		return pushTokens.get(userId);
	}

	/** The account's friends, as told to the service. */
	public synchronized List<Long> friendIds(long userId) {
		return new ArrayList<>(set(friends, userId));
	}

	/** The notification settings stored for the account (settings/update), by name. */
	public synchronized Map<String, String> settings(long userId) {
		return new LinkedHashMap<>(settings.getOrDefault(userId, new LinkedHashMap<>()));
	}

	private static Set<Long> set(Map<Long, Set<Long>> map, long userId) {
		return map.computeIfAbsent(userId, k -> new LinkedHashSet<>());
	}

	private static void replace(Set<Long> set, String ids) {
		set.clear();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				set.add(Long.parseLong(id.trim()));
			}
		}
	}
}
