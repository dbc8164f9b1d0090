/*
 * Drives the home tab's long-press menu of a tweet against a test server. Each test posts tweets
 * into the server's TwitterState. It then calls pick, which builds BridavikMain on first use,
 * long-presses the tweet's row and clicks the menu item with the given label. Afterwards the test
 * checks the server state, the local tweet store (TwitterApiPlus), the clipboard or the intent
 * that was started. setUp signs alice in and makes her follow bob. All picks within one test share
 * the same host activity.
 */
package com.bridavik.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikMain;
import com.jalrino.activity.SendTweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.TwitterState;

/**
 * The long-press menu of a tweet on the home tab (TweetDialog) and what its items do.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetDialogTest {

	private StandInServer server;
	private TwitterState twitter;
	private TwitterAccount me;
	private TwitterState.User bob;
	/**
	 * Built by the first pick of a test and reused by later picks, so any account setup must be
	 * done before that first pick.
	 */
	private BridavikMain host;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		twitter = server.twitter();
		me = TestSupport.signIn(server, "alice", "Alice");
		bob = twitter.addUser("bob", "Bob");
		twitter.follow(me.getUserId(), bob.id);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void deleteRemovesTheOwnTweetFromTheServerAndTheTimeline() {
		// sent by another signed-in account and shown on this one's home tab, it is deleted as its sender
		TwitterAccount other = TestSupport.signIn(server, "carol", "Carol");
		TwitterState.Tweet mine = twitter.postTweet(other.getUserId(), "Typo in here", 0);
		twitter.follow(me.getUserId(), other.getUserId());
		// Selects and saves alice's account before the first pick builds the home screen, so the
		// screen is built for her while the tweet belongs to the other signed-in account.
		AccountManager.getInstance().setAccountById(me.getAccountId());
		AccountManager.getInstance().saveAccounts();

		pick(mine.id, "Delete");

		// The deleted tweet must be gone both from the server and from the local store.
		assertNull(twitter.tweet(mine.id));
		assertNull(TwitterApiPlus.getInstance().getTweet(mine.id));
	}

	@Test
	public void reportingTheAuthorIsKeptByTheServerAndDropsTheTweet() {
		TwitterState.Tweet spam = twitter.postTweet(bob.id, "Buy now!!!", 0);

		pick(spam.id, "Report as spam");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The report completes off the main thread, so the test polls until the server holds a
		// report and the local copy of the tweet is gone.
		waitFor(() -> !twitter.spamReports().isEmpty() && TwitterApiPlus.getInstance().getTweet(spam.id) == null);

		assertEquals(bob.id, twitter.spamReports().get(0).to);
		assertEquals(me.getUserId(), twitter.spamReports().get(0).from);
	}

	@Test
	public void copyAndShareHandOnTheText() {
		TwitterState.Tweet tweet = twitter.postTweet(bob.id, "Good morning", 0);

		pick(tweet.id, "Copy text");
		ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the author's mention followed directly by the tweet text, with no
		// space between them.
		assertEquals("@bobGood morning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		pick(tweet.id, "Share");
		Intent chooser = shadowOf(host).getNextStartedActivity();
		// Share starts a chooser, and the ACTION_SEND intent it offers travels inside it as
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Good morning"));
	}

	@Test
	public void replyOpensTheComposerWithTheReplySet() {
		TwitterState.Tweet tweet = twitter.postTweet(bob.id, "Lunch?", 0);

		pick(tweet.id, "Reply");

		Intent compose = shadowOf(host).getNextStartedActivity();
		assertEquals(SendTweet.class.getName(), compose.getComponent().getClassName());
		// The composer receives the replied-to tweet id as an extra and a text prefilled with the
		// author's mention.
		assertEquals(tweet.id, compose.getLongExtra("EXTRA_REPLY_STATUS_ID", 0));
		assertEquals("@bob", compose.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	/** A long press on the tweet's row of the home tab (started once), then the menu item with that label. */
	private void pick(long id, String label) {
		if (host == null) {
			host = Robolectric.buildActivity(BridavikMain.class).setup().get();
			TestSupport.idle();
		}
		TestSupport.longPressHomeRow(host, id);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Looking up the label's position instead of using a fixed index keeps the test
		// independent of the menu's order and length. The assertion message lists the items when
		// the label is missing.
		int index = Arrays.asList(shadowOf(menu).getItems()).indexOf(label);
		assertTrue(label + " in " + Arrays.toString(shadowOf(menu).getItems()), index >= 0);
		shadowOf(menu).clickOnItem(index);
		TestSupport.idle();
	}


	private static void waitFor(BooleanSupplier condition) {
		// Gives up after 10000 ms. With a 10 ms sleep between checks that allows about 1000 polls,
		// and TestSupport.idle runs after each sleep.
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
