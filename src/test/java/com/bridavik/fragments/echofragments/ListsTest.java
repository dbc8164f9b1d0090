/*
 * Checks the lists screens against a freshly started server. The lists tab shows the signed-in
 * account's subscribed and own lists under label rows and opens one list's tweets in
 * SingleListActivity. Another user's lists come from a profile intent through userLists. Rows are
 * read back by list name through names, label rows included.
 */
package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.R;
import com.jalrino.activity.ListsActivity;
import com.jalrino.activity.SingleListActivity;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** Job 1: the lists tab, one list's tweets, and another user's lists from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private StandInServer server;
	private TwitterAccount account;
	/**
	 * Member of the account's own list and owner of the list it subscribes to.
	 */
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsTabShowsOwnAndSubscribedListsAndOpensOne() {
		// The account's own list, with bob as its only member, so bob's tweet below belongs on it.
		TwitterState.TwitterList friends = server.twitter().createList(account.getUserId(), "friends", false, "");
		server.twitter().addListMember(account.getUserId(), friends.id, bob.id);
		TwitterState.TwitterList news = server.twitter().createList(bob.id, "news", false, "");
		server.twitter().subscribe(account.getUserId(), news.id);
		server.twitter().postTweet(bob.id, "on the list", 0);

		// The lists tab: ListsFragment as the main screen's menu builds it, in a fragment host.
		ListsActivity host = Robolectric.buildActivity(ListsActivity.class).setup().get();
		ListsFragment fragment = ListsFragment.newInstance(null);
		// commitNow attaches the fragment synchronously, so its adapter exists when idle lets the
		// load finish.
		host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
		TestSupport.idle();

		List<String> rows = names(fragment.getListAdapter());
		// Label rows are adapter items too: "SUBSCRIBED TO" heads bob's list and "MY LISTS" heads
		// the account's own, so "friends" sits at position 3.
		assertEquals("[SUBSCRIBED TO, news, MY LISTS, friends]", rows.toString());
		// Label rows are disabled, so tapping a heading opens nothing.
		assertFalse(fragment.getListAdapter().isEnabled(0));

		ListView list = fragment.getListView();
		// The view position adds the header count to the adapter position 3, which is the
		// "friends" row.
		list.performItemClick(null, 3 + list.getHeaderViewsCount(), 3);
		// Robolectric records the started intent instead of launching it, so the list screen is
		// built from that intent by hand.
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(SingleListActivity.class.getName(), opened.getComponent().getClassName());

		SingleListActivity single = Robolectric.buildActivity(SingleListActivity.class, opened).setup().get();
		TestSupport.idle();
		SingleListFragment shown = (SingleListFragment) single.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		TweetAdapter tweets = shown.getTweetAdapter();
		// Only bob's single tweet is on the list.
		assertEquals(1, tweets.getCount());
		assertEquals("on the list", ((Tweet) tweets.getItem(0)).getText());
	}

	@Test
	public void profileOpensAnotherUsersListsAndPullsUpAtTheirEnd() {
		server.twitter().addUser("carol", "Carol");
		UserListsFragment empty = userLists("carol");
		// A -60 drag on a user with no lists must leave the list empty and the refresh indicator
		// stopped.
		TestSupport.drag(empty.getPullToRefreshListView(), -60);
		assertEquals(0, empty.getListAdapter().getCount());
		assertFalse(empty.getPullToRefreshListView().isRefreshing());

		server.twitter().createList(bob.id, "cats", false, "");
		server.twitter().createList(bob.id, "secret", true, "");
		UserListsFragment fragment = userLists("bob");
		TestSupport.drag(fragment.getPullToRefreshListView(), -60);
		List<String> rows = names(fragment.getListAdapter());
		// Only a label row and "cats" come back, so the list created with true as its third
		// argument is not among the rows.
		assertEquals(2, rows.size());
		assertEquals("cats", rows.get(1));
		assertTrue(((TwitterList) fragment.getListAdapter().getItem(0)).isLabel);
	}

	/** Another user's lists, as the profile opens them. */
	private static UserListsFragment userLists(String screenName) {
		// The screen-name extra makes ListsActivity host a UserListsFragment for that user rather
		// than the lists tab.
		Intent intent = new Intent().putExtra("EXTRA_USER_SCREEN_NAME", screenName);
		ListsActivity activity = Robolectric.buildActivity(ListsActivity.class, intent).setup().get();
		TestSupport.idle();
		return (UserListsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Casts every item to TwitterList, so any other item type in the adapter would throw
	 * ClassCastException.
	 */
	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TwitterList) adapter.getItem(i)).getListname());
		}
		return names;
	}
}
