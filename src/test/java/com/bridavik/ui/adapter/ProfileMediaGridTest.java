/*
 * Opens bob's profile from a profile URL and checks its media grid: of bob's two tweets, only the
 * one with a photo gets a cell. The photo loads on background threads, so the test polls the cell
 * until a real bitmap appears. It then taps the cell and checks that the started activity carries
 * that tweet's id.
 */
package com.bridavik.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bridavik.net.image.TestImages;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.R;
import com.jalrino.activity.BridavikProfile;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import standin.TwitterState;

/** A profile's media grid: one cell per tweet with a photo, loaded through Picasso; a tap opens the tweet. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMediaGridTest {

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
	public void theGridShowsTheUsersPhotosAndATapOpensTheTweet() {
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		TwitterState.Media photo = server.twitter().addMedia(bob.id, TestImages.png(300, 200), "image/png");
		TwitterState.Tweet withPhoto = server.twitter().postTweet(bob.id, "a photo", 0, 0, null, null, null, Arrays.asList(photo.id));
		// A text-only tweet, which must not get a cell.
		server.twitter().postTweet(bob.id, "just words", 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridavikProfile.class).setData(Uri.parse("http://twitter.com/bob"));
		BridavikProfile activity = Robolectric.buildActivity(BridavikProfile.class, intent).setup().get();
		TestSupport.idle();

		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
		assertEquals(1, grid.getAdapter().getItemCount());
		ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView);
		Bitmap shown = null;
		// Polls for at most 10 seconds of wall time. Each pass advances the main looper by 100 ms
		// so delivered results are applied, then sleeps 20 ms so the loader threads can run.
		for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; ) {
			// Picasso downloads on its own threads and hands its results over in batches every 200 ms
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Drawable drawable = cell.getDrawable();
			Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
			// A 48 px wide bitmap is not taken as the photo; only a bitmap of another width ends
			// the wait.
			if (bitmap != null && bitmap.getWidth() != 48) {
				shown = bitmap;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		assertTrue("the photo was not shown", shown != null);

		cell.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConversationTweetActivity.class.getName(), opened.getComponent().getClassName());
		// getLongExtra falls back to 0 when the extra is absent.
		assertEquals(withPhoto.id, opened.getLongExtra("EXTRA_STATUS_ID", 0));
	}
}
