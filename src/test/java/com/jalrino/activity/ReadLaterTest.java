/*
 * Exercises the read-later features under Robolectric against a local server from TestSupport.
 * setUp signs in an account, registers a read-later login on the server and opens that account's
 * AccountSettings. Helpers find preferences by title, pick a service through the list's change
 * listener, press the connect preference and save a tweet from the main screen's long-press menu.
 * waitFor drives the main looper until background work has posted its result. The tests cover
 * Pocket's authorization page and callback, Instapaper's sign-in dialog, wrong and refused
 * credentials, and the rule that each account keeps its own stored sign-in.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import android.app.AlertDialog;
import com.jalrino.BridavikMain;
import standin.TwitterState;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Connecting an account's read-later service in its settings, and saving a tweet's link there. */
@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {

	private StandInServer server;
	private TwitterAccount alice;
	/**
	 * Opened in setUp for the signed-in account, and its preference screen is what find searches.
	 */
	private AccountSettings settings;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		server.instapaper().addAccount("alice@example.com", "secret");
		// The account is handed to AccountSettings as the intent's action, which is the account's
		// user id written as a decimal string.
		Intent intent = new Intent(String.valueOf(alice.getUserId()));
		settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 400 times, idling the main looper and sleeping 10 ms each round, so it gives up
	 * after roughly 4 seconds of sleeping. Results of background work are posted to the main
	 * looper, and Robolectric runs them only when the looper is idled.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// This extra idle runs anything posted during the last sleep before the final check, which
		// fails with "timed out".
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	private Preference find(int titleRes) {
		return find(settings.getPreferenceScreen(), settings.getString(titleRes));
	}

	/**
	 * Searches depth first in screen order and returns the first match, or null when nothing
	 * matches. Groups are only descended into and are never matched themselves, so a category that
	 * shares a title with a leaf is skipped.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			Preference inside = pref instanceof PreferenceGroup ? find((PreferenceGroup) pref, title) : null;
			if (inside != null) {
				return inside;
			}
			// The title passes through String.valueOf, so a preference without a title compares as
			// "null" rather than throwing.
			if (!(pref instanceof PreferenceGroup) && title.equals(String.valueOf(pref.getTitle()))) {
				return pref;
			}
		}
		return null;
	}

	/**
	 * Acts like a tap in the list's dialog: the value is stored only when the change listener
	 * accepts it, as ListPreference does. The listener is assumed to be set here, unlike in
	 * SettingsTest's choose.
	 */
	private void chooseService(String service) {
		ListPreference list = (ListPreference) find(R.string.account_settings_read_later);
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, service)) {
			list.setValue(service);
		}
	}

	/**
	 * Calls the click listener directly instead of performClick and ignores the boolean it
	 * returns.
	 */
	private void connect() {
		Preference connect = find(R.string.account_settings_read_later_connect);
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
	}

	/**
	 * The application-wide preferences, where the read-later credentials and tokens are looked
	 * for.
	 */
	private static SharedPreferences prefs() {
		return BridavikPreferences.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * "Read later" from the long-press menu of a followed user's tweet holding the link; waits for
	 * the message the user is shown, and gives the tweet's id.
	 */
	private long saveFromTweetMenu(String service, String link, int message) throws InterruptedException {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		server.twitter().follow(alice.getUserId(), bob.id);
		// The tweet's text ends with the link, and the Pocket test later compares the saved item's
		// url and tweet id with this link and this id.
		long id = server.twitter().postTweet(bob.id, "worth a read " + link, 0).id;
		BridavikMain host = Robolectric.buildActivity(BridavikMain.class).setup().get();
		// The home timeline must be loaded before the long press so that the tweet's row exists.
		TestSupport.idle();
		TestSupport.longPressHomeRow(host, id);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The menu entry is found by its label, which is the read-later string formatted with the
		// service name, so the entry for the chosen service is the one clicked.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(host.getString(R.string.dialog_add_to_read_later, service)));
		waitFor(() -> host.getString(message).equals(ShadowToast.getTextOfLatestToast()));
		return id;
	}

	/**
	 * Assumes PocketActivity puts its WebView as the only child of the content view.
	 */
	private static WebView webView(PocketActivity pocket) {
		return (WebView) ((android.view.ViewGroup) pocket.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The login typed here is the one registered on the server in setUp, so only the password
	 * decides whether sign-in succeeds.
	 */
	private void typeInstapaperSignIn(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		((EditText) dialog.findViewById(R.id.credentials_login)).setText("alice@example.com");
		((EditText) dialog.findViewById(R.id.credentials_password)).setText(password);
		dialog.findViewById(R.id.save).performClick();
	}

	@Test
	public void pocketConnectsThroughItsAuthorizationPageAndKeepsTheLink() throws Exception {
		chooseService("Pocket");
		connect();
		// The authorization screen starts only after connect's work finishes, so the test waits
		// for the started intent instead of reading it at once.
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(PocketActivity.class.getName(), started.getComponent().getClassName());

		PocketActivity pocket = Robolectric.buildActivity(PocketActivity.class, started).setup().get();
		WebView web = webView(pocket);
		// The page is fetched with redirects off so that the server's 302 and its Location can be
		// read. That Location is then handed to the WebViewClient as if the page had redirected,
		// and true means the client took it over.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		assertTrue(pocket.isFinishing());
		// The connect preference's summary switches to the "connected" text once the token has
		// been obtained.
		waitFor(() -> settings.getString(R.string.account_settings_read_later_connected)
				.equals(String.valueOf(find(R.string.account_settings_read_later_connect).getSummary())));

		long id = saveFromTweetMenu("Pocket", "https://example.com/article", R.string.dialog_add_to_read_later_success);
		// The server files Pocket items under "reader", and the tweet id is stored as a decimal
		// string.
		assertEquals(1, server.pocket().items("reader").size());
		assertEquals("https://example.com/article", server.pocket().items("reader").get(0).url);
		assertEquals(String.valueOf(id), server.pocket().items("reader").get(0).tweetId);
	}

	@Test
	public void instapaperConnectsWithItsSignInAndKeepsTheLink() throws Exception {
		chooseService("Instapaper");
		connect();
		typeInstapaperSignIn("secret");
		waitFor(() -> settings.getString(R.string.account_settings_read_later_connected)
				.equals(String.valueOf(find(R.string.account_settings_read_later_connect).getSummary())));

		saveFromTweetMenu("Instapaper", "https://example.com/story", R.string.dialog_add_to_read_later_success);
		assertEquals("https://example.com/story", server.instapaper().links("alice@example.com").get(0));
	}

	@Test
	public void aWrongInstapaperPasswordLeavesTheAccountUnconnected() throws Exception {
		chooseService("Instapaper");
		connect();
		typeInstapaperSignIn("wrong");
		// Any toast counts here, and the checks that follow are what show the failed sign-in
		// stored nothing.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(prefs().contains(InstapaperAPI.prefInstapaperPassword()));
		assertEquals(settings.getString(R.string.account_settings_read_later_not_connected),
				String.valueOf(find(R.string.account_settings_read_later_connect).getSummary()));
		assertFalse(new ReadLaterHelper(alice).hasCredentials(ReadLaterHelper.SERVICE_INSTAPAPER));
	}

	@Test
	public void eachAccountKeepsItsOwnReadLaterSignIn() {
		ReadLaterHelper forAlice = new ReadLaterHelper(alice);
		// These keys are read from InstapaperAPI after only the first account's helper exists. The
		// second account's helper, built afterwards, must not report them.
		prefs().edit().putString(InstapaperAPI.prefInstapaperLogin(), "alice@example.com")
				.putString(InstapaperAPI.prefInstapaperPassword(), "secret").commit();
		ReadLaterHelper forBob = new ReadLaterHelper(TestSupport.signIn(server, "bob", "Bob"));
		assertTrue(forAlice.hasCredentials(ReadLaterHelper.SERVICE_INSTAPAPER));
		assertFalse(forBob.hasCredentials(ReadLaterHelper.SERVICE_INSTAPAPER));
	}

	@Test
	public void aRefusedInstapaperSaveIsReported() throws Exception {
		// The helper is built and then dropped before the keys are read from InstapaperAPI, in the
		// same order the test above uses for the first account.
		new ReadLaterHelper(alice);
		prefs().edit().putString(InstapaperAPI.prefInstapaperLogin(), "alice@example.com")
				.putString(InstapaperAPI.prefInstapaperPassword(), "changed").commit();
		saveFromTweetMenu("Instapaper", "https://example.com/story", R.string.dialog_add_to_read_later_failed);
		assertTrue(server.instapaper().links("alice@example.com").isEmpty());
	}

	@Test
	public void aRefusedPocketSaveIsReported() throws Exception {
		chooseService("Pocket");
		new ReadLaterHelper(alice);
		// The server does not accept this token, so the save fails, the failure toast is shown and
		// no item is stored.
		prefs().edit().putString(PocketAPI.prefPocketOAUTHToken(), "revoked").commit();
		saveFromTweetMenu("Pocket", "https://example.com/article", R.string.dialog_add_to_read_later_failed);
		assertTrue(server.pocket().items("reader").isEmpty());
	}

	@Test
	public void aPocketCodeTheUserDidNotAllowGivesNoToken() throws Exception {
		chooseService("Pocket");
		connect();
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		PocketActivity pocket = Robolectric.buildActivity(PocketActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		WebView web = webView(pocket);
		// The bare callback URL is given instead of the server's redirect, so no authorized code
		// comes back. The result is a toast, no access token and the "not connected" summary.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PocketAPI.POCKET_CALLBACK);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(PocketAPI.hasAccessToken(prefs()));
		assertEquals(settings.getString(R.string.account_settings_read_later_not_connected),
				String.valueOf(find(R.string.account_settings_read_later_connect).getSummary()));
	}
}
