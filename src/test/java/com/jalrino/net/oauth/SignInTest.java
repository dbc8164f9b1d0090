package com.jalrino.net.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Stops the server so the next test starts with a fresh one.
		server.stop();
	}

	@Test
	public void signInStoresTheUserAsTheActiveAccount() {
		server.twitter().addUser("alice", "Alice Liddell");
		ActivityController<RequestTokenActivity> controller = Robolectric.buildActivity(RequestTokenActivity.class).setup();
		// Lets the request-token call finish and the WebView load the authorize page.
		TestSupport.idle();
		RequestTokenActivity activity = controller.get();
		WebView web = (WebView) activity.findViewById(R.id.oauth_webview);
		// The request token is read back from the oauth_token parameter of the URL the WebView
		// loaded last.
		String requestToken = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");

		// The server returns a verifier for the token once alice approves it.
		String verifier = server.twitter().authorize(requestToken, "alice");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				RequestTokenActivity.CALLBACK_URL + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
		TestSupport.idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		AccountManager accounts = AccountManager.getInstance();
		accounts.reloadAccounts();
		TwitterAccount active = accounts.getActiveAccount();
		assertEquals("alice", active.getUsername());
		assertEquals(server.twitter().userByScreenName("alice").id, active.getUserId());
		// The stored OAuth token must be one that the server issued to alice.
		assertEquals(server.twitter().token(active.getOAUTHToken()).userId, active.getUserId());
		assertEquals("Alice Liddell", active.getUserFullName());
	}
}
