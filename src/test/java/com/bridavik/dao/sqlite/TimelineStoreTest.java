/*
 * Runs TwitterApiPlus against a local test server where alice follows bob, and checks the rules
 * the stored timelines depend on. These are read marks and unread counts, how an own tweet that
 * others retweeted is kept, saved positions per tab and account, gaps left when a full page of
 * newer tweets arrives, and the defaults and persistence of the tab settings. Tweets are posted as
 * bob through post, and the server is started fresh for each test.
 */
package com.bridavik.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.uberbar.UberBarItem;
import com.jalrino.BridavikApplication;
import com.jalrino.fragments.base.TimelineGap;
import com.jalrino.fragments.base.TimelineState;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** The rules the timelines rest on: read marks, saved positions, gaps, and the tab settings. */
@RunWith(RobolectricTestRunner.class)
public class TimelineStoreTest {

	private StandInServer server;
	private TwitterAccount alice;
	private TwitterState.User bob;
	private TwitterApiPlus api;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		server.twitter().follow(alice.getUserId(), bob.id);
		api = TwitterApiPlus.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The counter keeps each tweet's text unique across calls in one test: post(3) followed by
	 * post(2) gives "tweet 1" to "tweet 5".
	 */
	private int posted;

	private void post(int count) {
		for (int i = 0; i < count; i++) {
			server.twitter().postTweet(bob.id, "tweet " + (++posted), 0);
		}
	}

	@Test
	public void readMarksLowerTheUnreadCount() {
		post(3);
		List<Tweet> fetched = api.fetchHomeTimeline(alice, false);
		// All three fetched tweets start unread.
		assertEquals(3, api.getUnreadCount(alice, TwitterApiPlus.TYPE_TIMELINE));

		// Marking two as read leaves 3 - 2 = 1 unread, and exactly two cached tweets then carry
		// isRead.
		api.setTweetRead(Arrays.asList(fetched.get(0).getId(), fetched.get(1).getId()));
		assertEquals(1, api.getUnreadCount(alice, TwitterApiPlus.TYPE_TIMELINE));
		List<Tweet> stored = api.getCachedTweets(alice, TwitterApiPlus.TYPE_TIMELINE, 10);
		int read = 0;
		for (Tweet tweet : stored) {
			read += tweet.isRead ? 1 : 0;
		}
		assertEquals(2, read);
		// marking messages read leaves the tweets as they are
		api.setDirectsRead(Arrays.asList(fetched.get(2).getId()));
		assertEquals(1, api.getUnreadCount(alice, TwitterApiPlus.TYPE_TIMELINE));
	}

	@Test
	public void anOwnTweetThatOthersRetweetedStaysInTheHomeTimelineAndAmongTheRetweets() {
		TwitterState.Tweet own = server.twitter().postTweet(alice.getUserId(), "my news", 0);
		api.fetchHomeTimeline(alice, false);
		// The read mark is set before bob retweets, so the test can check that it survives
		// fetching the retweets.
		api.setTweetRead(Arrays.asList(own.id));
		server.twitter().retweet(bob.id, own.id);

		api.fetchRetweetsOfMe(alice, false);
		List<Tweet> home = api.getCachedTweets(alice, TwitterApiPlus.TYPE_TIMELINE, 10);
		// Fetching retweets of me adds no second home entry. The single cached home tweet is still
		// alice's own and still read, and the same id heads the retweets-of-me list.
		assertEquals(1, home.size());
		assertEquals(own.id, home.get(0).getId());
		assertTrue(home.get(0).isRead);
		assertEquals(own.id, api.getCachedTweets(alice, TwitterApiPlus.TYPE_RETWEETS_OF_ME, 10).get(0).getId());
	}

