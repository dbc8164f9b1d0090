package com.bridavik.net;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A load refused for the rate limit shows the main screen's error bar (NetworkManager's
 * broadcast) with its message, above the tab bar; an info broadcast shows the info bar.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorBarTest {

	@Test
	public void aFailedLoadShowsTheErrorBarAndInfoTheInfoBar() {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn(server, "alice", "Alice");
		server.twitter().setRateLimitRemaining(0); // no calls are left

		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();

		TextView errorBar = (TextView) main.findViewById(R.id.error_bar);
		assertEquals(View.VISIBLE, errorBar.getVisibility());
		assertEquals(main.getString(R.string.alert_rate_limit_title), errorBar.getText().toString());
		int[] bar = new int[2];
		int[] tabs = new int[2];
		errorBar.getLocationOnScreen(bar);
		main.findViewById(R.id.user_action_bar).getLocationOnScreen(tabs);
		assertEquals("right above the tab bar", tabs[1], bar[1] + errorBar.getHeight());

		NetworkManager.broadcastInfo(ErrorTypes.ERROR_GPS, main);
		TestSupport.idle();
		TextView infoBar = (TextView) main.findViewById(R.id.info_bar);
		assertEquals(View.VISIBLE, infoBar.getVisibility());
		assertEquals(main.getString(R.string.info_gps_no_signal_title), infoBar.getText().toString());
		server.stop();
	}
}
