/*
 * Runs TwitterApiPlus against a local test server where alice is signed in and follows bob both
 * ways, then checks the direct messages it fetches and stores. Each test first sets up server-side
 * messages or follows, then calls update to page in whatever is newer than the stored messages. It
 * then reads the result back from the database, the preferences or the friendship lookup. The
 * server is started fresh before each test and stopped after it.
 */
package com.bridavik.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.User;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** The direct-message store: paging back to the newest stored message, unread counting, threads. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageStoreTest {

	private StandInServer server;
	private TwitterAccount account;
	private TwitterState.User bob;
	private TwitterApiPlus api;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		account = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		server.twitter().follow(account.getUserId(), bob.id);
		server.twitter().follow(bob.id, account.getUserId());
		api = TwitterApiPlus.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Passes the last check time from preferences and the newest stored message for the account,
	 * so each call pages back only as far as what is already stored.
	 */
	private List<DirectMessage> update() {
		return api.UpdateDirectMessagesForAccount(account, BridavikPreferences.getLastDirectMessageCheck(api.getDB()),
				api.getLatestDbForAccount(account));
	}

	@Test
	public void pagesBackUntilTheNewestStoredMessage() {
		// The sender alternates: even i goes from bob to alice and odd i from alice to bob, giving
		// 60 received and 60 sent, 120 in all.
		for (int i = 0; i < 120; i++) {
			server.twitter().sendMessage(i % 2 == 0 ? bob.id : account.getUserId(), i % 2 == 0 ? account.getUserId() : bob.id, "m" + i, 0);
		}
		// On an empty store, the first update takes all 120 messages.
		assertEquals(120, update().size());

		server.twitter().sendMessage(bob.id, account.getUserId(), "new 1", 0);
		server.twitter().sendMessage(account.getUserId(), bob.id, "new 2", 0);
		List<DirectMessage> updates = update();
		// Only the two new messages come back, newest first, and the store then holds 120 + 2 =
		// 122.
		assertEquals(2, updates.size());
		assertEquals("new 2", updates.get(0).getSpansText());
		assertEquals(122, api.DBgetDirectMessages(account).size());
	}

	@Test
	public void countsOnlyReceivedMessagesAfterTheFirstCheckAsUnread() {
		server.twitter().sendMessage(bob.id, account.getUserId(), "old", 0);
		update();
		// A message that was already there at the first check is not counted as unread.
		assertEquals(0, BridavikPreferences.getDirectCount(RuntimeEnvironment.getApplication()));

		server.twitter().sendMessage(bob.id, account.getUserId(), "one", 0);
		server.twitter().sendMessage(account.getUserId(), bob.id, "mine", 0);
		server.twitter().sendMessage(bob.id, account.getUserId(), "two", 0);
		update();
		// Of the three later messages, only the two that bob sent count; alice's own "mine" does
		// not.
		assertEquals(2, BridavikPreferences.getDirectCount(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void threadHoldsBothSidesOldestFirst() {
		TwitterState.User carol = server.twitter().addUser("carol", "Carol");
		server.twitter().follow(account.getUserId(), carol.id);
		server.twitter().sendMessage(bob.id, account.getUserId(), "hi alice", 0);
		server.twitter().sendMessage(carol.id, account.getUserId(), "from carol", 0);
		server.twitter().sendMessage(account.getUserId(), bob.id, "hi bob", 0);
		update();

		// The thread holds only the two messages between alice and bob, not carol's, oldest first.
		// Bob's received message leads, and alice's reply is the outbox entry whose other party is
		// still bob.
		List<DirectMessage> thread = api.DBgetDirectMessagesThread(account, bob.id);
		assertEquals(2, thread.size());
		assertEquals("hi alice", thread.get(0).getSpansText());
		assertEquals("bob", thread.get(0).getOtherPartyScreenName());
		assertTrue(thread.get(1).outbox);
		assertEquals(bob.id, thread.get(1).getOtherPartyId());
		// The lookup uses carol's display name and returns her conversation.
		assertEquals("carol", api.getDirectMessage("Carol").getOtherPartyScreenName());
	}

	@Test
	public void friendshipStatesFollowTheServer() {
		TwitterState.User dan = server.twitter().addUser("dan", "Dan");
		User danUser = api.getTwitterApi().show("dan");
		// The status is read again after each follow change: none, then followed by, then mutual,
		// then following only once dan unfollows.
		assertEquals(TwitterApiPlus.FriendshipStatus.NONE, api.getFriendshipStatus(account, danUser));
		server.twitter().follow(dan.id, account.getUserId());
		assertEquals(TwitterApiPlus.FriendshipStatus.FOLLOWED_BY, api.getFriendshipStatus(account, danUser));
		server.twitter().follow(account.getUserId(), dan.id);
		assertEquals(TwitterApiPlus.FriendshipStatus.MUTUAL, api.getFriendshipStatus(account, danUser));
		// This pins MUTUAL to ordinal 3, so the enum's order is part of what is tested.
		assertEquals(TwitterApiPlus.FriendshipStatus.MUTUAL.ordinal(), 3);
		server.twitter().unfollow(dan.id, account.getUserId());
		assertEquals(TwitterApiPlus.FriendshipStatus.FOLLOWING, api.getFriendshipStatus(account, danUser));

		TwitterState.User eve = server.twitter().addUser("eve", "Eve");
		// Following a protected account gives PENDING, not FOLLOWING.
		eve.isProtected = true;
		server.twitter().follow(account.getUserId(), eve.id);
		assertEquals(TwitterApiPlus.FriendshipStatus.PENDING, api.getFriendshipStatus(account, api.getTwitterApi().show("eve")));
	}
}
