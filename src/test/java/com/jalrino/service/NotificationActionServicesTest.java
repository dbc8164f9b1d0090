package com.jalrino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterState;

/**
 * The retweet and like buttons of a mention notification: RetweetService and FavoriteService
 * started with the extras the notification puts in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionServicesTest {

	private StandInServer server;
	private TwitterState twitter;
	private TwitterAccount me;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		twitter = server.twitter();
		me = TestSupport.signIn(server, "alice", "Alice");
		bob = twitter.addUser("bob", "Bob");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theRetweetButtonRetweetsTheMention() {
		TwitterState.Tweet mention = twitter.postTweet(bob.id, "@alice look at this", 0);

		run(RetweetService.class, new Intent().putExtra("tweet_id", mention.id).putExtra("EXTRA_SUER_ID", me.getUserId())
				.putExtra("notification_id", 1));

		assertNotNull(twitter.retweetBy(me.getUserId(), mention.id));
		assertEquals("Retweet sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLikeButtonLikesTheMention() {
		TwitterState.Tweet mention = twitter.postTweet(bob.id, "@alice nice one", 0);

		run(FavoriteService.class, new Intent().putExtra("tweet_id", mention.id).putExtra("EXTRA_USER_ID", me.getUserId())
				.putExtra("notification_id", 1));

		assertTrue(twitter.isFavorited(me.getUserId(), mention.id));
		assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProtectedTweetIsNotRetweeted() {
		TwitterState.User carol = twitter.addUser("carol", "Carol");
		// Carol is protected, but alice follows her with the request accepted, so the mention
		// reaches alice and still cannot be retweeted.
		carol.isProtected = true;
		twitter.follow(me.getUserId(), carol.id);
		twitter.acceptFollowRequest(me.getUserId(), carol.id);
		TwitterState.Tweet mention = twitter.postTweet(carol.id, "@alice between us", 0);

		run(RetweetService.class, new Intent().putExtra("tweet_id", mention.id));

		assertTrue(twitter.retweetsOf(mention.id).isEmpty());
		assertEquals("Tweets of protected accounts cannot be retweeted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondRetweetIsRefusedAsAlreadySent() {
		TwitterState.Tweet mention = twitter.postTweet(bob.id, "@alice again", 0);
		// Alice has retweeted it already, so the count must stay at 1 after the service runs.
		twitter.retweet(me.getUserId(), mention.id);

		run(RetweetService.class, new Intent().putExtra("tweet_id", mention.id));

		assertEquals(1, twitter.retweetsOf(mention.id).size());
		assertEquals("You have already retweeted this tweet.", ShadowToast.getTextOfLatestToast());
	}

	private static void run(Class<? extends android.app.IntentService> type, Intent intent) {
		// Points the intent at the service class, as a notification's service intent would be.
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		// handleIntent passes the intent to onHandleIntent on the test thread, so the work is done
		// when this returns.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		TestSupport.idle();
	}
}
