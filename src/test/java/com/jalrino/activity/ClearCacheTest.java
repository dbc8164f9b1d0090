package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.ImageCache2;
import com.jalrino.BridavikApplication;
import com.jalrino.data.account.DataStore;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.StandInServer;

/** Clear cache: asked first, then the stored timelines and the downloaded images are gone. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

	private StandInServer server;
	private BridavikApplication app;
	/**
	 * The file ImageCache2 wrote in setUp; the tests check whether it still exists after the
	 * dialog closes.
	 */
	private File image;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		app = (BridavikApplication) RuntimeEnvironment.getApplication();
		TwitterAccount alice = TestSupport.signIn(server, "alice", "Alice");
		// Exactly one tweet is posted, so the fetch below leaves one cached row, which is the
		// count the tests expect before anything is cleared.
		server.twitter().postTweet(alice.getUserId(), "cached tweet", 0);
		app.getCachedApi().fetchHomeTimeline(alice, false);
		image = new File(ImageCache2.putImage("https://pbs.twimg.com/media/1.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Counts every row of the tweetcache table with no selection, whatever account or timeline
	 * type the rows belong to.
	 */
	private static long cachedRows() {
		return DatabaseUtils.queryNumEntries(DataStore.getInstance().getDatabase(), "tweetcache");
	}

	/**
	 * setup() drives the activity up to resumed, and idle() lets posted work run. The dialog
	 * returned is whichever one was shown last, so it is null if the activity never showed one.
	 */
	private static AlertDialog open(ActivityController<BridavikClearCache> controller) {
		controller.setup();
		TestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void confirmingEmptiesTheCachedTimelinesAndImages() {
		// These preconditions make the later 0 and false prove that clearing happened, not that
		// nothing was cached.
		assertEquals(1, cachedRows());
		assertTrue(image.exists());
		ActivityController<BridavikClearCache> controller = Robolectric.buildActivity(BridavikClearCache.class);

		open(controller).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertEquals(0, cachedRows());
		assertFalse(image.exists());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void decliningKeepsTheCache() {
		ActivityController<BridavikClearCache> controller = Robolectric.buildActivity(BridavikClearCache.class);

		open(controller).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();

		assertEquals(1, cachedRows());
		assertTrue(image.exists());
		// Declining finishes the activity as well, just as confirming does.
		assertTrue(controller.get().isFinishing());
	}
}
