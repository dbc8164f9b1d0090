/*
 * Takes the AccountManager singleton through one account lifecycle: add two accounts, switch the
 * active one, save, reload from storage, then remove accounts. The executor override runs
 * AsyncTask work inline, and idling the main looper delivers its posted results, so the save is
 * finished before the reload reads it back.
 */
package com.bridavik.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridavik.model.twitter.TwitterAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	/**
	 * The token and secret are built from the name, so after a reload the test can check for
	 * "token-bob".
	 */
	private static TwitterAccount account(String name, long userId) {
		TwitterAccount a = new TwitterAccount();
		a.setUsername(name);
		a.setUserId(userId);
		a.setOAUTHCredentials("token-" + name, "secret-" + name);
		return a;
	}

	@Test
	public void storesSwitchesReloadsAndRemovesAccounts() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AccountManager manager = AccountManager.getInstance();
		TwitterAccount alice = account("alice", 11);
		alice.setCurrentlyActiveAccount(true);
		manager.addAccount(alice);
		TwitterAccount bob = account("bob", 22);
		manager.addAccount(bob);
		// Alice was flagged active before she was added, so she stays active after Bob joins.
		assertEquals("alice", manager.getActiveAccount().getUsername());

		manager.setActiveAccount(bob);
		manager.saveAccounts();
		ShadowLooper.idleMainLooper();

		manager.reloadAccounts();
		List<String> names = new ArrayList<String>();
		for (TwitterAccount a : manager.getAccounts()) {
			names.add(a.getUsername());
		}
		assertEquals(2, names.size());
		assertTrue(names.contains("alice"));
		assertEquals("bob", manager.getActiveAccount().getUsername());
		assertEquals("token-bob", manager.getActiveAccount().getOAUTHToken());

		// After the active Bob is removed and the accounts are reloaded, Alice is active, and user
		// id 22 no longer counts as one of ours.
		manager.removeAccount(manager.getActiveAccount());
		manager.reloadAccounts();
		assertEquals(1, manager.getAccounts().size());
		assertEquals("alice", manager.getActiveAccount().getUsername());
		assertFalse(manager.isMyUserId(22));
		assertNotNull(manager.getAccountByUserId(11));

		// the last account, active as the first row, leaves none active
		manager.removeAccount(manager.getActiveAccount());
		assertNull(manager.getActiveAccount());
	}
}
