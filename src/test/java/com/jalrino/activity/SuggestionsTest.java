/*
 * Seeds two users with different suggestion slugs, then checks that the categories screen lists
 * both and that tapping the first opens SuggestedUsersActivity with that category's slug. The
 * users screen must show the matching user, and must show it again when rebuilt from a saved-state
 * bundle. setUp starts a local server and signs in an account, and tearDown stops the server.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.jalrino.R;
import com.jalrino.model.twitter.Suggestion;
import com.jalrino.model.twitter.User;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.TwitterState;

/** Job 8: the suggested categories and the suggested users of one. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "alice", "Alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsCategoriesAndTheUsersOfOne() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		server.twitter().setSuggestionSlug(bob.id, "music");
		// Two slugs make two categories. The list shows the name "Music", while the slug "music"
		// is what travels in the intent.
		server.twitter().setSuggestionSlug(server.twitter().addUser("carol", "Carol").id, "sports");

		SuggestedGroupsActivity groups = Robolectric.buildActivity(SuggestedGroupsActivity.class).setup().get();
		TestSupport.idle();
		ListFragment categories = (ListFragment) groups.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(2, categories.getListAdapter().getCount());
		assertEquals("Music", ((Suggestion) categories.getListAdapter().getItem(0)).getName());

		// Clicks position 0 with no view and id 0, reaching the list's item-click handling
		// directly.
		categories.getListView().performItemClick(null, 0, 0);
		Intent opened = shadowOf(groups).getNextStartedActivity();
		assertEquals("music", opened.getStringExtra(SuggestedUsersActivity.EXTRA_CATEGORY_KEY));

		ActivityController<SuggestedUsersActivity> shown = Robolectric.buildActivity(SuggestedUsersActivity.class, opened).setup();
		TestSupport.idle();
		ListFragment list = (ListFragment) shown.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("bob", ((User) list.getListAdapter().getItem(0)).getScreenName());

		// the process is killed in the background and the screen comes back from its saved state
		Bundle saved = new Bundle();
		// Pause, save and stop copy the screen's state into the bundle. setup(saved) then builds a
		// new activity from the same intent and that bundle, as after the process was killed.
		shown.pause().saveInstanceState(saved).stop();
		SuggestedUsersActivity restored = Robolectric.buildActivity(SuggestedUsersActivity.class, opened).setup(saved).get();
		TestSupport.idle();
		list = (ListFragment) restored.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals("bob", ((User) list.getListAdapter().getItem(0)).getScreenName());
	}
}
