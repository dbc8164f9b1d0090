/*
 * Tests muting along two paths over the same TwitterApiPlus store. The first goes through the
 * BridavikMuted screen, whose three tabs hold users, hashtags and clients; terms are added through
 * the "add" row's dialog and removed by tapping a row. The second writes rules straight through
 * the API over a set of cached tweets. timeline() re-reads the cached home timeline on each call,
 * so each assertion reflects the rules stored at that moment.
 */
package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.activity.BridavikMuted;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;
import com.jalrino.ui.StringUrlSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** Job 2: muting from the mute screen, and the rules the timelines filter by. */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	private StandInServer server;
	private TwitterAccount account;
	private TwitterApiPlus api;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		// The same shared instance the screens use, so rules added through the UI show up in the
		// reads here.
		api = TwitterApiPlus.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void muteScreenMutesAndUnmutesUsersHashtagsAndClients() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		TwitterState.User carol = server.twitter().addUser("carol", "Carol");
		server.twitter().follow(account.getUserId(), bob.id);
		server.twitter().follow(account.getUserId(), carol.id);
		server.twitter().postTweet(bob.id, "hello from bob", 0);
		server.twitter().postTweet(carol.id, "I like #cats", 0);
		// The client is given as an HTML link whose text is "Spammy"; the client rule added later
		// matches that text.
		server.twitter().postTweet(carol.id, "sent from a bot", 0).source = "<a href=\"https://spam.example\">Spammy</a>";
		// Fills the local cache that timeline() reads, newest first.
		api.fetchHomeTimeline(account, false);

		BridavikMuted activity = Robolectric.buildActivity(BridavikMuted.class).setup().get();
		TestSupport.idle();
		MutedFragment fragment = (MutedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_action_bar);
		assertEquals(3, tabs.getChildCount());

		// Entered as "bob", stored and shown with an "@" in front.
		addEntry(fragment, "bob");
		assertEquals("@bob", ((MutedUser) fragment.getListAdapter().getItem(0)).user_screen_name);
		// Only bob's tweet drops out; carol's two remain, newest first.
		assertEquals(Arrays.asList("sent from a bot", "I like #cats"), timeline());

		// Tab 1 is hashtags: the entry "cats" is shown as "#cats".
		tabs.getChildAt(1).performClick();
		addEntry(fragment, "cats");
		assertEquals("#cats", fragment.getListAdapter().getItem(0));
		tabs.getChildAt(2).performClick();
		addEntry(fragment, "Spammy");
		assertEquals("Spammy", fragment.getListAdapter().getItem(0));
		// With the user, the hashtag and the client all muted, none of the three tweets remains.
		assertEquals(0, timeline().size());

		// Row 0 on the clients tab is "Spammy", so tapping it unmutes the bot tweet while "#cats"
		// still hides the other.
		click(fragment, 0);
		assertEquals(Arrays.asList("sent from a bot"), timeline());
		tabs.getChildAt(0).performClick();
		click(fragment, 0);
		// The only row left is the "add" row, which addEntry always taps as the last one.
		assertEquals(1, fragment.getListAdapter().getCount());
		assertEquals(Arrays.asList("sent from a bot", "hello from bob"), timeline());
	}

	@Test
	public void rulesMatchUsersRetweetsKeywordsAndClientsOfTheAccountOnly() {
		int id = account.getAccountId();
		// Tweets 2 and 3 are retweets, bob as retweeter of carol's tweet and dave as retweeter of
		// bob's, so a user rule must catch bob in either role.
		api.cacheTweets(Arrays.asList(
				tweet(1, "bob", "bob", "by bob", "web"),
				tweet(2, "carol", "bob", "carol retweeted by bob", "web"),
				tweet(3, "bob", "dave", "bob retweeted by dave", "web"),
				tweet(4, "dave", "dave", "Talking about CATS", "web"),
				tweet(5, "dave", "dave", "sent by a bot", "Spammy"),
				tweet(6, "erin", "erin", "nothing muted", "web")), id, TwitterApiPlus.TYPE_TIMELINE);

		// Written in capitals, the rule still removes tweets 1 to 3, so user matching ignores
		// case; the rest come back in descending id.
		api.muteTerm(id, TwitterApiPlus.userMuteTerm("BOB"), "Bob");
		assertEquals(Arrays.asList("nothing muted", "sent by a bot", "Talking about CATS"), timeline());
		// "cats" hides "Talking about CATS", so keywords ignore case too.
		api.muteTerm(id, "cats", null);
		api.muteTerm(id, TwitterApiPlus.clientMuteTerm("spammy"), null);
		assertEquals(Arrays.asList("nothing muted"), timeline());

		// A rule stored under another account id leaves this account's timeline and lists
		// unchanged.
		api.muteTerm(id + 1, TwitterApiPlus.userMuteTerm("erin"), null);
		assertEquals(Arrays.asList("nothing muted"), timeline());
		assertEquals(1, api.getMutedUsersList(id).size());
		assertEquals(Arrays.asList("cats"), api.getMutedKeywordList(id));
		// The client rule is listed in its stored form, with the "%" that clientMuteTerm adds.
		assertEquals(Arrays.asList("%spammy"), api.getMutedClientsList(id));

		// The user rule is removed by its stored "@bob" form; tweets 1 to 3 return next to tweet
		// 6, four in all.
		api.unmuteTerm(id, "@bob");
		assertEquals(4, timeline().size());
	}

	private Tweet tweet(long id, String author, String poster, String text, String client) {
		// Uses id for both id slots and id * 1000 as the time, so a larger id is newer; when
		// author and poster differ, id + 100 goes into the slot that is 0 for an author's own
		// tweet.
		Tweet tweet = new Tweet(id, id, new StringUrlSpan(text, null), id * 1000, true, client, false, author, author, "",
				null, account.getAccountId(), false, author.equals(poster) ? 0 : id + 100, poster, 0, 0, 0, false, false, 0, null, poster);
		return tweet;
	}

	private List<String> timeline() {
		List<String> texts = new ArrayList<String>();
		// Reads at most 50 cached tweets, far more than any test stores.
		for (Tweet tweet : api.getCachedTweets(account, TwitterApiPlus.TYPE_TIMELINE, 50)) {
			texts.add(tweet.getText());
		}
		return texts;
	}

	/** Taps the list's "add" row and answers the dialog with the term. */
	private static void addEntry(MutedFragment fragment, String term) {
		// The "add" row is always last; tapping it opens the dialog for a new term.
		click(fragment, fragment.getListAdapter().getCount() - 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(term);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static void click(MutedFragment fragment, int position) {
		ListView list = fragment.getListView();
		// ListView positions count header views, so the header count is added to the adapter
		// position.
		list.performItemClick(null, position + list.getHeaderViewsCount(), position);
		TestSupport.idle();
	}
}
