package com.solronex.model.twitter;

import org.json.JSONObject;

/**
 * A place Twitter has trends for (trends/available): its Yahoo! Where On Earth id, its name and
 * its kind.
 */
public class TrendingLocation implements Comparable<TrendingLocation> {

	public static final int TYPE_WORLDWIDE = 0;
	public static final int TYPE_COUNTRY = 1;
	public static final int TYPE_CITY = 2;

	/** Twitter's placeType codes. */
	private static final int PLACE_COUNTRY = 12;
	private static final int PLACE_TOWN = 7;

	private final long woeid;
	private final String name;
	private final int type;

	public TrendingLocation(long woeid, String name, int type) {
		this.woeid = woeid;
		this.name = name;
		this.type = type;
	}

	public static TrendingLocation fromJson(JSONObject json) {
		JSONObject placeType = json.optJSONObject("placeType");
		int code = placeType != null ? placeType.optInt("code") : 0;
		int type = code == PLACE_COUNTRY ? TYPE_COUNTRY : code == PLACE_TOWN ? TYPE_CITY : TYPE_WORLDWIDE;
		return new TrendingLocation(json.optLong("woeid"), json.optString("name"), type);
	}

	public long getWoeid() {
		return woeid;
	}

	public String getName() {
		return name;
	}

	/** TYPE_WORLDWIDE, TYPE_COUNTRY or TYPE_CITY. */
	public int getType() {
		return type;
	}

	/** Worldwide first, then countries, then cities, each by name. */
	@Override
	public int compareTo(TrendingLocation other) {
		if (type != other.type) {
			return type < other.type ? -1 : 1;
		}
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}
}
