/*
 * Walks the accounts screen through adding, switching and removing accounts with one
 * ActivityController. The screen lists each signed-in account and ends with an extra row that
 * starts RequestTokenActivity for a result. The test completes that OAuth flow against the
 * server's authorize call and feeds the result back. Each child screen it opens is wrapped in
 * pause/stop and restart/start/resume, as when the user leaves and returns. Each test gets its own
 * server, started in setUp and stopped in tearDown.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.net.oauth.RequestTokenActivity;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addSwitchAndRemoveAccounts() {
		TwitterAccount alice = TestSupport.signIn(server, "alice", "Alice");
		server.twitter().addUser("bob", "Bob");
		ActivityController<BridavikAccounts> controller = Robolectric.buildActivity(BridavikAccounts.class).setup();
		BridavikAccounts screen = controller.get();
		assertEquals(list("@alice"), rows(screen));

		// Row 1 is the trailing add row, placed after alice's single account row.
		screen.getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult addAccount = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RequestTokenActivity.class.getName(), addAccount.intent.getComponent().getClassName());
		controller.pause().stop();
		signInThroughRequestToken("bob");
		// Delivers RESULT_OK for the recorded request, as on return from the sign-in screen.
		shadowOf(screen).receiveResult(addAccount.intent, Activity.RESULT_OK, null);
		controller.restart().start().resume();
		TestSupport.idle();
		assertEquals(list("@alice", "@bob"), rows(screen));
		// The newly added account becomes the active one.
		assertEquals("bob", AccountManager.getInstance().getActiveAccount().getUsername());

		controller.pause().stop();
		// The first preference of row 0's settings (alice) makes that account active; its listener
		// is called with a null preference.
		openSettingsOf(screen, 0).getPreferenceScreen().getPreference(0).getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(alice.getUserId(), AccountManager.getInstance().getActiveAccount().getUserId());

		controller.restart().start().resume();
		controller.pause().stop();
		AccountSettings settings = openSettingsOf(screen, 1);
		// Preference index 1 removes the account, but only after the confirm dialog's positive
		// button is clicked.
		Preference remove = settings.getPreferenceScreen().getPreference(1);
		remove.getOnPreferenceClickListener().onPreferenceClick(remove);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		controller.restart().start().resume();
		assertEquals(list("@alice"), rows(screen));
		// Reloads from storage, so the count checks the persisted accounts and not only the list.
		AccountManager.getInstance().reloadAccounts();
		assertEquals(1, AccountManager.getInstance().getAccounts().size());
	}

	private AccountSettings openSettingsOf(BridavikAccounts screen, int row) {
		screen.getListView().performItemClick(null, row, row);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
	}

	private void signInThroughRequestToken(String screenName) {
		RequestTokenActivity activity = Robolectric.buildActivity(RequestTokenActivity.class).setup().get();
		TestSupport.idle();
		WebView web = (WebView) activity.findViewById(R.id.oauth_webview);
		// The request token is read from the oauth_token parameter of the URL the WebView loaded.
		// The server authorizes it as the given screen name and returns the verifier.
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		String verifier = server.twitter().authorize(token, screenName);
		// Hands the callback URL to the WebViewClient as the redirect would; this finishes the
		// sign-in.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				RequestTokenActivity.CALLBACK_URL + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		TestSupport.idle();
	}

	private static List<String> rows(BridavikAccounts screen) {
		ListView list = screen.getListView();
		List<String> names = new ArrayList<String>();
		// Stops one row short, leaving out the trailing add row.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.account_name);
			names.add(name.getText().toString());
		}
		return names;
	}

	/**
	 * Builds an ArrayList so assertEquals compares element by element with the list from rows().
	 */
	private static List<String> list(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}
}
