package com.jalrino.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the home-screen widgets show, shared by all of them in the app's process: the latest tweets,
 * mentions and direct messages of the active account, each widget's mode (which of the three it
 * shows), and the unread counters.
 */
public class WidgetStore {

	private static final WidgetStore instance = new WidgetStore();

	/** Unread counters, set and raised through WidgetUpdateBroadcastReceiver. */
	public int tweetCount;
	public int mentionCount;
	public int dmCount;

	private final List tweets = new ArrayList();
	private final List mentions = new ArrayList();
	private final List directMessages = new ArrayList();
	private final Map<Integer, Integer> modes = new HashMap<Integer, Integer>();
	/** When each list (by mode number) was last fetched from the server, ms. */
	private final Map<Integer, Long> clearStoreTimes = new HashMap<Integer, Long>();

	private WidgetStore() {
	}

	public static WidgetStore getInstance() {
		return instance;
	}

	public List getTweets() {
		return tweets;
	}

	public List getMentions() {
		return mentions;
	}

	public List getDirectMessages() {
		return directMessages;
	}

	/** Sets what the widget shows: BaseWidget.MODE_TIMELINE_INDEX, MODE_DM_INDEX or MODE_MENTIONS_INDEX. */
	public synchronized void setMode(int widgetId, int mode) {
		modes.put(widgetId, mode);
	}

	/** The widget's mode; mentions (BaseWidget.DEFAULT_MODE) until one is set. */
	public synchronized int getMode(int widgetId) {
		Integer mode = modes.get(widgetId);
		return mode == null ? BaseWidget.DEFAULT_MODE : mode;
	}

	/** The list the widget's mode shows. */
	public List getItems(int widgetId) {
		return getList(getMode(widgetId));
	}

	/** The list of a mode. */
	public List getList(int mode) {
		switch (mode) {
			case BaseWidget.MODE_TIMELINE_INDEX:
				return tweets;
			case BaseWidget.MODE_DM_INDEX:
				return directMessages;
			default:
				return mentions;
		}
	}

	/** When the list of the mode was last fetched from the server (ms), 0 when never. */
	public synchronized long getClearStoreTime(int mode) {
		Long time = clearStoreTimes.get(mode);
		return time == null ? 0 : time;
	}

	public synchronized void setClearStoreTime(int mode, long time) {
		clearStoreTimes.put(mode, time);
	}
}
