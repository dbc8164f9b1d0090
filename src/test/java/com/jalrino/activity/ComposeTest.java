package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.model.twitter.User;
import com.jalrino.testsupport.TestSupport;
import com.jalrino.ui.widgets.BufferHintView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BufferHost;
import standin.StandInServer;
import standin.TwitPicHost;
import standin.TwitterState;

/** The composer: write, reply, quote, complete names, long texts, links, places, messages, outbox, Buffer, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	private StandInServer server;
	private TwitterAccount alice;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		server.twitter().follow(alice.getUserId(), bob.id);
		server.twitter().follow(bob.id, alice.getUserId());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static SendTweet open(Intent intent) {
		// setup() drives the activity to resumed, and idle() runs whatever the composer posted
		// while starting.
		SendTweet composer = Robolectric.buildActivity(SendTweet.class, intent).setup().get();
		TestSupport.idle();
		return composer;
	}

	static Intent composeIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), SendTweet.class);
	}

	static void type(SendTweet composer, String text) {
		// The cursor is put at the end, as after real typing, so later appends and completions
		// work from the end of the text.
		composer.tweetText.setText(text);
		composer.tweetText.setSelection(text.length());
	}

	/** Runs the main looper until the condition holds (the send runs on its own thread). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This tries at most 1500 rounds with a 10 ms sleep each, roughly 15 seconds plus looper
		// time. Each round runs callbacks that the background thread posted to the main looper.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last looper run comes before the assertion, so posted work runs even if the
		// condition became true during the final sleep. A condition that is still false fails with
		// "timed out".
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	private List<TwitterState.Tweet> tweetsByAlice() {
		return server.twitter().tweetsBy(alice.getUserId());
	}

	/**
	 * This fails the test at once instead of handing a null dialog to the caller.
	 */
	private static AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a null message into "null" rather than throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void newTweetFromTheMainMenuIsPostedAndShownInTheHomeTimeline() throws Exception {
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		// The menu item is identified by the string resource id R.string.menu_new_tweet.
		main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_new_tweet));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SendTweet.class.getName(), started.getComponent().getClassName());

		final SendTweet composer = open(started);
		type(composer, "Hello from the composer");
		composer.findViewById(R.id.tweet).performClick();
		waitFor(composer::isFinishing);

		assertEquals(1, tweetsByAlice().size());
		assertEquals("Hello from the composer", tweetsByAlice().get(0).text);
		BridavikApplication app = (BridavikApplication) RuntimeEnvironment.getApplication();
		app.getCachedApi().fetchHomeTimeline(alice, false);
		// The home timeline is fetched again and read from the cache. The newest tweet comes
		// first, so the one just posted is at index 0.
		List<Tweet> home = app.getCachedApi().getCachedTweets(alice, com.bridavik.dao.sqlite.TwitterApiPlus.TYPE_TIMELINE, 20);
		assertEquals("Hello from the composer", home.get(0).getText());
	}

	@Test
	public void replyCarriesTheMentionAndTheReplyId() throws Exception {
		TwitterState.Tweet original = server.twitter().postTweet(bob.id, "lunch anyone?", 0);
		Tweet tweet = ((BridavikApplication) RuntimeEnvironment.getApplication()).getCachedApi().getTwitterApi().getTweet(original.id);
		// A plain Activity serves as host, so the intent that showTweetBox starts can be captured
		// from its shadow.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.showTweetBox(host, tweet);

		SendTweet composer = open(shadowOf(host).getNextStartedActivity());
		assertEquals("@bob ", composer.tweetText.getText().toString());
		assertTrue(composer.hasReplyId);
		// After the append the text is "@bob yes!!", which is 10 characters. Deleting from 9 to 10
		// removes only the final "!".
		composer.tweetText.append("yes!!");
		composer.tweetText.getText().delete(9, 10); // a typo taken back keeps the reply
		composer.send();
		waitFor(composer::isFinishing);

		TwitterState.Tweet reply = tweetsByAlice().get(0);
		assertEquals("@bob yes!", reply.text);
		assertEquals(original.id, reply.inReplyToStatusId);
	}

	@Test
	public void quotingPutsTheTweetsLinkInTheText() {
		TwitterState.Tweet original = server.twitter().postTweet(bob.id, "worth reading", 0);
		Tweet tweet = ((BridavikApplication) RuntimeEnvironment.getApplication()).getCachedApi().getTwitterApi().getTweet(original.id);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.showTweetBoxQuoted(host, tweet);

		SendTweet composer = open(shadowOf(host).getNextStartedActivity());
		assertTrue(composer.tweetText.getText().toString().contains("https://twitter.com/bob/statuses/" + original.id));
	}

	@Test
	public void typingAtOffersFollowersAndHashSignOffersStoredHashtags() throws Exception {
		BridavikApplication app = (BridavikApplication) RuntimeEnvironment.getApplication();
		// Two followers are cached, bob and anna. Only bob's screen name starts with "b", so
		// exactly one suggestion is expected.
		app.getCachedApi().insertOrUpdateFollower(new User(bob.id, "Bob", "bob", "", "", "", "", false, false), alice.getAccountId(), true);
		app.getCachedApi().insertOrUpdateFollower(new User(99, "Anna", "anna", "", "", "", "", false, false), alice.getAccountId(), true);
		app.getCachedApi().insertHashTag("#android");
		final SendTweet composer = open(composeIntent());

		composer.tweetText.append("@");
		composer.tweetText.append("b");
		// Completion filters asynchronously, so the test waits until the adapter exists and holds
		// one match.
		waitFor(() -> composer.tweetText.getAdapter() != null && composer.tweetText.getAdapter().getCount() == 1);
		ListAdapter mentions = composer.tweetText.getAdapter();
		assertEquals("bob", ((User) mentions.getItem(0)).screenName);
		// Clicking position 0 replaces the partial "@b" with the full name and a trailing space.
		composer.tweetText.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("@bob ", composer.tweetText.getText().toString());

		composer.tweetText.append("#");
		composer.tweetText.append("a");
		// "#a" matches only the stored "#android". The text before it stays, giving "@bob #android
		// ".
		waitFor(() -> composer.tweetText.getAdapter().getCount() == 1);
		composer.tweetText.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("@bob #android ", composer.tweetText.getText().toString());
	}

	@Test
	public void overTheLimitTheCounterIsNegativeAndTheLongTweetServiceIsOffered() throws Exception {
		final SendTweet composer = open(composeIntent());
		TextView counter = (TextView) composer.actionBarView.findViewById(R.id.counter_label);
		type(composer, "see https://example.com/a/rather/long/path/to/some/page.html now");
		// The link counts as 22 characters whatever its real length. That gives 4 + 22 + 4 = 30,
		// and 140 - 30 = 110.
		assertEquals(String.valueOf(140 - ("see ".length() + 22 + " now".length())), counter.getText().toString());

		StringBuilder text = new StringBuilder();
		// Chunks of 10 characters are appended until the length reaches 150, which takes 15
		// chunks. Trimming the last space leaves 149, so the counter shows 140 - 149 = -9.
		while (text.length() < 150) {
			text.append("long text ");
		}
		type(composer, text.toString().trim());
		assertEquals("-9", counter.getText().toString());
		composer.send();
		AlertDialog dialog = latestDialog();
		// Accepting the dialog posts the full text to the long-text service and tweets a shorter
		// text that ends with that post's URL.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(composer::isFinishing);

		assertEquals(text.toString().trim(), server.longTweets().posts().get(0).content);
		String tweeted = tweetsByAlice().get(0).text;
		assertTrue(tweeted.length() <= 140);
		assertTrue(tweeted.endsWith(server.longTweets().posts().get(0).url()));
	}

	@Test
	public void shortenLinksFromTheMenuReplacesTheLinks() throws Exception {
		final SendTweet composer = open(composeIntent());
		type(composer, "read https://example.com/articles/2024/a-long-article-name please");
		composer.onOptionsItemSelected(new RoboMenuItem(SendTweet.MENU_SHRINK_URL));
		waitFor(() -> composer.tweetText.getText().toString().contains("bit.ly"));

		String text = composer.tweetText.getText().toString();
		// The second word is the link that replaced the original.
		String shortUrl = text.split(" ")[1];
		assertEquals("https://example.com/articles/2024/a-long-article-name", server.shortener().longUrlOf(shortUrl));
		assertTrue(text.startsWith("read https://bit.ly/") && text.endsWith(" please"));
	}

	@Test
	public void geotaggedTweetCarriesThePlaceAndTheCoordinates() throws Exception {
		// These numbers bracket the fix set below, latitude 45.76 and longitude 4.83.
		server.twitter().addPlace("a1b2c3", "Lyon, France", "Lyon", "France", 45.70, 4.77, 45.81, 4.90);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.76);
		fix.setLongitude(4.83);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		final SendTweet composer = open(composeIntent());

		composer.attachLocationButton.performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The place lookup fills the label asynchronously, so the test waits for the place name.
		waitFor(() -> "Lyon, France".equals(composer.locationLabel.getText().toString()));
		type(composer, "in Lyon");
		composer.send();
		waitFor(composer::isFinishing);

		TwitterState.Tweet tweet = tweetsByAlice().get(0);
		assertEquals("a1b2c3", tweet.placeId);
		// The tweet carries the fix's coordinates, not a point taken from the place.
		assertEquals(45.76, tweet.latitude, 1e-6);
		assertEquals(4.83, tweet.longitude, 1e-6);
	}

	@Test
	public void dPrefixSendsADirectMessage() throws Exception {
		final SendTweet composer = open(composeIntent());
		// A leading "d" and a screen name turn the text into a direct message to bob, carrying
		// only the words after the name.
		type(composer, "d bob see you at noon");
		composer.send();
		waitFor(composer::isFinishing);

		assertEquals(0, tweetsByAlice().size());
		TwitterState.DirectMessage sent = server.twitter().messages().get(0);
		assertEquals(bob.id, sent.recipientId);
		assertEquals("see you at noon", sent.text);
	}

	@Test
	public void withoutNetworkTheTweetWaitsInTheOutboxAndIsSentWhenTheConnectionIsBack() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline when the composer sends.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		final SendTweet composer = open(composeIntent());
		type(composer, "written on a plane");
		composer.send();
		waitFor(composer::isFinishing);
		assertEquals(0, tweetsByAlice().size());

		OutboxListing outbox = Robolectric.buildActivity(OutboxListing.class).setup().get();
		assertEquals(1, outbox.getListAdapter().getCount());
		assertEquals("written on a plane", ((TextView) outbox.getListAdapter().getView(0, null, outbox.getListView())
				.findViewById(android.R.id.text1)).getText().toString());

		// This restores the earlier network or, if there was none, a connected Wi-Fi one, and then
		// broadcasts the connectivity change that leads to the outbox being sent.
		shadowOf(connectivity).setActiveNetworkInfo(online != null ? online
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> tweetsByAlice().size() == 1);

		assertEquals("written on a plane", tweetsByAlice().get(0).text);
		// Once the queued tweet is posted, its outbox entry is gone.
		assertTrue(((BridavikApplication) RuntimeEnvironment.getApplication()).getDatabase().getOutboxItems().isEmpty());
	}

	@Test
	public void tweetWithAPhotoQueuedInBufferAfterConnectingBuffer() throws Exception {
		// The fake MediaStore from ComposePhotoTest is needed for the gallery photo attached later
		// in this test.
		ComposePhotoTest.MediaProvider.files.clear();
		Robolectric.setupContentProvider(ComposePhotoTest.MediaProvider.class, MediaStore.AUTHORITY);
		server.buffer().addTwitterProfile(alice.getUserId(), "alice");
		final SendTweet composer = open(composeIntent());

		// The first click on the Buffer button shows a dialog. Confirming it starts
		// BufferAccessActivity for a result.
		composer.findViewById(R.id.buffer).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(composer).getNextStartedActivityForResult();
		assertEquals(BufferAccessActivity.class.getName(), signIn.intent.getComponent().getClassName());
		BufferAccessActivity access = Robolectric.buildActivity(BufferAccessActivity.class, signIn.intent).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) access.findViewById(android.R.id.content)).getChildAt(0);
		// This stands in for the browser reaching the redirect URL with an authorisation code,
		// which lets the access activity finish with a result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BufferAccessActivity.REDIRECT_URL + "?code=abc");
		waitFor(access::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
		shadowOf(composer).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(access).getResultIntent());
		// The test waits until mentionedUserIds has filled after the sign-in result arrives.
		waitFor(() -> !composer.mentionedUserIds.isEmpty());

		// Now that Buffer is connected, a second click switches useBuffer on.
		composer.findViewById(R.id.buffer).performClick();
		assertTrue(composer.useBuffer);
		composer.findViewById(R.id.attach_photo).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ComposePhotoTest.galleryPhoto()));
		waitFor(() -> composer.attachments.size() == 1);
		type(composer, "later, please");
		composer.send();
		String shortenTitle = composer.getString(R.string.dialog_title_shorten_links);
		// Sending first asks about shortening links. Declining lets the send go ahead.
		waitFor(() -> shortenTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(composer::isFinishing);

		List<TwitPicHost.Picture> pictures = server.twitpic().pictures();
		assertEquals(1, pictures.size());
		assertEquals(alice.getUserId(), pictures.get(0).userId);
		Bitmap picture = BitmapFactory.decodeByteArray(pictures.get(0).data, 0, pictures.get(0).data.length);
		// 64 is the width of galleryPhoto's 64 by 48 JPEG, so the original image was what got
		// uploaded.
		assertEquals(64, picture.getWidth());
		List<BufferHost.Update> queued = server.buffer().updates();
		assertEquals(1, queued.size());
		// The Buffer update is the typed text followed by the TwitPic URL. Nothing went to
		// Twitter, neither a tweet nor media.
		assertEquals("later, please " + pictures.get(0).url, queued.get(0).text);
		assertEquals(0, tweetsByAlice().size());
		assertTrue(server.twitter().media().isEmpty());
	}

	@Test
	public void textSharedFromAnotherAppFillsTheComposer() {
		SendTweet composer = open(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), SendTweet.class)
				.setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Nice page").putExtra(Intent.EXTRA_TEXT, "https://example.com/page"));
		// The subject comes first, then the text, separated by a space and followed by one.
		assertEquals("Nice page https://example.com/page ", composer.tweetText.getText().toString());
	}

	// --- rules and error paths ---

	@Test
	public void bufferHintShowsAndHides() {
		BufferHintView hint = new BufferHintView(open(composeIntent()));
		hint.show();
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.isHintShowing());
		hint.hide();
		// hide() leaves the view INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, hint.getVisibility());
		assertFalse(hint.isHintShowing());
	}

	@Test
	public void emptyTweetIsNotSent() throws Exception {
		SendTweet composer = open(composeIntent());
		type(composer, "   ");
		composer.send();
		// There is no condition to wait on here, so a short sleep and an idle give any send a
		// chance to happen before the checks.
		Thread.sleep(100);
		TestSupport.idle();
		assertFalse(composer.isFinishing());
		assertEquals(0, tweetsByAlice().size());
	}

	@Test
	public void duplicateStatusIsReportedAndTheTextStays() throws Exception {
		// Alice already posted this text, so sending it again is a duplicate status.
		server.twitter().postTweet(alice.getUserId(), "same again", 0);
		final SendTweet composer = open(composeIntent());
		type(composer, "same again");
		composer.send();
		waitFor(() -> !composer.sending);

		assertFalse(composer.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_duplicate_status), message(latestDialog()));
		assertEquals("same again", composer.tweetText.getText().toString());
		// Only the earlier tweet exists.
		assertEquals(1, tweetsByAlice().size());
	}
}
