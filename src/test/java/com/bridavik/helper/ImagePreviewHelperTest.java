/*
 * Checks ImagePreviewHelper's mapping from a link to a RemoteImage. Twitter media and
 * direct-message pictures get sized variants, page links of known sites map to their picture
 * addresses, and other links yield the shared EMPTY_REMOTE_IMAGE. The recognisers for video sites
 * and Flickr links, and Flickr id extraction, are checked as well.
 */
package com.bridavik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which links are media, and the picture addresses each kind maps to. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewHelperTest {

	@Test
	public void twitterMediaGetsSizedAddressesAndAlternates() {
		// A media picture gets ":thumb" for the preview, ":medium" for the full image, an
		// alternate on the older host without "/media", and the link itself as source.
		ImagePreviewHelper.RemoteImage image = ImagePreviewHelper.getPreviewImage("https://pbs.twimg.com/media/12345.jpg", 200);
		assertEquals("https://pbs.twimg.com/media/12345.jpg:thumb", image.getPreviewUrl());
		assertEquals("https://pbs.twimg.com/media/12345.jpg:medium", image.getFullImageUrl());
		assertEquals("https://p.twimg.com/12345.jpg", image.getAlternateFullImageUrl());
		assertEquals("https://pbs.twimg.com/media/12345.jpg", image.getSourceUrl());

		// A direct-message picture gets ":small" for the preview while the full image is the link
		// unchanged.
		String dm = "https://ton.twitter.com/1.1/ton/data/dm/1/2/abc.jpg";
		assertEquals(dm + ":small", ImagePreviewHelper.getPreviewImage(dm, 200).getPreviewUrl());
		assertEquals(dm, ImagePreviewHelper.getPreviewImage(dm, 200).getFullImageUrl());
	}

	@Test
	public void pageLinksMapToTheirSitesPictures() {
		// The post id is moved to the short Instagram host, with "size=t" for the preview and
		// "size=l" for the full image.
		ImagePreviewHelper.RemoteImage instagram = ImagePreviewHelper.getPreviewImage("https://instagram.com/p/BxYz12/", 200);
		assertEquals("http://instagr.am/p/BxYz12/media/?size=t", instagram.getPreviewUrl());
		assertEquals("http://instagr.am/p/BxYz12/media/?size=l", instagram.getFullImageUrl());
		// The video id is the "v" value, cut at the next "&", so "abcDEF" loses "&t=5"; a short
		// link takes the id from the path, cut at "?".
		ImagePreviewHelper.RemoteImage youtube = ImagePreviewHelper.getPreviewImage("https://www.youtube.com/watch?v=abcDEF&t=5", 200);
		assertEquals("http://img.youtube.com/vi/abcDEF/default.jpg", youtube.getPreviewUrl());
		assertEquals("http://img.youtube.com/vi/abcDEF/0.jpg", youtube.getFullImageUrl());
		assertEquals("http://img.youtube.com/vi/xyz/0.jpg", ImagePreviewHelper.getPreviewImage("https://youtu.be/xyz?t=3", 200).getFullImageUrl());
		assertEquals("https://vine.co/v/eH7aP2", ImagePreviewHelper.getPreviewImage("https://vine.co/v/eH7aP2", 200).getFullImageUrl());
		assertEquals("http://yfrog.com/abc:small", ImagePreviewHelper.getPreviewImage("http://yfrog.com/abc", 200).getPreviewUrl());
		assertEquals("http://twitpic.com/show/large/x1", ImagePreviewHelper.getPreviewImage("http://twitpic.com/x1", 200).getFullImageUrl());
		// A link ending in an image file is its own preview.
		assertEquals("https://example.com/a.png", ImagePreviewHelper.getPreviewImage("https://example.com/a.png", 200).getPreviewUrl());
	}

	@Test
	public void otherLinksAreNoMedia() {
		// A plain page, an empty string, and even a media link with size 0 all return the same
		// EMPTY_REMOTE_IMAGE instance.
		assertSame(ImagePreviewHelper.EMPTY_REMOTE_IMAGE, ImagePreviewHelper.getPreviewImage("https://example.com/article", 200));
		assertSame(ImagePreviewHelper.EMPTY_REMOTE_IMAGE, ImagePreviewHelper.getPreviewImage("", 200));
		assertSame(ImagePreviewHelper.EMPTY_REMOTE_IMAGE, ImagePreviewHelper.getPreviewImage("https://pbs.twimg.com/media/1.jpg", 0));
		assertNull(ImagePreviewHelper.EMPTY_REMOTE_IMAGE.getSourceUrl());
	}

	@Test
	public void videoAndFlickrLinksAreRecognised() {
		assertTrue(ImagePreviewHelper.isYoutubeVideo("https://youtu.be/xyz"));
		assertTrue(ImagePreviewHelper.isPosiblePeriscopeVideo("https://www.pscp.tv/w/abc"));
		assertTrue(ImagePreviewHelper.isPosibleMobyVideo("http://moby.to/abc"));
		assertTrue(ImagePreviewHelper.isPosibleVineVideo("https://vine.co/v/abc"));
		assertTrue(ImagePreviewHelper.isPosibleInstagramVideo("https://instagram.com/p/abc"));
		// The vine check goes by the host, so "vine" in the path alone is not enough.
		assertFalse(ImagePreviewHelper.isPosibleVineVideo("https://example.com/vine"));
		assertTrue(ImagePreviewHelper.isFlickr("https://flic.kr/p/2"));
		// The photo id is the path part after the user name, with what follows it dropped.
		assertEquals("12345", ImagePreviewHelper.extractFlickrPhotoID("https://www.flickr.com/photos/someone/12345/in/set"));
	}
}
