/*
 * Opens the settings screen for alice's account and sends six changes through each preference's
 * change listener. It reloads the account from storage to check what was persisted. It then runs
 * the background refresh before and after bob posts a mention and sends a direct message. With
 * mentions off and messages on, only the message may be stored. Each test gets its own server,
 * which setUp starts with alice signed in and tearDown stops.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.service.BackgroundService;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.StandInServer;
import standin.TwitterState;

/** An account's settings: the checks, the sound and quiet hours, as the background refresh reads them. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	private StandInServer server;
	private TwitterAccount alice;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Searches depth first, descending into a group before comparing titles. Groups never match
	 * themselves, and the result is null when no leaf has the title.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			Preference inside = pref instanceof PreferenceGroup ? find((PreferenceGroup) pref, title) : null;
			if (inside != null) {
				return inside;
			}
			if (!(pref instanceof PreferenceGroup) && title.equals(String.valueOf(pref.getTitle()))) {
				return pref;
			}
		}
		return null;
	}

	private static void change(AccountSettings settings, int title, Object value) {
		Preference pref = find(settings.getPreferenceScreen(), settings.getString(title));
		// Calls the listener directly instead of clicking, and requires it to accept the value.
		assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
	}

	/** Starts the refresh as the alarm does and waits for its worker. */
	private static void runRefresh() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// Only create() is called. Every thread named "BackgroundService" is then joined for up to
		// 60 s each, and the main looper is idled for its posted results.
		Robolectric.buildService(BackgroundService.class, new Intent(context, BackgroundService.class)).create();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BackgroundService")) {
				thread.join(60000);
			}
		}
		TestSupport.idle();
	}

	@Test
	public void changesAreStoredForTheAccountAndFollowedByTheBackgroundRefresh() throws Exception {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		server.twitter().follow(alice.getUserId(), bob.id);
		AccountSettings settings = Robolectric.buildActivity(AccountSettings.class,
				new Intent(String.valueOf(alice.getUserId()))).setup().get();
		// The quiet window runs from the current hour to the next, with % 24 wrapping 23 to 0.
		// Only the hour field is set, since the stored values are compared as hours.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, hour);
		Calendar to = Calendar.getInstance();
		to.set(Calendar.HOUR_OF_DAY, (hour + 1) % 24);

		change(settings, R.string.account_settings_check_mentions, false);
		change(settings, R.string.account_settings_check_dm, true);
		change(settings, R.string.account_settings_sound, "none");
		change(settings, R.string.account_settings_quiet, true);
		change(settings, R.string.account_settings_quiet_from, from.getTimeInMillis());
		change(settings, R.string.account_settings_quiet_to, to.getTimeInMillis());

		// Reloads from storage, so the assertions read persisted values.
		AccountManager.getInstance().reloadAccounts();
		TwitterAccount stored = AccountManager.getInstance().getAccountByUserId(alice.getUserId());
		assertFalse(stored.checkMentions());
		assertTrue(stored.checkDm());
		assertEquals("none", stored.getNotificationSoundName());
		assertTrue(stored.isQuietEnabled());
		assertEquals(hour, stored.getQuietFrom());
		assertEquals((hour + 1) % 24, stored.getQuietTo());

		// One refresh runs before the mention and the message exist and one after, so only the
		// second can fetch them.
		runRefresh();
		server.twitter().postTweet(bob.id, "@alice are you there?", 0);
		server.twitter().sendMessage(bob.id, alice.getUserId(), "Call me", 0);
		runRefresh();

		// Mention checking is off, so no mention is cached. Message checking is on, so the message
		// is stored even though quiet hours cover the current hour.
		assertTrue(TwitterApiPlus.getInstance().getCachedTweets(stored, TwitterApiPlus.TYPE_MENTION, 10).isEmpty());
		assertEquals("Call me", TwitterApiPlus.getInstance().DBgetDirectMessages(stored).get(0).getSpansText());
	}
}
