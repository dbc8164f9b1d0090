package com.bridavik.model.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A Twitter list, or a label row that heads a group of lists in a list adapter.
 */
public class TwitterList implements Serializable {

	private static final long serialVersionUID = 1L;

	/** True for a label row: it only carries a name and opens nothing. */
	public boolean isLabel;

	public long id;
	public String slug;
	public String uri;
	public String description;
	public boolean isPublic;
	public int memberCount;
	public int subscriberCount;
	/** The next_cursor of the page this list came with; -1 before paging, 0 after the last page. */
	public long current_cursor = -1;

	private String listname;
	private String listowner;

	public TwitterList() {
	}

	/** A label row. */
	public TwitterList(String labelName) {
		this.listname = labelName;
		this.isLabel = true;
	}

	/** A list from its Twitter JSON form (lists/list, lists/ownerships). */
	public TwitterList(JSONObject json) {
		id = json.optLong("id");
		slug = json.optString("slug");
		listname = json.optString("name");
		uri = json.optString("uri");
		description = json.optString("description");
		isPublic = "public".equals(json.optString("mode"));
		memberCount = json.optInt("member_count");
		subscriberCount = json.optInt("subscriber_count");
		JSONObject user = json.optJSONObject("user");
		listowner = user != null ? user.optString("screen_name") : null;
	}

	/** The lists of a JSON array; each gets the cursor of its page. */
	public static TwitterListArray parseList(JSONArray array, long nextCursor) throws JSONException {
		TwitterListArray lists = new TwitterListArray();
		for (int i = 0; i < array.length(); i++) {
			TwitterList list = new TwitterList(array.getJSONObject(i));
			list.current_cursor = nextCursor;
			lists.add(list);
		}
		return lists;
	}

	public String getListname() {
		return listname;
	}

	/** The owner's screen name. */
	public String getListowner() {
		return listowner;
	}

	@Override
	public String toString() {
		return listname;
	}
}
