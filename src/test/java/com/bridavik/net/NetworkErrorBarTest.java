package com.bridavik.net;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.activity.SearchActivity;
import com.jalrino.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A load that fails for want of a network shows the screen's error bar (NetworkManager's broadcast). */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorBarTest {

	@Test
	public void aFailedLoadShowsTheErrorBar() {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn(server, "alice", "Alice");
		server.stop(); // the network is gone

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TestSupport.idle();

		TextView errorBar = (TextView) search.findViewById(R.id.error_bar);
		assertEquals(View.VISIBLE, errorBar.getVisibility());
		assertEquals(search.getString(R.string.connection_failed), errorBar.getText().toString());
	}
}
