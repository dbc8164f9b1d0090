/*
 * Launches the app's launcher activity. If that activity is not the splash screen, the test
 * follows its next started intent to it. It checks the splash's refused-licence state: setup
 * button disabled, licence dialog showing with its message, and licence preferences set. It then
 * reads sqlite_master and requires each of 16 named tables to exist. Extra tables are allowed. The
 * server is stopped in a finally block.
 */
package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.Button;
import android.widget.TextView;

import com.bridavik.helper.BridavikPreferences;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;
import com.jalrino.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsTheSplashWithTheLicenceRefused() throws Exception {
		StandInServer server = TestSupport.startServer();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			Intent intent = launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
			// Builds the first resolved launcher class with the launch intent.
			Activity first = Robolectric.buildActivity(Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			TestSupport.idle();
			BridavikSplash splash;
			// The launcher may be the splash itself or may start it.
			if (first instanceof BridavikSplash) {
				splash = (BridavikSplash) first;
			} else {
				Intent next = shadowOf(first).getNextStartedActivity();
				splash = Robolectric.buildActivity(BridavikSplash.class, next).setup().get();
				TestSupport.idle();
			}

			assertFalse(((Button) splash.findViewById(R.id.setup)).isEnabled());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
			// The expected text is the licence dialog string formatted with "bridavik".
			assertEquals(splash.getString(R.string.dialog_license_market_message, "bridavik"), message);
			BridavikPreferences prefs = BridavikApplication.getInstance().getAppSettings();
			assertTrue(prefs.isLicenseChecked());
			assertFalse(prefs.isLicensed());

			Set<String> tables = new HashSet<String>();
			// sqlite_master lists every table in the app's database.
			Cursor c = DataStore.getInstance().getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
			c.close();
			for (String table : new String[] {"accounts", "tweetcache", "entities", "column_state", "gaps", "counters",
					"blocked_users", "followers", "outbox", "subscribedlists", "muted", "savedsearches", "hashtags",
					"clients", "settings", "ubconfig"}) {
				// The table name serves as the failure message, so a missing table is named.
				assertTrue(table, tables.contains(table));
			}
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}
}
