/*
 * Builds one relationship record from one entry of a friendships/lookup answer: the id and both
 * names are copied, and each recognised word in the connections array turns on its matching flag.
 */
package com.bridavik.model.twitter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's relationship to the signed-in account, as friendships/lookup reports it: the
 * "connections" of that user (following, following_requested, followed_by, blocking, muting).
 */
public class FriendshipLookupStatus {

	public long id;
	public String name;
	public String screenName;
	public boolean following;
	public boolean followingRequested;
	public boolean followedBy;
	public boolean blocking;
	public boolean muting;

	public static FriendshipLookupStatus fromJson(JSONObject json) {
		FriendshipLookupStatus status = new FriendshipLookupStatus();
		status.id = json.optLong("id");
		status.name = json.optString("name", null);
		status.screenName = json.optString("screen_name", null);
		JSONArray connections = json.optJSONArray("connections");
		// A missing connections array leaves every flag false. Unknown words are skipped, and a
		// repeated word just sets the same flag again, so ["following","following"] sets only
		// following. A missing name or screen_name stays null, and a missing id becomes 0.
		for (int i = 0; connections != null && i < connections.length(); i++) {
			String connection = connections.optString(i);
			if ("following".equals(connection)) {
				status.following = true;
			} else if ("following_requested".equals(connection)) {
				status.followingRequested = true;
			} else if ("followed_by".equals(connection)) {
				status.followedBy = true;
			} else if ("blocking".equals(connection)) {
				status.blocking = true;
			} else if ("muting".equals(connection)) {
				status.muting = true;
			}
		}
		return status;
	}
}
