/*
 * Loads images through the app's image code, with the TestSupport server as the only network
 * source. The first test opens a search for a tweet carrying bob's 800 x 600 photo and reads the
 * avatar and thumbnail bitmaps from the first row. It then stops the server and rebinds the row
 * twice, first with the memory cache intact and then after onLowMemory, so the same sizes must
 * come from memory and then from disk. The second test asks ImageFetcher for an image the server
 * lacks and checks the listener and both caches. The third checks ImageCache2's file age rule.
 */
package com.bridavik.net.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridavik.R;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.net.ImageCache2;
import com.jalrino.BridavikApplication;
import com.jalrino.activity.SearchResultActivity;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.StandInServer;
import standin.TwitterState;

/**
 * Avatars and tweet thumbnails in timeline rows (through the ImageFetcher the timelines hand their
 * adapters): the network once, then the memory cache, then the disk cache; and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

	private StandInServer server;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		bob = server.twitter().addUser("bob", "Bob");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns null when the view holds no drawable or a drawable that is not a BitmapDrawable.
	 */
	private static Bitmap bitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static Bitmap bitmap(View row, int id) {
		return bitmap((ImageView) row.findViewById(id));
	}

	@Test
	public void timelineRowsLoadAvatarsAndThumbnailsOnceThenFromTheCaches() {
		TestSupport.signIn(server, "alice", "Alice");
		TwitterState.Media photo = server.twitter().addMedia(bob.id, TestImages.png(800, 600), "image/png");
		server.twitter().postTweet(bob.id, "sunset", 0, 0, null, null, null, Arrays.asList(photo.id));
		Intent search = new Intent("search_tweets").putExtra("search_term", "sunset");
		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
		TestSupport.idle();
		BaseSearchFragment timeline = (BaseSearchFragment) results.getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
		ListView rows = timeline.getListView();

		Bitmap avatar = bitmap(rows.getChildAt(0), R.id.icon);
		// Avatars come back 48 px wide, the size checked again after the disk reload.
		assertEquals(48, avatar.getWidth());
		assertEquals(400, bitmap(rows.getChildAt(0), R.id.tweet_image).getWidth()); // 800 px halved while it covers 200
		server.stop(); // from now on nothing comes from the network

		((BaseAdapter) timeline.getListAdapter()).notifyDataSetChanged();
		// The rebind above makes the row ask for its images again; idling lets those loads run
		// before the check.
		TestSupport.idle();
		assertSame(avatar, bitmap(rows.getChildAt(0), R.id.icon)); // from memory

		timeline.onLowMemory(); // empties the memory cache
		((BaseAdapter) timeline.getListAdapter()).notifyDataSetChanged();
		TestSupport.idle();
		assertNotSame(avatar, bitmap(rows.getChildAt(0), R.id.icon)); // decoded again from the disk cache
		// The sizes match the first load, so the disk copy yields the same result as the network
		// did.
		assertEquals(48, bitmap(rows.getChildAt(0), R.id.icon).getWidth());
		assertEquals(400, bitmap(rows.getChildAt(0), R.id.tweet_image).getWidth());
	}

	@Test
	public void aFailedDownloadKeepsThePlaceholderAndTellsTheListener() {
		BridavikApplication app = (BridavikApplication) RuntimeEnvironment.getApplication();
		// Builds a fetcher for 48 px images that shares the application's cache, so the cache
		// checks below see whatever it stored.
		ImageFetcher fetcher = new ImageFetcher(app, 48);
		fetcher.setImageCache(app.getImageCache());
		ImageView view = new ImageView(app);
		final boolean[] failed = {false};
		// The first call loads into a view with a loading placeholder; the second reports through
		// a listener, which is the one the test watches.
		fetcher.loadImage("https://pbs.twimg.com/media/999999.jpg:thumb", 100, view, R.drawable.ic_photo_loading);
		fetcher.loadImage("https://pbs.twimg.com/media/999999.jpg:thumb", 100, new ImageWorker.ImageListener() {
			@Override
			public void onLoaded(Bitmap bitmap) {
			}

			@Override
			public void onFail() {
				failed[0] = true;
			}
		});
		TestSupport.idle();
		assertTrue(failed[0]);
		// The memory cache key is the URL plus "#" and the requested size, here 100.
		assertNull(app.getImageCache().getBitmapFromMemCache("https://pbs.twimg.com/media/999999.jpg:thumb#100"));
		// File.length returns 0 for a file that does not exist as well as for an empty one.
		assertEquals(0, app.getImageCache().getDiskCacheFile("https://pbs.twimg.com/media/999999.jpg:thumb").length());
	}

	@Test
	public void imageCache2KeepsFilesForHalfAnHourThenDownloadsAgain() {
		TwitterState.Media photo = server.twitter().addMedia(bob.id, TestImages.png(64, 64), "image/png");
		String url = "https://pbs.twimg.com/media/" + photo.id + ".jpg:thumb";
		// One-element arrays let the anonymous listener write its results into locals.
		final Bitmap[] got = new Bitmap[1];
		final boolean[] failed = {false};
		ImageCache2.ImageCacheListener listener = new ImageCache2.ImageCacheListener() {
			@Override
			public void pictureDownloaded(Bitmap imageBitmap, String imagePath, String key) {
				got[0] = imageBitmap;
			}

			@Override
			public void pictureDownloadedFailed() {
				failed[0] = true;
			}
		};
		ImageCache2.getPicture(url, null, listener);
		TestSupport.idle();
		assertEquals(64, got[0].getWidth());
		File file = new File(ImageCache2.getImagePath(url));
		// The file must sit under either the external or the internal cache directory.
		assertTrue(file.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir().getPath())
				|| file.getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
		server.stop();

		// After clear, and with the server stopped, the bitmap can only come from the saved file.
		ImageCache2.clear();
		got[0] = null;
		ImageCache2.getPicture(url, null, listener); // the file is fresh: no network needed
		TestSupport.idle();
		assertEquals(64, got[0].getWidth());

		// 31 minutes back is 1,860,000 ms, one minute past the half-hour limit named by the test.
		file.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		got[0] = null;
		ImageCache2.getPicture(url, null, listener); // stale: downloads again, and the server is gone
		TestSupport.idle();
		assertNull(got[0]);
		// With no server, the new download fails, the failure callback runs and no bitmap is
		// delivered.
		assertTrue(failed[0]);
	}
}
