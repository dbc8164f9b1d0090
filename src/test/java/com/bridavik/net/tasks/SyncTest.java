/*
 * Runs the followers and blocks sync tasks for alice against the TestSupport server and reads the
 * results back from the local database. The followers test stores the follow relations, then shows
 * that a second run straight after stores nothing new. The blocks test shows the stored block list
 * ending up equal to the server's.
 */
package com.bridavik.net.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.jalrino.BridavikApplication;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInServer;
import standin.TwitterState;

/** Job 7: followers and blocks synced into the local store. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private StandInServer server;
	private TwitterAccount account;
	private TwitterApiPlus api;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		api = TwitterApiPlus.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void friendsAndFollowersAreStoredOnceADay() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		TwitterState.User carol = server.twitter().addUser("carol", "Carol");
		// Alice follows bob and carol, but only bob follows her back, so only bob gets the
		// follower flag.
		server.twitter().follow(account.getUserId(), bob.id);
		server.twitter().follow(bob.id, account.getUserId());
		server.twitter().follow(account.getUserId(), carol.id);
		BridavikApplication app = BridavikApplication.getApp();

		new SyncFriendsTask().execute(new TaskParams[] {new TaskParams(app, account, app)});
		TestSupport.idle();
		assertEquals("bob:1 carol:0", followers());
		// Names come from the server's user records.
		assertEquals("Bob", api.DBgetFollower("bob").getName());

		server.twitter().follow(account.getUserId(), server.twitter().addUser("dave", "Dave").id);
		// A second run right after the first stores nothing new, so dave, followed in between, is
		// not found.
		new SyncFriendsTask().execute(new TaskParams[] {new TaskParams(app, account, app)});
		TestSupport.idle();
		assertNull(api.DBgetFollower("dave"));
	}

	@Test
	public void blockListFollowsTheServer() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		TwitterState.User carol = server.twitter().addUser("carol", "Carol");
		server.twitter().block(account.getUserId(), bob.id);
		// Carol is blocked through the local API, while the server's block list holds only bob.
		api.blockUser(account, carol.id);

		SyncBlockedUsersTask.SyncFriendsParams params = new SyncBlockedUsersTask.SyncFriendsParams();
		params.prefs = BridavikApplication.getApp().getPrefs();
		params.account = account;
		params.ctx = BridavikApplication.getApp();
		new SyncBlockedUsersTask().execute(new SyncBlockedUsersTask.SyncFriendsParams[] {params});
		TestSupport.idle();

		// After the sync the stored list is the server's, with bob alone.
		assertEquals(Arrays.asList(bob.id), api.getBlocks(account));
	}

	/**
	 * Lists this account's stored rows as "name:flag" joined by spaces and ordered by name, for
	 * example "bob:1 carol:0". It returns an empty string when no rows are stored.
	 */
	private String followers() {
		StringBuilder sb = new StringBuilder();
		Cursor c = api.getDatabase().rawQuery("SELECT screenname, isfollower FROM followers WHERE account = ? ORDER BY screenname",
				new String[] {String.valueOf(account.getAccountId())});
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? " " : "").append(c.getString(0)).append(':').append(c.getInt(1));
		}
		c.close();
		return sb.toString();
	}
}
