package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.Gallery;
import android.widget.TextView;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

/** What's new, the open-source licences and the featured apps. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "alice", "Alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void whatsNewPagesThroughItsSlidesFromTheSettingsVersion() {
		BridavikSettings20 settings = Robolectric.buildActivity(BridavikSettings20.class).setup().get();
		// Clicking the preference keyed "version.name" starts the What's New activity, whose
		// intent is captured next.
		Preference version = settings.findPreference("version.name");
		version.getOnPreferenceClickListener().onPreferenceClick(version);
		Intent started = shadowOf(settings).getNextStartedActivity();
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, started).setup().get();
		Gallery gallery = (Gallery) whatsNew.findViewById(R.id.gallery);
		// The action bar title counts slides, starting at the first of four.
		assertEquals("1 of 4", String.valueOf(whatsNew.getActionBar().getTitle()));

		// Menu item id 2 moves one slide forward. Gallery positions start at 0, so page 2 is
		// position 1, and after three clicks position 3 is the last slide.
		for (int page = 2; page <= 4; page++) {
			whatsNew.onOptionsItemSelected(new RoboMenuItem(2));
			TestSupport.idle();
			assertEquals(page - 1, gallery.getSelectedItemPosition());
		}
		TextView title = (TextView) gallery.getSelectedView().findViewById(R.id.whats_new_slide_title);
		assertEquals(whatsNew.getString(R.string.whats_new_jump_title), title.getText().toString());
		assertFalse(whatsNew.isFinishing());
		// On the last slide the same item finishes the activity instead of moving on.
		whatsNew.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(whatsNew.isFinishing());
	}

	@Test
	public void openSourceLicencesShowTheirText() {
		OpenSourceLicenses licences = Robolectric.buildActivity(OpenSourceLicenses.class).setup().get();
		assertEquals(licences.getString(R.string.pref_source_licenses), String.valueOf(licences.getTitle()));
		String text = ((TextView) licences.findViewById(R.id.licenses_text)).getText().toString();
		assertTrue(text.contains("Apache License"));
	}

	@Test
	public void featuredAppsOpenFromTheMainMenuShowAnEntryAndOpenItsStorePage() {
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		// The item is looked up by its string resource id and triggered through its action view,
		// not through onOptionsItemSelected.
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.string.menu_featured_apps);
		assertTrue(item.isVisible());
		item.getActionView().performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FeaturedAppsActivity.class.getName(), started.getComponent().getClassName());
		FeaturedAppsActivity featured = Robolectric.buildActivity(FeaturedAppsActivity.class, started).setup().get();
		TestSupport.idle();
		String name = ((TextView) featured.findViewById(R.id.featured_app_name)).getText().toString();
		// The name and its "by" line are joined by a newline.
		assertTrue(name, name.contains("\nby "));
		String description = ((TextView) featured.findViewById(R.id.featured_description)).getText().toString();
		assertFalse(description.isEmpty());

		featured.findViewById(R.id.featured_download).performClick();

		Intent store = shadowOf(featured).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The expected link comes from the app settings for the entry being shown, chosen by
		// currentCategory and appIndex. The store intent's data must end with it.
		String link = featured.app.getAppSettings().getFeaturedLink(featured.currentCategory, featured.appIndex);
		assertTrue(store.getDataString(), store.getDataString().endsWith(link));
	}
}