	@Test
	public void savedPositionIsKeptPerTimelineAndAccountUntilUsed() {
		assertNull(api.getTimelineState("TAB_TIMELINE", alice.getAccountId()));
		// Positions are kept per tab tag and account id, so another tab or the next account id
		// finds nothing.
		api.saveTimelineState("TAB_TIMELINE", 5000L, 42L, alice.getAccountId(), -12, 0);
		TimelineState state = api.getTimelineState("TAB_TIMELINE", alice.getAccountId());
		assertNotNull(state);
		assertEquals(42L, state.getMessageId());
		assertEquals(5000L, state.getTimestamp());
		assertNull(api.getTimelineState("TAB_MENTIONS", alice.getAccountId()));
		assertNull(api.getTimelineState("TAB_TIMELINE", alice.getAccountId() + 1));

		// a later save without a message id keeps the stored one
		api.saveTimelineState("TAB_TIMELINE", 6000L, -1, alice.getAccountId(), 3, 0);
		state = api.getTimelineState("TAB_TIMELINE", alice.getAccountId());
		assertEquals(42L, state.getMessageId());
		assertEquals(6000L, state.getTimestamp());

		// After the delete, the saved position is gone.
		api.deleteTimelineState("TAB_TIMELINE", alice.getAccountId());
		assertNull(api.getTimelineState("TAB_TIMELINE", alice.getAccountId()));

		// a first save with only the newest id on the server keeps that id whole
		api.saveTimelineState("TAB_MENTIONS", 0, -1, alice.getAccountId(), 0, 1234567890123L);
		// 1234567890123 is larger than 2147483647, so this check shows the id is kept at full long
		// width.
		assertEquals(1234567890123L, api.getTimelineState("TAB_MENTIONS", alice.getAccountId()).getLastRemoteMessageId());
	}

	@Test
	public void aFullPageOfNewerTweetsLeavesAGapThatLoadingFills() {
		// Five tweets fit in one page, so the first fetch leaves no gap.
		post(5);
		api.fetchHomeTimeline(alice, false);
		assertNull(api.getGap(alice, TwitterApiPlus.TYPE_TIMELINE));

		// Sixty newer tweets are more than one page, so the fetch stops before it reaches the
		// stored five and records a gap. The counts give PAGE_SIZE = 50: 5 stored + 50 fetched +
		// 10 filled = 65.
		post(60);
		List<Tweet> newer = api.fetchHomeTimeline(alice, false);
		assertEquals(TwitterApiPlus.PAGE_SIZE, newer.size());
		TimelineGap gap = api.getGap(alice, TwitterApiPlus.TYPE_TIMELINE);
		assertNotNull(gap);
		long oldestNewer = Long.MAX_VALUE;
		for (Tweet tweet : newer) {
			oldestNewer = Math.min(oldestNewer, tweet.getId());
		}
		// The gap's upper bound is one below the oldest tweet in the fetched page.
		assertEquals(oldestNewer - 1, gap.getGapMaxId());

		List<Tweet> missing = api.fillGap(alice, TwitterApiPlus.TYPE_TIMELINE);
		assertEquals(10, missing.size());
		// Filling the gap fetches the 10 tweets in between and clears the gap.
		assertNull(api.getGap(alice, TwitterApiPlus.TYPE_TIMELINE));
		assertEquals(65, api.getCachedTweets(alice, TwitterApiPlus.TYPE_TIMELINE, 100).size());
	}

	@Test
	public void tabSettingsStartWithTheDefaultsAndKeepChanges() {
		BridavikApplication app = BridavikApplication.getApp();
		// A new SlideMenuSettings on the application reads what an earlier save stored.
		SlideMenuSettings tabs = new SlideMenuSettings(app, app);
		List<String> tags = new ArrayList<String>();
		List<Boolean> enabled = new ArrayList<Boolean>();
		for (UberBarItem item : tabs) {
			tags.add(item.getAppTag());
			enabled.add(item.isEnabled());
		}
		assertEquals(Arrays.asList(SlideMenuSettings.TAB_TIMELINE, SlideMenuSettings.TAB_MENTIONS,
				SlideMenuSettings.TAB_DIRECT_MESSAGES, SlideMenuSettings.TAB_LISTMANAGER, SlideMenuSettings.TAB_PROFILE,
				SlideMenuSettings.TAB_FAVORITES, SlideMenuSettings.TAB_RETWEETS, SlideMenuSettings.TAB_MUTE), tags);
		// By default there are eight tabs: the first five are on, and favorites, retweets and mute
		// are off.
		assertEquals(Arrays.asList(true, true, true, true, true, false, false, false), enabled);

		// Turns favorites on and swaps mentions with direct messages. After the save, a fresh
		// instance must show both changes while the other tabs, such as retweets at index 6, keep
		// their state.
		tabs.getItem(5).setEnabled(true);
		tabs.swap(1, 2);
		tabs.save();

		SlideMenuSettings again = new SlideMenuSettings(app, app);
		assertEquals(SlideMenuSettings.TAB_DIRECT_MESSAGES, again.getItem(1).getAppTag());
		assertEquals(SlideMenuSettings.TAB_MENTIONS, again.getItem(2).getAppTag());
		assertTrue(again.getItem(5).isEnabled());
		assertFalse(again.getItem(6).isEnabled());
		assertEquals(8, again.getItemCount());
	}
}
