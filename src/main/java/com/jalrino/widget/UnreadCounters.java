package com.jalrino.widget;

/**
 * The numbers of unread tweets, mentions and direct messages of the active account, as the main
 * screen's tabs show them.
 */
public final class UnreadCounters {

	private static final UnreadCounters instance = new UnreadCounters();

	public int unreadTweets;
	public int unreadMentions;
	public int unreadMessages;

	private UnreadCounters() {
	}

	public static UnreadCounters getInstance() {
		return instance;
	}
}
