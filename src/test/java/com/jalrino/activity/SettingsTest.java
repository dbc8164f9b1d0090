/*
 * Tests BridavikSettings20 under Robolectric with a signed-in account and a local server. choose
 * acts like a tap in a list's dialog and then idles so that listeners and background work finish.
 * The tests check that display and refresh choices reach the app settings and offer a restart that
 * finishes both screens, and that notification mode "0" keeps a background refresh silent. They
 * also check that choosing a tab for a slot reorders the running main screen, that a startup list
 * opens only with its checkbox set, that the rate-limits screen is filled, and that the XML
 * defaults match the defaults the app reads in code.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import android.support.v4.view.ViewPager;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.adapter.MainScreenPager;
import com.bridavik.fragments.echofragments.SingleListFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.service.BackgroundRefreshTest;
import com.jalrino.service.BackgroundService;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.TwitterState;

/** The settings screen: display, refresh and navigation settings, and the rate limits. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StandInServer server;
	private BridavikApplication app;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		app = (BridavikApplication) RuntimeEnvironment.getApplication();
		TestSupport.signIn(server, "alice", "Alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What a tap on an entry of the list's dialog does. */
	private static void choose(BridavikSettings20 settings, String key, String value) {
		ListPreference pref = (ListPreference) settings.findPreference(key);
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		// A list with no listener stores the value directly; otherwise the listener can refuse it,
		// just as the platform's dialog would.
		if (listener == null || listener.onPreferenceChange(pref, value)) {
			pref.setValue(value);
		}
		TestSupport.idle();
	}

	@Test
	public void displayAndRefreshSettingsAreStoredAndTheRestartIsOffered() throws Exception {
		// The main screen is opened first so that its finishing after the restart can be seen.
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		// The menu item is identified by the string resource used as its id.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.menu_settings));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(BridavikSettings20.class.getName(), started.getComponent().getClassName());
		BridavikSettings20 settings = Robolectric.buildActivity(BridavikSettings20.class, started).setup().get();

		choose(settings, "refresh_interval", "60");
		choose(settings, "notification_mode", "0");
		choose(settings, "ui_fontsize", "18");
		choose(settings, "apk.theme", "light");

		assertEquals(60, app.getAppSettings().getRefreshInterval());
		// Some choice among the four opens a restart dialog, and the latest dialog is the one
		// confirmed.
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(restart);
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertEquals(18, app.getAppSettings().getFontSize());
		// The theme value "light" maps to this style resource.
		assertEquals(R.style.ThemeSherlockLightCustom, app.getAppSettings().getThemeResId());
		assertTrue(settings.isFinishing());
		assertTrue("the main screen restarts", main.isFinishing());

		// notifications are off: a background refresh stores what is new and posts nothing
		Intent refresh = new Intent(app, BackgroundService.class);
		// One refresh runs before the mention exists and one after it, so the second run finds the
		// mention as new. It must store the mention in the mention cache without posting a
		// notification.
		BackgroundRefreshTest.runRefresh(refresh);
		server.twitter().postTweet(server.twitter().addUser("bob", "Bob").id, "@alice psst", 0);
		BackgroundRefreshTest.runRefresh(refresh);
		assertEquals("@alice psst", TwitterApiPlus.getInstance()
				.getCachedTweets(AccountManager.getInstance().getActiveAccount(), TwitterApiPlus.TYPE_MENTION, 10).get(0).getSpansText());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void choosingATabForASlotReordersTheMainScreensTabs() {
		// The main screen is opened before the change so that its pager can show whether the new
		// order reaches a running screen.
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		BridavikSettings20 settings = Robolectric.buildActivity(BridavikSettings20.class).setup().get();
		ListPreference second = (ListPreference) settings.findPreference("navigation_tab_2");
		// Slot keys count from 1 while SlideMenuSettings items count from 0, so "navigation_tab_2"
		// is item 1, which holds mentions by default.
		assertEquals(SlideMenuSettings.TAB_MENTIONS, second.getValue());

		choose(settings, "navigation_tab_2", SlideMenuSettings.TAB_FAVORITES);

		assertEquals(SlideMenuSettings.TAB_FAVORITES, second.getValue());
		SlideMenuSettings stored = new SlideMenuSettings(app, app);
		assertEquals(SlideMenuSettings.TAB_FAVORITES, stored.getItem(1).getAppTag());
		assertTrue("the chosen tab is shown", stored.getItem(1).isEnabled());
		// After favourites take slot 2, mentions end up at index 5 and are not dropped.
		assertEquals(SlideMenuSettings.TAB_MENTIONS, stored.getItem(5).getAppTag());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(SlideMenuSettings.TAB_FAVORITES, ((MainScreenPager) pager.getAdapter()).getItemTag(1));
	}

	@Test
	public void theListChosenForStartupOpensWhenTheMainScreenStartsWithTheCheckOn() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		long alice = AccountManager.getInstance().getActiveAccount().getUserId();
		// The signed-in account owns "cats" and subscribes to the other user's "news" list, which
		// has that user as its member so the posted tweet appears in it.
		server.twitter().createList(alice, "cats", false, "");
		TwitterState.TwitterList news = server.twitter().createList(bob.id, "news", false, "");
		server.twitter().addListMember(bob.id, news.id, bob.id);
		server.twitter().subscribe(alice, news.id);
		server.twitter().postTweet(bob.id, "on the list", 0);
		BridavikMain first = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		ViewPager pager = (ViewPager) first.findViewById(R.id.pager); // the user opens the Lists tab
		// Moves straight to the Lists tab by its tag, with false meaning no scroll animation.
		pager.setCurrentItem(((MainScreenPager) pager.getAdapter()).getPositionByTag(SlideMenuSettings.TAB_LISTMANAGER), false);
		TestSupport.idle();
		BridavikSettings20 settings = Robolectric.buildActivity(BridavikSettings20.class).setup().get();
		ListPreference startupList = (ListPreference) settings.findPreference("default_list_for_startup");
		// The second entry value is chosen, and its label "news@bob" shows the list's name joined
		// to its owner's screen name.
		choose(settings, "default_list_for_startup", startupList.getEntryValues()[1].toString());
		assertEquals("news@bob", startupList.getEntry());

		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		// A choice alone is not enough: with the checkbox unset a fresh main screen starts no
		// other activity.
		assertNull("with the check off the main screen stays on the home timeline", shadowOf(main).getNextStartedActivity());

		((CheckBoxPreference) settings.findPreference("enable_list_on_startup")).setChecked(true);
		main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleListActivity.class.getName(), opened.getComponent().getClassName());
		SingleListActivity single = Robolectric.buildActivity(SingleListActivity.class, opened).setup().get();
		TestSupport.idle();
		SingleListFragment shown = (SingleListFragment) single.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(1, shown.getTweetAdapter().getCount());
		assertEquals("on the list", ((Tweet) shown.getTweetAdapter().getItem(0)).getText());
	}

	@Test
	public void rateLimitsScreenListsTheServersLimits() {
		BridavikSettings20 settings = Robolectric.buildActivity(BridavikSettings20.class).setup().get();
		TestSupport.idle();
		PreferenceScreen limits = (PreferenceScreen) settings.findPreference("rate_limits");
		Preference row = null;
		// Scans every row instead of stopping at the first match, so the last row with this title
		// wins.
		for (int i = 0; i < limits.getPreferenceCount(); i++) {
			if ("/statuses/home_timeline".equals(limits.getPreference(i).getTitle())) {
				row = limits.getPreference(i);
			}
		}
		assertNotNull(row);
		String summary = String.valueOf(row.getSummary());
		// The summary must read as a number, " / ", the server's limit, " - " and then any text.
		assertTrue(summary, summary.matches("\\d+ / " + TwitterState.RATE_LIMIT + " - .*"));
	}

	@Test
	public void preferenceDefaultsAgreeWithWhatTheAppReads() {
		// Built before the XML defaults are written, so its getters return the defaults written in
		// code.
		BridavikPreferences before = new BridavikPreferences(app);
		assertEquals("dark", before.getThemeName());
		assertEquals(14, before.getFontSize());
		assertEquals(15, before.getRefreshInterval());
		assertEquals(1, before.getNotificationMode());
		assertEquals("Instapaper", before.getReadLaterService());

		// Writes every default from preferences_pro; true makes the values apply even if defaults
		// were set before.
		PreferenceManager.setDefaultValues(app, R.xml.preferences_pro, true);

		BridavikPreferences after = new BridavikPreferences(app);
		// Each getter must return the same value after the XML defaults exist as before, so the
		// XML and the code agree on every default checked here.
		assertEquals(before.getThemeResId(), after.getThemeResId());
		assertEquals(before.getFontSize(), after.getFontSize());
		assertEquals(before.getRefreshInterval(), after.getRefreshInterval());
		assertEquals(before.getNotificationMode(), after.getNotificationMode());
		assertEquals(before.getEnabledNameType(), after.getEnabledNameType());
		assertEquals(before.getShortenerName(), after.getShortenerName());
		assertEquals(before.getCleanupLimit(), after.getCleanupLimit());
		assertEquals(before.getImageQuality(), after.getImageQuality());
		assertEquals(before.useSummaryNotification(), after.useSummaryNotification());
	}
}
