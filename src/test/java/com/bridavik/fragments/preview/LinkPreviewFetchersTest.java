/*
 * Checks the link preview fetchers for Instagram, moby, vine and Periscope pages against posts
 * served by the test server. fetch runs one fetcher on a link and collects its result map, or a
 * "failed" key when onFail is called. The "image" entry is turned into a preview address by
 * ImagePreviewHelper and loaded through an ImageFetcher as a thumbnail, so the whole chain from
 * link to picture is covered.
 */
package com.bridavik.fragments.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.image.ImageFetcher;
import com.jalrino.BridavikApplication;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.LinkPreviewHost;
import standin.StandInServer;

/**
 * Links to Instagram, moby, vine and Periscope pages: the fetcher TweetAdapter picks for each
 * finds the picture (and the video), and the picture loads as the row's thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPreviewFetchersTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The listener only fills the map, and idle runs the fetch to its end, so the map is complete
	 * when returned.
	 */
	private static Map<String, Object> fetch(BaseFetcher fetcher, String link) {
		final Map<String, Object> result = new HashMap<>();
		BaseFetcher.ViewHolder holder = new BaseFetcher.ViewHolder(new ImageView(RuntimeEnvironment.getApplication()), new TextView(RuntimeEnvironment.getApplication()));
		fetcher.fetch(holder, link, new BaseFetcher.OnHtmlFetchedListener() {
			@Override
			public void onSuccess(BaseFetcher.ViewHolder viewHolder, HashMap<String, Object> map) {
				result.putAll(map);
			}

			@Override
			public void onFail() {
				result.put("failed", true);
			}
		});
		TestSupport.idle();
		return result;
	}

	@Test
	public void eachSiteGivesItsPictureAndVideo() {
		server.previews().addPost(LinkPreviewHost.INSTAGRAM, "BxYz12", true);
		server.previews().addPost(LinkPreviewHost.MOBY, "abc123", true);
		server.previews().addPost(LinkPreviewHost.VINE, "eH7aP2", true);
		server.previews().addPost(LinkPreviewHost.PERISCOPE, "1yNGaLjyqkZGj", true);
		BridavikApplication app = (BridavikApplication) RuntimeEnvironment.getApplication();
		// Made with 48, the value the thumbnail width below must exceed.
		ImageFetcher fetcher = new ImageFetcher(app, 48);
		// The fetcher gets the application's image cache, so loaded pictures go through the same
		// cache as the app's.
		fetcher.setImageCache(app.getImageCache());

		Object[][] links = {
				{HTMLUrlFetcher.getInstance(), "https://instagram.com/p/BxYz12/"},
				{com.bridavik.fragments.preview.moby.UrlFetcher.getInstance(), "http://moby.to/abc123"},
				{com.bridavik.fragments.preview.vine.UrlFetcher.getInstance(), "https://vine.co/v/eH7aP2"},
				{com.bridavik.fragments.preview.periscope.UrlFetcher.getInstance(), "https://www.periscope.tv/w/1yNGaLjyqkZGj"},
		};
		for (Object[] link : links) {
			Map<String, Object> map = fetch((BaseFetcher) link[0], (String) link[1]);
			// Each assertion carries the link as its message, so a failure names the site.
			assertFalse(link[1].toString(), map.containsKey("failed"));
			assertTrue(link[1].toString(), map.containsKey("video"));
			// 200 is the size asked for; EMPTY_REMOTE_IMAGE would mean the image address was not
			// recognised as media.
			ImagePreviewHelper.RemoteImage picture = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
			assertNotSame(link[1].toString(), ImagePreviewHelper.EMPTY_REMOTE_IMAGE, picture);

			ImageView thumbnail = new ImageView(app);
			fetcher.loadImage(picture.getPreviewUrl(), 200, thumbnail, R.drawable.ic_photo_loading);
			TestSupport.idle();
			// A width above 48 shows the site's picture was decoded, not left as the loading
			// placeholder.
			assertTrue(link[1].toString(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 48);
		}
		// Periscope also gives back the page link itself under "embedded_url".
		assertEquals("https://www.periscope.tv/w/1yNGaLjyqkZGj",
				fetch(com.bridavik.fragments.preview.periscope.UrlFetcher.getInstance(), "https://www.periscope.tv/w/1yNGaLjyqkZGj").get("embedded_url"));
	}

	@Test
	public void anUnknownPageFailsAndAPictureWithoutVideoHasNone() {
		server.previews().addPost(LinkPreviewHost.VINE, "still1", false);
		// An Instagram post the server never added makes the fetcher call onFail.
		assertTrue(fetch(HTMLUrlFetcher.getInstance(), "https://instagram.com/p/missing/").containsKey("failed"));
		// This vine post was added with false, so there is a picture but no "video" entry.
		Map<String, Object> still = fetch(com.bridavik.fragments.preview.vine.UrlFetcher.getInstance(), "https://vine.co/v/still1");
		assertNotNull(still.get("image"));
		assertFalse(still.containsKey("video"));
	}
}
