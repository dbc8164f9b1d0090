/*
 * Drives TwitterApiPlus and its wrapped API client against the TestSupport server, signed in as
 * alice with bob followed. One test fetches the home and mention timelines and reads them back
 * from the local store. It then checks that a second fetch returns only new tweets and posts a
 * reply. The other test checks that a duplicate post, an exhausted rate limit and unknown
 * credentials each surface as a TwitterException with the matching reason.
 */
package com.bridavik.net.api.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;
import com.solronex.net.api.twitter.TwitterException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

@RunWith(RobolectricTestRunner.class)
public class TwitterClientTest {

	private StandInServer server;
	private TwitterAccount account;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		// Alice follows bob so that bob's tweets reach her home timeline.
		server.twitter().follow(account.getUserId(), bob.id);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fetchesTimelinesIntoTheStoreAndPosts() {
		TwitterApiPlus api = TwitterApiPlus.getInstance();
		server.twitter().postTweet(bob.id, "first from bob", 0);
		TwitterState.Tweet mention = server.twitter().postTweet(bob.id, "hello @alice", 0);

		List<Tweet> home = api.fetchHomeTimeline(account, false);
		assertEquals(2, home.size());
		List<Tweet> mentions = api.fetchMentions(account, false);
		// Only the tweet containing "@alice" counts as a mention.
		assertEquals(1, mentions.size());

		List<Tweet> stored = api.getCachedTweets(account, TwitterApiPlus.TYPE_TIMELINE, 10);
		// The store lists the newest tweet first, and the mention was posted after "first from
		// bob".
		assertEquals("hello @alice", stored.get(0).getText());
		assertEquals("bob", stored.get(0).getUserScreenName());
		assertEquals(mention.id, api.getCachedTweets(account, TwitterApiPlus.TYPE_MENTION, 10).get(0).getId());

		server.twitter().postTweet(bob.id, "newest", 0);
		// Only the one tweet newer than those already fetched comes back.
		assertEquals(1, api.fetchHomeTimeline(account, false).size());

		Tweet posted = api.getTwitterApi().updateStatus("a status of my own", mention.id);
		TwitterState.Tweet held = server.twitter().tweet(posted.getId());
		assertEquals("a status of my own", held.text);
		assertEquals(mention.id, held.inReplyToStatusId);
		// The server holds the post with its reply target and with alice as author.
		assertEquals(account.getUserId(), held.userId);
	}

	@Test
	public void refusalsBecomeTheirReasons() {
		TwitterApiWrapper api = TwitterApiPlus.getInstance().getTwitterApi();
		api.updateStatus("only once", 0);
		assertReason(TwitterException.REASON_DUPLICATE, new Runnable() {
			public void run() {
				TwitterApiPlus.getInstance().getTwitterApi().updateStatus("only once", 0);
			}
		});

		server.twitter().setRateLimitRemaining(0);
		assertReason(TwitterException.REASON_RATE_LIMIT, new Runnable() {
			public void run() {
				TwitterApiPlus.getInstance().getTwitterApi().verifyCredentials();
			}
		});
		// The wrapper keeps the refusal as its rate-limited state.
		assertTrue(api.isRateLimited());

		TwitterAccount stranger = new TwitterAccount();
		stranger.setOAUTHCredentials("no-such-token", "secret");
		// Credentials the server does not know end in an auth refusal.
		api.setAccount(stranger);
		assertReason(TwitterException.REASON_AUTH, new Runnable() {
			public void run() {
				TwitterApiPlus.getInstance().getTwitterApi().show("bob");
			}
		});
	}

	/**
	 * fail throws an AssertionError, not a TwitterException, so a call that succeeds fails the
	 * test. The exception's message is passed as the assertion message, so a wrong reason shows
	 * what the server said.
	 */
	private static void assertReason(int reason, Runnable call) {
		try {
			call.run();
			fail("no TwitterException");
		} catch (TwitterException e) {
			assertEquals(e.getMessage(), reason, e.getReason());
		}
	}
}
