/*
 * Drives the app's broadcast receivers with real broadcasts and checks what each one leaves
 * behind: the alarm manager's schedule, the open screen's error bar, or the referrer preferences.
 * setUp gives every test a fresh server, and tearDown stops it. Sign-ins go through TestSupport so
 * that the receivers see an active account. Broadcasts are delivered on the main looper, so every
 * send is followed by TestSupport.idle before anything is read.
 */
package com.jalrino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.R;
import com.jalrino.activity.SearchActivity;
import com.jalrino.testsupport.TestSupport;
import com.solronex.net.api.twitter.TwitterException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;

import standin.StandInServer;

/** The receivers the system and the network code talk to: boot, install referrer, error bar. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private StandInServer server;
	private Context context;

	@Before
	public void setUp() {
		// startServer also writes the server's URL into the app's preferences, so it must run
		// before any code reads that setting.
		server = TestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bootSetsTheRefreshAlarmAgain() {
		TestSupport.signIn(server, "alice", "Alice");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Until the looper is idled, the broadcast has not reached the receiver and no alarm
		// exists yet.
		TestSupport.idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 15 * 60 * 1000 is 900000 ms, a repeat every fifteen minutes; the long suffix matches the
		// type of the interval field.
		assertEquals(15 * 60 * 1000L, alarm.interval);
		// The pending intent must start BackgroundService, the same service that WidgetsTest's
		// refresh runs.
		assertEquals(BackgroundService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noAlarmAfterBootWithoutAnAccount() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();

		// Without signIn the account store is empty, so the boot receiver schedules nothing.
		assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aNetworkErrorShowsInTheOpenScreensErrorBar() {
		TestSupport.signIn(server, "alice", "Alice");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();

		// An IOException inside a TwitterException is the case the bar reports as
		// connection_failed; the screen passed last is the one whose bar must show it.
		NetworkManager.broadcastError(null, new TwitterException(new IOException("unreachable")), screen);
		TestSupport.idle();

		TextView bar = (TextView) screen.findViewById(R.id.error_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(screen.getString(R.string.connection_failed), bar.getText().toString());
	}

	@Test
	public void theInstallReferrerIsStored() {
		// The extra arrives percent-encoded ("%3D" for "=", "%26" for "&"), so the receiver must
		// decode it before it splits it into key=value pairs.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring"));
		TestSupport.idle();

		// Each decoded pair is stored as its own string under its key in the REFERRER_PREFS file.
		SharedPreferences stored = context.getSharedPreferences(AnalyticsHelper.REFERRER_PREFS, Context.MODE_PRIVATE);
		assertEquals("newsletter", stored.getString("utm_source", null));
		assertEquals("spring", stored.getString("utm_campaign", null));
	}
}
