/*
 * Exercises the profile screen, the followers list and editing the signed-in account's profile
 * against a fresh server. Each profile is opened from an intent, as a link to the user's page, a
 * screen-name extra, or the user record fetched from the server. Actions go through the screens
 * and are checked on the server's state, which the test also changes directly between steps. Every
 * network result is awaited with TestSupport.idle before it is asserted.
 */
package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.fragments.twitterprofile.FollowersFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.activity.BridavikEditProfileActivity;
import com.jalrino.activity.BridavikProfile;
import com.jalrino.activity.FollowersActivity;
import com.jalrino.activity.TweetsActivity;
import com.jalrino.fragments.profile.EditProfileFragment;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;

import standin.StandInServer;
import standin.TwitterState;

/** A profile with its menu actions, a user's followers, and editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	private StandInServer server;
	private TwitterAccount alice;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		// Set on the server's record so the profile has a bio and location to show.
		bob.description = "Bob's bio";
		bob.location = "Oslo";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the shown text of a TextView by id; a missing view throws NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheUserAndItsMenuChangesTheFriendship() {
		server.twitter().postTweet(bob.id, "one", 0);
		server.twitter().postTweet(bob.id, "two", 0);
		// Bob follows alice but not the other way round, so the follow button starts visible.
		server.twitter().follow(bob.id, alice.getUserId());
		// The screen name is taken from the path of the page link.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridavikProfile.class).setData(Uri.parse("http://twitter.com/bob"));
		BridavikProfile activity = Robolectric.buildActivity(BridavikProfile.class, intent).setup().get();
		TestSupport.idle();

		assertEquals("Bob", text(activity, R.id.user_fullname));
		assertEquals("@bob", text(activity, R.id.user_screen_name));
		assertEquals("Bob's bio", text(activity, R.id.bio));
		assertEquals("Oslo", text(activity, R.id.user_location));
		ListView counts = (ListView) activity.findViewById(R.id.info_list);
		// The info list has five rows; row 0 opens the user's tweets, as checked at the end.
		assertEquals(5, counts.getAdapter().getCount());
		assertNotNull(((ImageView) activity.findViewById(R.id.user_avatar)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_banner_layout).getVisibility());

		View follow = activity.findViewById(R.id.btnFollow);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		TestSupport.idle();
		assertTrue(server.twitter().follows(alice.getUserId(), bob.id));
		// Following hides the button, and the server records the follow.
		assertEquals(View.INVISIBLE, follow.getVisibility());

		// The same menu item blocks and then unblocks, so each click flips the state kept on the
		// server.
		shadowOf(activity).clickMenuItem(R.string.menu_block_user);
		TestSupport.idle();
		assertTrue(server.twitter().blocks(alice.getUserId(), bob.id));
		shadowOf(activity).clickMenuItem(R.string.menu_block_user);
		TestSupport.idle();
		assertFalse(server.twitter().blocks(alice.getUserId(), bob.id));

		// Made on the server directly, so the unfollow menu item has a follow to undo, and the
		// button shows again.
		server.twitter().follow(alice.getUserId(), bob.id);
		shadowOf(activity).clickMenuItem(R.string.general_unfollow);
		TestSupport.idle();
		assertFalse(server.twitter().follows(alice.getUserId(), bob.id));
		assertEquals(View.VISIBLE, follow.getVisibility());

		counts.performItemClick(null, 0, 0);
		Intent tweets = shadowOf(activity).getNextStartedActivity();
		assertEquals(TweetsActivity.class.getName(), tweets.getComponent().getClassName());
		assertEquals("bob", tweets.getStringExtra("EXTRA_USER_SCREEN_NAME"));
	}

	@Test
	public void profileLinkWithoutAPathOpensTheScreen() {
		// A link with no path still opens the screen with a ProfileFragment, with no screen name
		// to load.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridavikProfile.class).setData(Uri.parse("http://twitter.com"));
		BridavikProfile activity = Robolectric.buildActivity(BridavikProfile.class, intent).setup().get();
		TestSupport.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
	}

	@Test
	public void followersLoadPageByPageAndOpenAProfile() {
		// 230 followers are more than the first page of 200, leaving 30 for the next load.
		for (int i = 0; i < 230; i++) {
			server.twitter().follow(server.twitter().addUser("fan" + i, "Fan " + i).id, bob.id);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class).putExtra("EXTRA_USER_SCREEN_NAME", "bob");
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class, intent).setup().get();
		TestSupport.idle();
		FollowersFragment followers = (FollowersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(200, followers.getListAdapter().getCount());

		// The first refresh appends the remaining 30; a second one finds no more and keeps the
		// count at 230.
		followers.onRefresh(true);
		TestSupport.idle();
		assertEquals(230, followers.getListAdapter().getCount());
		followers.onRefresh(true);
		TestSupport.idle();
		assertEquals(230, followers.getListAdapter().getCount());

		ListView list = followers.getListView();
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(BridavikProfile.class.getName(), profile.getComponent().getClassName());
		// Tapping the first follower opens a profile through the link to that follower's page.
		assertTrue(profile.getData().toString().startsWith("http://twitter.com/fan"));
	}

	/**
	 * Fetches alice's user from the server with show and passes it as the extra the edit screen
	 * starts from.
	 */
	private BridavikEditProfileActivity editProfile() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridavikEditProfileActivity.class)
				.putExtra(EditProfileFragment.EXTRA_USER, com.bridavik.dao.sqlite.TwitterApiPlus.getInstance().getTwitterApi().show("alice"));
		BridavikEditProfileActivity activity = Robolectric.buildActivity(BridavikEditProfileActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/**
	 * Each editable item is a row holding its own item_value field, so the row is found by id
	 * before the field.
	 */
	private static void type(Activity activity, int item, String text) {
		((EditText) activity.findViewById(item).findViewById(R.id.item_value)).setText(text);
	}

	@Test
	public void editedProfileIsSavedOnTheServer() {
		BridavikEditProfileActivity activity = editProfile();
		assertEquals("Alice", ((EditText) activity.findViewById(R.id.edit_profile_name).findViewById(R.id.item_value)).getText().toString());
		type(activity, R.id.edit_profile_name, "Alice A.");
		type(activity, R.id.edit_profile_bio, "Writes code");
		type(activity, R.id.edit_profile_location, "Bergen");
		type(activity, R.id.edit_profile_link, "https://alice.example");
		// The picture the edit screen is handed back: an 8 by 8 PNG registered as the stream for
		// that content address, then given through onActivityResult as if the picker had returned
		// it.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				.onActivityResult(EditProfileFragment.REQUEST_PICTURE, Activity.RESULT_OK, new Intent().setData(picture));

		// Saving sends every changed field and the picture to the server, then finishes the
		// screen.
		shadowOf(activity).clickMenuItem(EditProfileFragment.MENU_SAVE);
		TestSupport.idle();
		TwitterState.User saved = server.twitter().user(alice.getUserId());
		assertEquals("Alice A.", saved.name);
		assertEquals("Writes code", saved.description);
		assertEquals("Bergen", saved.location);
		assertEquals("https://alice.example", saved.url);
		assertNotNull(saved.profileImage);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		BridavikEditProfileActivity activity = editProfile();
		// With nothing changed, back finishes at once without asking.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = editProfile();
		type(activity, R.id.edit_profile_bio, "changed");
		activity.onBackPressed();
		// A changed bio keeps the screen open and shows the confirm dialog instead.
		assertFalse(activity.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The negative button leaves without saving: the screen finishes and the server's
		// description stays empty.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.isFinishing());
		assertEquals("", server.twitter().user(alice.getUserId()).description);
	}
}
