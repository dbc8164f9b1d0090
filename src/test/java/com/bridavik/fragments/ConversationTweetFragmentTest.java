/*
 * Opens the conversation screen the way a timeline tap does and exercises the actions on the shown
 * tweet and its author against a test server. Tweets are posted into the server's TwitterState.
 * Each is then taken either from the local store after a home-timeline fetch (stored) or straight
 * from the server API. open captures the intent that ActivityHelper.openTweet starts and builds
 * ConversationTweetActivity from it. Tests act through the fragment's menu handler, its follow and
 * block methods, or the action bar's Retweet button, then check the server, the local store,
 * toasts and dialogs.
 */
package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.TwitterState;

/**
 * The conversation screen (ConversationTweetActivity hosting ConversationTweetFragment), opened
 * as a tap on a tweet opens it, and the actions on the tweet and its author.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTweetFragmentTest {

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
		// server_rate_limit is static, so it keeps its value from one test to the next. Resetting
		// it here keeps the low value reached in the rate-limit test from affecting later tests.
		TwitterApiWrapper.server_rate_limit = -1;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aTappedReplyShowsTheTweetsItAnswersAndItsReplies() {
		TwitterState.Tweet question = twitter.postTweet(bob.id, "Where shall we meet?", 0);
		TwitterState.Tweet reply = twitter.postTweet(me.getUserId(), "@bob At the station", question.id);
		TwitterState.Tweet answer = twitter.postTweet(bob.id, "@alice Fine, at noon", reply.id);
		// The reply is taken from the local store, just as a home-timeline row would hand it over.
		Tweet tapped = stored(reply.id);

		ConversationTweetActivity activity = open(tapped);

		// Three ids are expected: the tapped reply, the question it answers, and the answer to the
		// reply.
		assertEquals(set(answer.id, reply.id, question.id), shownIds(activity));
		assertTrue(texts(activity).contains("Where shall we meet?"));
	}

	@Test
	public void retweetFromTheMenuIsKeptByTheServerAndASecondOneIsRefused() {
		TwitterState.Tweet original = twitter.postTweet(bob.id, "Worth sharing", 0);
		ConversationTweetActivity activity = open(TwitterApiPlus.getInstance().getTwitterApi().getTweet(original.id));

		// The first attempt uses a long press and the later ones a plain tap. Both are expected to
		// lead to a choice dialog whose first item retweets.
		retweet(activity, true);
		waitFor(() -> twitter.retweetBy(me.getUserId(), original.id) != null);
		// Both the server's record and the confirming toast are awaited, because the retweet
		// completes off the main thread.
		waitFor(() -> "Retweet sent.".equals(ShadowToast.getTextOfLatestToast()));

		// A second retweet of the same tweet ends in a dialog with the refusal message, and the
		// server still holds exactly one retweet.
		retweet(activity, false);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("You have already retweeted this tweet.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim());
		assertEquals(1, twitter.retweetsOf(original.id).size());

		// a later error on the same screen shows its own message
		twitter.deleteTweet(bob.id, original.id);
		// With the original deleted on the server, the next attempt must end in a dialog showing
		// the connection-failure text from the app's resources.
		retweet(activity, false);
		String failed = activity.getString(R.string.alert_connection_failed_sentence);
		waitFor(() -> failed.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim()));
	}

	@Test
	public void mutingTheAuthorFromTheMenuTakesTheirTweetsOutOfTheTimeline() {
		twitter.follow(me.getUserId(), bob.id);
		TwitterState.Tweet noisy = twitter.postTweet(bob.id, "So much noise", 0);
		ConversationTweetFragment fragment = fragment(open(stored(noisy.id)));

		// The same menu item toggles. The first selection empties the cached timeline of bob's
		// tweet, and the second undoes it so the count is back to 1.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.string.menu_mute_user));
		TestSupport.idle();
		assertTrue(TwitterApiPlus.getInstance().getCachedTweets(me, TwitterApiPlus.TYPE_TIMELINE, 10).isEmpty());

		fragment.onOptionsItemSelected(new RoboMenuItem(R.string.menu_mute_user));
		TestSupport.idle();
		assertEquals(1, TwitterApiPlus.getInstance().getCachedTweets(me, TwitterApiPlus.TYPE_TIMELINE, 10).size());
	}

	@Test
	public void favouriteAndUnfavouriteFollowTheServerAndTheStoredTweet() {
		TwitterState.Tweet liked = twitter.postTweet(me.getUserId(), "Sunny today", 0);
		ConversationTweetFragment fragment = fragment(open(stored(liked.id)));

		fragment.onOptionsItemSelected(new RoboMenuItem(R.string.menu_favorite));
		// The server is checked first, then the favorited flag on the stored tweet. Both are
		// polled because the call finishes in the background.
		waitFor(() -> twitter.isFavorited(me.getUserId(), liked.id));
		waitFor(() -> TwitterApiPlus.getInstance().getTweet(liked.id).favorited);

		fragment.onOptionsItemSelected(new RoboMenuItem(R.string.menu_favorite));
		waitFor(() -> !twitter.isFavorited(me.getUserId(), liked.id));
		waitFor(() -> !TwitterApiPlus.getInstance().getTweet(liked.id).favorited);
	}

	@Test
	public void followUnfollowBlockAndUnblockTheAuthor() {
		TwitterState.Tweet tweet = twitter.postTweet(bob.id, "Hello", 0);
		ConversationTweetFragment fragment = fragment(open(TwitterApiPlus.getInstance().getTwitterApi().getTweet(tweet.id)));

		fragment.follow("bob");
		TestSupport.idle();
		assertTrue(twitter.follows(me.getUserId(), bob.id));
		// Once alice follows bob, a home-timeline fetch brings his tweet into the local store.
		TwitterApiPlus.getInstance().fetchHomeTimeline(me, false);
		assertNotNull(TwitterApiPlus.getInstance().getTweet(tweet.id));

		fragment.unfollow("bob");
		TestSupport.idle();
		assertFalse(twitter.follows(me.getUserId(), bob.id));

		// The tweet is cached again under the timeline type before blocking. The null check below
		// then shows that the block removed it, not that it was never stored.
		TwitterApiPlus.getInstance().cacheTweets(TwitterApiPlus.getInstance().getTwitterApi().getUserTimeline("bob", 0, 0, 20, true),
				me.getAccountId(), TwitterApiPlus.TYPE_TIMELINE);
		fragment.blockuser("bob", bob.id);
		TestSupport.idle();
		assertTrue(twitter.blocks(me.getUserId(), bob.id));
		// The block must also reach the server's sync record as a one-element list holding bob's
		// id.
		assertEquals(java.util.Collections.singletonList(bob.id), server.sync().blockedIds(me.getUserId()));
		assertEquals(null, TwitterApiPlus.getInstance().getTweet(tweet.id));

		fragment.unblockuser("bob", bob.id);
		TestSupport.idle();
		assertFalse(twitter.blocks(me.getUserId(), bob.id));
		assertTrue(server.sync().blockedIds(me.getUserId()).isEmpty());
	}

	@Test
	public void noRetweetIsSentWhileFewerThanTwoCallsAreLeft() {
		TwitterState.Tweet original = twitter.postTweet(bob.id, "Popular", 0);
		ConversationTweetActivity activity = open(TwitterApiPlus.getInstance().getTwitterApi().getTweet(original.id));
		// With 2 calls remaining on the server, the show call uses one and the client reads back
		// 1, as asserted. With 1 left, the retweet is expected to stop at a dialog and never reach
		// the server.
		twitter.setRateLimitRemaining(2);
		TwitterApiPlus.getInstance().getTwitterApi().show("bob");
		assertEquals(1, TwitterApiWrapper.server_rate_limit);

		retweet(activity, false);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		assertTrue(twitter.retweetsOf(original.id).isEmpty());
	}

	@Test
	public void aReplyWhoseParentIsGoneIsShownWithoutIt() {
		TwitterState.Tweet question = twitter.postTweet(bob.id, "Anyone there?", 0);
		TwitterState.Tweet reply = twitter.postTweet(me.getUserId(), "@bob Yes", question.id);
		Tweet tapped = stored(reply.id);
		// The parent is deleted after the reply was stored, so the reply's in-reply-to id no
		// longer resolves when the screen loads.
		twitter.deleteTweet(bob.id, question.id);

		ConversationTweetActivity activity = open(tapped);

		assertEquals(set(reply.id), shownIds(activity));
	}

	// --- helpers ---

	/** The tweet as the home timeline stores it. */
	private Tweet stored(long id) {
		// Fetching the home timeline puts the tweet into the local store. The assertion stops the
		// test early if the fetch did not bring it.
		TwitterApiPlus.getInstance().fetchHomeTimeline(me, false);
		Tweet tweet = TwitterApiPlus.getInstance().getTweet(id);
		assertNotNull(tweet);
		return tweet;
	}

	/** Opens the tweet as a tap on a timeline row does (ActivityHelper.openTweet). */
	private ConversationTweetActivity open(Tweet tweet) {
		Activity timeline = Robolectric.buildActivity(Activity.class).setup().get();
		// The plain activity only acts as the caller. The intent openTweet starts is captured
		// rather than launched and used to build the conversation screen, so the screen gets
		// exactly the extras a real tap sets.
		ActivityHelper.openTweet(timeline, tweet, tweet.id);
		Intent intent = shadowOf(timeline).getNextStartedActivity();
		ConversationTweetActivity activity = Robolectric.buildActivity(ConversationTweetActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	private static ConversationTweetFragment fragment(ConversationTweetActivity activity) {
		return (ConversationTweetFragment) activity.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
	}

	/** A tap (or a long press) on the action bar's Retweet button, then Retweet in the choice. */
	private static void retweet(ConversationTweetActivity activity, boolean longPress) {
		// The Retweet item is looked up by a string resource id and used through its action view.
		// Asserting the click result confirms a listener consumed it before the choice dialog is
		// read.
		View button = shadowOf(activity).getOptionsMenu().findItem(R.string.menu_retweet).getActionView();
		assertTrue(longPress ? button.performLongClick() : button.performClick());
		Dialog choice = ShadowDialog.getLatestDialog();
		shadowOf((AlertDialog) choice).clickOnItem(0);
	}

	private static Set<Long> shownIds(ConversationTweetActivity activity) {
		ListAdapter adapter = fragment(activity).getListAdapter();
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Tweet) adapter.getItem(i)).id);
		}
		return ids;
	}

	private static Set<String> texts(ConversationTweetActivity activity) {
		ListAdapter adapter = fragment(activity).getListAdapter();
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built through the adapter with no recycled view, and its R.id.text
			// is read, so the set holds the texts as displayed.
			TextView text = (TextView) adapter.getView(i, null, fragment(activity).getListView()).findViewById(R.id.text);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	private static Set<Long> set(Long... ids) {
		return new HashSet<Long>(java.util.Arrays.asList(ids));
	}


	/** Waits for work on other threads, running what they post to the main looper meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// Throws after 10000 ms. With 10 ms between checks that is about 1000 polls, and an
		// interrupted sleep also ends in an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			TestSupport.idle();
		}
	}
}
