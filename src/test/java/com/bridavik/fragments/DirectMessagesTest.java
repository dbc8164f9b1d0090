/*
 * Checks the direct-message screens against a test server: the messages tab inside BridavikMain, a
 * single conversation in SingleDirectMessageActivity, and a new conversation started from the
 * followers picker. Messages are put straight into the server's TwitterState. The screens are
 * built with Robolectric and driven by clicks. Results are read back from the adapters, the
 * server's message lists and the app's preferences. setUp makes bob and carol mutual followers of
 * alice, which the sending tests depend on.
 */
package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.MessageThreadsAdapter;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.activity.FollowersActivity;
import com.jalrino.activity.SendTweet;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** The messages tab, a conversation (read, reply, delete, photo) and a new message. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessagesTest {

	private StandInServer server;
	private TwitterAccount alice;
	private TwitterState.User bob;
	private TwitterState.User carol;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		carol = server.twitter().addUser("carol", "Carol");
		// Follows are set up in both directions. The refused-reply test below shows that a message
		// to someone who does not follow the account is not sent.
		for (TwitterState.User user : new TwitterState.User[] {bob, carol}) {
			server.twitter().follow(user.id, alice.getUserId());
			server.twitter().follow(alice.getUserId(), user.id);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private long me() {
		return alice.getUserId();
	}

	@Test
	public void messagesTabListsOneRowPerPersonNewestFirst() {
		server.twitter().sendMessage(bob.id, me(), "hi from bob", 0);
		server.twitter().sendMessage(me(), bob.id, "hi bob", 0);
		server.twitter().sendMessage(carol.id, me(), "hi from carol", 0);

		org.robolectric.android.controller.ActivityController<BridavikMain> controller = Robolectric.buildActivity(BridavikMain.class).setup();
		TestSupport.idle();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		// Switching to page 2 without smooth scrolling, then idling, lets the pager create that
		// page's fragment before the fragment manager is searched for a DirectMessageFragment.
		pager.setCurrentItem(2, false);
		TestSupport.idle();
		DirectMessageFragment tab = null;
		for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof DirectMessageFragment) {
				tab = (DirectMessageFragment) f;
			}
		}

		// Three messages with two people give two rows. Carol's row comes first because it is
		// newest, and bob's row shows the latest of his two messages, alice's own "hi bob".
		ListAdapter rows = tab.getListAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("carol", ((DirectMessage) rows.getItem(0)).getOtherPartyScreenName());
		assertEquals("hi bob", ((DirectMessage) rows.getItem(1)).getSpansText());
		assertTrue(rows instanceof MessageThreadsAdapter);

		// A message that arrives after the first load is counted as unread, and seeing the tab clears it.
		server.twitter().sendMessage(bob.id, me(), "are you there?", 0);
		// After updateContent runs again, bob's new message counts as one unread and moves his row
		// to the top.
		tab.updateContent();
		TestSupport.idle();
		assertEquals(1, tab.getUnreadItemsCount());
		assertEquals("are you there?", ((DirectMessage) tab.getListAdapter().getItem(0)).getSpansText());
		// Pausing and resuming the activity is expected to reset the stored direct-message count
		// to 0.
		controller.pause().resume();
		assertEquals(0, BridavikPreferences.getDirectCount(RuntimeEnvironment.getApplication()));
	}

	private SingleDirectMessageActivity openConversation(String screenName, long userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleDirectMessageActivity.class)
				.putExtra(SingleDirectMessageActivity.EXTRA_ACTION_SCREENNAME, screenName)
				.putExtra(SingleDirectMessageActivity.EXTRA_USER_ID, userId);
		SingleDirectMessageActivity activity = Robolectric.buildActivity(SingleDirectMessageActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	private static SingleDirectMessageFragment conversation(SingleDirectMessageActivity activity) {
		return (SingleDirectMessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void send(SingleDirectMessageActivity activity, String text) {
		((android.widget.EditText) activity.findViewById(R.id.updateText)).setText(text);
		// Sets the text box, clicks the send button and idles so the send and the list refresh
		// finish before the caller checks.
		activity.findViewById(R.id.update).performClick();
		TestSupport.idle();
	}

	@Test
	public void conversationShowsBothSidesSendsAndDeletes() throws Exception {
		server.twitter().sendMessage(bob.id, me(), "first", 0);
		server.twitter().sendMessage(me(), bob.id, "second", 0);
		server.twitter().sendMessage(carol.id, me(), "not here", 0);

		SingleDirectMessageActivity activity = openConversation("bob", bob.id);
		SingleDirectMessageFragment fragment = conversation(activity);
		ListAdapter list = fragment.getListAdapter();
		// Carol's message is left out, leaving bob's two in oldest-first order. Incoming and
		// outgoing rows use different view types.
		assertEquals(2, list.getCount());
		assertEquals("first", ((DirectMessage) list.getItem(0)).getSpansText());
		assertTrue(((DirectMessage) list.getItem(1)).outbox);
		assertNotEquals(list.getItemViewType(0), list.getItemViewType(1));

		send(activity, "a reply");
		// The server lists alice's messages newest first, so get(0) is the one just sent, while
		// the conversation appends it as its third row.
		List<TwitterState.DirectMessage> held = server.twitter().messagesOf(me());
		assertEquals("a reply", held.get(0).text);
		assertEquals(bob.id, held.get(0).recipientId);
		assertEquals(3, fragment.getListAdapter().getCount());
		assertEquals("a reply", ((DirectMessage) fragment.getListAdapter().getItem(2)).getSpansText());

		// Long press on bob's message, then "Delete" in its menu.
		((com.bridavik.ui.adapter.TweetAdapter) fragment.getListAdapter()).getTweetSubItemsDetector().getOnItemClickListener()
				.longItemClick(fragment.getListView(), null, 0, 0);
		// Item 1 of the long-press menu deletes. Of the four messages involving alice ("first",
		// "second", carol's and "a reply"), 4 − 1 = 3 remain on the server, and none of them reads
		// "first".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.idle();
		assertEquals(3, server.twitter().messagesOf(me()).size());
		for (TwitterState.DirectMessage message : server.twitter().messagesOf(me())) {
			assertNotEquals("first", message.text);
		}

		// A photo attached to a reply is uploaded to Twitter and sent with the message.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// An 8×8 bitmap is written to a real PNG file in the cache directory, so the attachment
		// has both a path and a file URI.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		fragment.addMediaForUpload(new SendTweet.MediaModel(Uri.fromFile(photo), photo.getPath(), bitmap, null, false, false));
		send(activity, "look");
		// The newest message must carry a non-zero media id that the server resolves to stored
		// media.
		TwitterState.DirectMessage withPhoto = server.twitter().messagesOf(me()).get(0);
		assertEquals("look", withPhoto.text);
		assertNotEquals(0, withPhoto.mediaId);
		assertNotNull(server.twitter().media(withPhoto.mediaId));
	}

	@Test
	public void newMessagePicksARecipientAmongTheFollowers() {
		// The followers sync (SyncFriendsTask) has stored the account's followers, where a new
		// conversation looks up its recipient.
		com.bridavik.dao.sqlite.TwitterApiPlus.getInstance().insertOrUpdateFollower(
				com.bridavik.dao.sqlite.TwitterApiPlus.getInstance().getTwitterApi().show("carol"), alice.getAccountId(), true);
		// The quick-search extra opens the followers list as a picker. Filtering by "car" leaves
		// only carol's stored row.
		Intent picker = new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class).putExtra("EXTRA_QUICK_SEARCH", true);
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, picker).setup().get();
		TestSupport.idle();
		com.bridavik.fragments.twitterprofile.FollowersFragment list = (com.bridavik.fragments.twitterprofile.FollowersFragment)
				followers.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		list.setFilter("car");
		TestSupport.idle();
		assertEquals(1, list.getListAdapter().getCount());
		// The position skips the list's header views, so the click lands on the first follower
		// row.
		list.getListView().performItemClick(null, list.getListView().getHeaderViewsCount(), 0);

		// Picking a follower starts a conversation with her, and the test builds that activity
		// from the captured intent.
		Intent opened = shadowOf(followers).getNextStartedActivity();
		assertEquals(SingleDirectMessageActivity.class.getName(), opened.getComponent().getClassName());
		SingleDirectMessageActivity activity = Robolectric.buildActivity(SingleDirectMessageActivity.class, opened).setup().get();
		TestSupport.idle();
		send(activity, "hello carol");
		TwitterState.DirectMessage sent = server.twitter().messagesOf(me()).get(0);
		assertEquals(carol.id, sent.recipientId);
		assertEquals("hello carol", sent.text);
	}

	@Test
	public void aReplyToSomeoneWhoDoesNotFollowIsRefused() {
		TwitterState.User dan = server.twitter().addUser("dan", "Dan");
		SingleDirectMessageActivity activity = openConversation("dan", dan.id);
		// Dan does not follow alice, so the send is refused. Nothing reaches the server, and the
		// typed text stays in the box.
		send(activity, "hi dan");
		assertTrue(server.twitter().messagesOf(me()).isEmpty());
		assertEquals("hi dan", ((android.widget.EditText) activity.findViewById(R.id.updateText)).getText().toString());
	}
}
