/*
 * Opens FavoritesActivity and TweetsActivity with "EXTRA_USER_SCREEN_NAME" set to a user who wrote
 * 55 tweets, and reads the FavoriteFragment in R.id.fragment_container for both, since both
 * screens cast to that type. The first page shows 50 tweets. Scrolling to the last row and
 * dragging upward loads the other 5, after which the shown ids must equal every tweet id the user
 * wrote.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;
import standin.TwitterState;

/**
 * A user's favourites (FavoritesActivity) and a user's tweets (TweetsActivity), each with a pull
 * up loading the older ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTweetListsTest {

	private StandInServer server;
	private TwitterState twitter;
	private TwitterState.User bob;
	/**
	 * Keeps the ids in posting order for the liking loop. Set equality ignores order, so comparing
	 * it with the shown ids checks only which tweets are present.
	 */
	private final Set<Long> bobsTweets = new java.util.LinkedHashSet<Long>();

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		twitter = server.twitter();
		TestSupport.signIn(server, "alice", "Alice");
		bob = twitter.addUser("bob", "Bob");
		for (int i = 1; i <= 55; i++) {
			bobsTweets.add(twitter.postTweet(bob.id, "Note " + i, 0).id);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theFavouritesScreenShowsTheUsersLikesAndLoadsOlderOnes() {
		for (long id : bobsTweets) { // liked in the order they were written
			twitter.favorite(bob.id, id);
		}
		assertShowsAllAfterPullUp(open(FavoritesActivity.class));
	}

	@Test
	public void theTweetsScreenShowsTheUsersTweetsAndLoadsOlderOnes() {
		assertShowsAllAfterPullUp(open(TweetsActivity.class));
	}

	private void assertShowsAllAfterPullUp(FavoriteFragment list) {
		assertEquals(50, shownIds(list).size());
		// The last row is selected first so that the upward drag of 60 pixels acts as a pull at
		// the list's end.
		list.getListView().setSelection(list.getListView().getCount() - 1);
		TestSupport.idle();
		TestSupport.drag(list.getPullToRefreshListView(), -60);
		assertEquals(bobsTweets, shownIds(list));
	}

	private static FavoriteFragment open(Class<? extends BridavikBaseInfoActivity> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("EXTRA_USER_SCREEN_NAME", "bob");
		BridavikBaseInfoActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestSupport.idle();
		return (FavoriteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static Set<Long> shownIds(FavoriteFragment list) {
		ListAdapter adapter = list.getListAdapter();
		// A set is used because only which tweets appear matters, and any duplicated row is
		// counted once.
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Tweet) adapter.getItem(i)).id);
		}
		return ids;
	}
}
