/*
 * Tests the search screens under Robolectric against a local server. Each test seeds users, tweets
 * or places on the server, opens a screen with an intent whose action names the kind of search and
 * whose "search_term" extra holds the query, and idles until loading ends. It then reads the
 * BaseSearchFragment held in R.id.single_tweet_fragment. The tests cover paging and refreshing
 * tweet results, saving and deleting a saved search through the SearchActivity hub, people search
 * with retry after a rate-limited page, tweets near a faked GPS fix, and trends for a chosen
 * place.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.model.twitter.User;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import standin.StandInServer;
import standin.TwitterState;

/** Jobs 3 to 6: tweet search with saved searches, people, nearby tweets and trends. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private StandInServer server;
	private TwitterAccount account;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		// The second user, who writes every tweet the tests search for.
		bob = server.twitter().addUser("bob", "Bob");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void searchesTweetsLoadsOlderOnesAndSavesAndDeletesTheSearch() {
		// One non-matching tweet and 55 matching ones, so the result pages must leave out
		// "puppies".
		server.twitter().postTweet(bob.id, "puppies", 0);
		for (int i = 0; i < 55; i++) {
			server.twitter().postTweet(bob.id, "kittens number " + i, 0);
		}

		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, search("search_tweets", "kittens")).setup().get();
		TestSupport.idle();
		BaseSearchFragment fragment = shownFragment(results);
		// The first page holds 50 results, newest first, so "kittens number 54" comes first.
		assertEquals(50, fragment.getListAdapter().getCount());
		assertEquals("kittens number 54", ((Tweet) fragment.getListAdapter().getItem(0)).getText());
		// Pulling up loads the remaining 5 older results, giving 55, with the oldest, number 0,
		// last.
		fragment.onPullUpToRefresh(fragment.getPullToRefreshListView());
		TestSupport.idle();
		assertEquals(55, fragment.getListAdapter().getCount());
		assertEquals("kittens number 0", ((Tweet) fragment.getListAdapter().getItem(54)).getText());
		server.twitter().postTweet(bob.id, "kittens number 55", 0);
		server.twitter().postTweet(bob.id, "kittens number 56", 0);
		// A downward drag of 60 pixels refreshes the top and adds the two new tweets, giving 57.
		TestSupport.drag(fragment.getPullToRefreshListView(), 60);
		assertEquals(57, fragment.getListAdapter().getCount());

		// The menu item's id is the string resource of its title.
		shadowOf(results).clickMenuItem(com.bridavik.R.string.search_save);
		TestSupport.idle();
		// Saving reaches the server, and the hub opened next shows the saved search as the first
		// entry of its saved-searches category.
		assertEquals("kittens", server.twitter().savedSearchesOf(account.getUserId()).get(0).query);

		SearchActivity hub = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TestSupport.idle();
		PreferenceCategory saved = (PreferenceCategory) hub.findPreference("saved_searches_cat");
		Preference kittens = saved.getPreference(0);
		assertEquals("kittens", kittens.getTitle());

		ListView list = hub.getListView();
		// The row is found by identity in the hub's list adapter. The long-press listener is then
		// called directly with that position as both position and id and with no view.
		int position = positionOf(list.getAdapter(), kittens);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// Confirming the dialog deletes the search, which must vanish from the server, the local
		// store for the account and the category.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(server.twitter().savedSearchesOf(account.getUserId()).isEmpty());
		assertTrue(TwitterApiPlus.getInstance().getSavedSearches(account.getAccountId()).isEmpty());
		assertEquals(0, saved.getPreferenceCount());
	}

	@Test
	public void searchesPeopleAndOpensTheProfile() {
		// Only "anna" contains "ann". "zed" and the existing accounts do not, so exactly one
		// result is expected.
		server.twitter().addUser("anna", "Anna");
		server.twitter().addUser("zed", "Zed");

		SearchPeopleActivity activity = Robolectric.buildActivity(SearchPeopleActivity.class, search("search_people", "ann")).setup().get();
		TestSupport.idle();
		BaseSearchFragment fragment = shownFragment(activity);
		assertEquals(1, fragment.getListAdapter().getCount());
		assertEquals("anna", ((User) fragment.getListAdapter().getItem(0)).getScreenName());

		ListView list = fragment.getListView();
		// The first result row sits just after the header views, so its position equals the header
		// count.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(BridavikProfile.class.getName(), profile.getComponent().getClassName());
		// The profile screen is opened with the user's profile URL as the intent's data.
		assertEquals("http://twitter.com/anna", profile.getDataString());
	}

	@Test
	public void aPageOfPeopleThatFailedToLoadComesWithTheNextPull() {
		for (int i = 0; i < 25; i++) {
			server.twitter().addUser("ann" + i, "Ann " + i);
		}
		SearchPeopleActivity activity = Robolectric.buildActivity(SearchPeopleActivity.class, search("search_people", "ann")).setup().get();
		TestSupport.idle();
		BaseSearchFragment fragment = shownFragment(activity);
		// Of 25 matching users the first page shows 20.
		assertEquals(20, fragment.getListAdapter().getCount());

		server.twitter().setRateLimitRemaining(0); // the next page fails
		// This pull fails. With the limit restored, the next pull reaches 25 only if it asks for
		// the page the failed one asked for, since a page after that would be empty.
		fragment.onPullUpToRefresh(fragment.getPullToRefreshListView());
		TestSupport.idle();
		server.twitter().setRateLimitRemaining(TwitterState.RATE_LIMIT);
		fragment.onPullUpToRefresh(fragment.getPullToRefreshListView());
		TestSupport.idle();
		assertEquals(25, fragment.getListAdapter().getCount());
	}

	@Test
	public void showsTweetsNearTheDevice() {
		// The first tweet is about 1 km from the fix set below (52.51, 13.39). The second is on
		// another continent and must be left out.
		server.twitter().postTweet(bob.id, "next door", 0, 0, 52.52, 13.40, null, Collections.<Long>emptyList());
		server.twitter().postTweet(bob.id, "far away", 0, 0, 40.71, -74.0, null, Collections.<Long>emptyList());
		Application app = RuntimeEnvironment.getApplication();
		// Nearby search needs the fine-location permission, an enabled GPS provider and a last
		// known fix, here stamped with the current time.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.51);
		here.setLongitude(13.39);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// The term is empty, so the results depend only on the device's position.
		SearchNearbyActivity activity = Robolectric.buildActivity(SearchNearbyActivity.class, search("search_nearby_general", "")).setup().get();
		TestSupport.idle();
		BaseSearchFragment fragment = shownFragment(activity);
		assertEquals(1, fragment.getListAdapter().getCount());
		assertEquals("next door", ((Tweet) fragment.getListAdapter().getItem(0)).getText());
	}

	@Test
	public void showsTheTrendsOfAChosenPlaceAndSearchesOne() {
		// The place's bounding box, latitude 52.3 to 52.7 and longitude 13.0 to 13.8, contains the
		// "#kittens" tweet at 52.5, 13.4. The two "#puppies" tweets have no position.
		TwitterState.Place berlin = server.twitter().addPlace("b1", "Berlin, Germany", "Berlin", "Germany", 52.3, 13.0, 52.7, 13.8);
		server.twitter().postTweet(bob.id, "#kittens in Berlin", 0, 0, 52.5, 13.4, null, Collections.<Long>emptyList());
		server.twitter().postTweet(bob.id, "#puppies elsewhere", 0);
		server.twitter().postTweet(bob.id, "#puppies again", 0);

		SearchActivity hub = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TestSupport.idle();
		PreferenceCategory trends = (PreferenceCategory) hub.findPreference("trends_cat");
		// Before a place is chosen, "#puppies", used twice, heads the trends.
		assertEquals("#puppies", trends.getPreference(0).getTitle());

		ListView list = hub.getListView();
		// populateItems creates the list's row views so the row whose text starts with "Trends"
		// can be clicked, which opens the dialog of places.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof TextView && ((TextView) row).getText().toString().startsWith("Trends")) {
				row.performClick();
			}
		}
		AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is taken to be the added place, which the stored woeid then confirms.
		shadowOf(places).clickOnItem(1);
		TestSupport.idle();
		assertEquals(berlin.woeid, BridavikApplication.getApp().getPrefs().getTrendsLocationWoeid());
		Preference kittens = trends.getPreference(0);
		assertEquals("#kittens", kittens.getTitle());
		// For that place only the tweet inside its box counts, so "#kittens" is the single trend.
		assertEquals(1, trends.getPreferenceCount());

		kittens.getOnPreferenceClickListener().onPreferenceClick(kittens);
		Intent searched = shadowOf(hub).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), searched.getComponent().getClassName());
		assertEquals("#kittens", searched.getStringExtra("search_term"));
		// The search started from a trend carries the trend as "search_term" and has no
		// "hide_save" extra.
		assertNull(searched.getExtras().get("hide_save"));
	}

	private static Intent search(String action, String term) {
		return new Intent(action).putExtra("search_term", term);
	}

	private static BaseSearchFragment shownFragment(BaseSearchResultActivity activity) {
		// Every search screen shows its results fragment in R.id.single_tweet_fragment.
		return (BaseSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
	}

	/**
	 * Compares items by identity and returns -1 when the item is absent.
	 */
	private static int positionOf(ListAdapter adapter, Object item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == item) {
				return i;
			}
		}
		return -1;
	}
}
