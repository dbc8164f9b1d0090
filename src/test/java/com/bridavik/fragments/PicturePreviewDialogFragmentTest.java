/*
 * Drives the full-screen picture viewer end to end under Robolectric. Each test seeds the server
 * with a tweet by bob, whom the signed-in account follows from setUp. It then builds the main
 * activity, taps the first home timeline row's picture through tapPictureOf, and inspects the
 * PicturePreviewDialogFragment found by its tag. The viewer's child fragment tagged "preview" sets
 * what is checked: an ImagePreviewFragment for one photo, a GalleryPreviewFragment for several,
 * and a VideoPreviewFragment for a video link with no media.
 */
package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bridavik.R;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImagePreviewFragment;
import com.bridavik.fragments.preview.VideoPreviewFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.TestImages;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalrino.BridavikMain;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.LinkPreviewHost;
import standin.StandInServer;
import standin.TwitterState;

/** The full-screen viewer a tap on a tweet's picture in the home timeline opens (BaseTimelineFragment.imageClicked). */
@RunWith(RobolectricTestRunner.class)
public class PicturePreviewDialogFragmentTest {

	/**
	 * Started fresh in setUp and stopped in tearDown, so no user, tweet or media survives from one
	 * test to the next.
	 */
	private StandInServer server;
	/**
	 * Author of every tweet and photo these tests create.
	 */
	private TwitterState.User bob;

	@Before
	public void setUp() {
		// The server has to be running before signIn, which is given it to create and sign in the
		// account.
		server = TestSupport.startServer();
		bob = server.twitter().addUser("bob", "Bob");
		TwitterAccount alice = TestSupport.signIn(server, "alice", "Alice");
		server.twitter().follow(alice.getUserId(), bob.id);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Uploads a generated PNG of the given size as bob's media and returns its id, the value
	 * postTweet's media list and the gallery's URL checks refer to.
	 */
	private long photo(int width, int height) {
		return server.twitter().addMedia(bob.id, TestImages.png(width, height), "image/png").id;
	}

	/** Bob tweets; alice opens the app and taps the picture of the tweet in her home timeline. */
	private PicturePreviewDialogFragment tapPictureOf(String text, List<Long> media) {
		// Posted before the activity is built, so the first timeline load already holds it and it
		// is the newest row.
		server.twitter().postTweet(bob.id, text, 0, 0, null, null, null, media);
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		// Lets the timeline load finish; without it the list could still be empty when its rows
		// are read.
		TestSupport.idle();
		// If no HomeTimelineFragment is attached, nothing is clicked, findFragmentByTag returns
		// null, and the test fails on first use of the result.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof HomeTimelineFragment) {
				ListView list = ((HomeTimelineFragment) fragment).getListView();
				// A Robolectric ListView lays out no children by itself; populateItems creates
				// them so getChildAt(0) is not null.
				shadowOf(list).populateItems();
				list.getChildAt(0).findViewById(R.id.tweet_image_container).performClick();
				break;
			}
		}
		// Lets the dialog transaction and the picture load complete before the caller inspects the
		// viewer.
		TestSupport.idle();
		return (PicturePreviewDialogFragment) main.getSupportFragmentManager().findFragmentByTag("PicturePreviewDialogFragment");
	}

	@Test
	public void showsThePhotoZoomableAndSavesIt() {
		PicturePreviewDialogFragment viewer = tapPictureOf("A picture", Collections.singletonList(photo(640, 480)));

		ImagePreviewFragment preview = (ImagePreviewFragment) viewer.getChildFragmentManager().findFragmentByTag("preview");
		// The saved copy's file name below is derived from this path, so it must be set once
		// loading is done.
		String localPath = preview.getLocalPath();
		assertNotNull(localPath);
		SubsamplingScaleImageView picture = (SubsamplingScaleImageView) viewer.getDialog().findViewById(R.id.lp_imgpreview);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The zoomable view must allow scaling up to 5 times.
		assertEquals(5f, picture.getMaxScale(), 0f);
		assertEquals(View.GONE, viewer.getDialog().findViewById(R.id.preview_loading).getVisibility());

		View save = viewer.getDialog().findViewById(R.id.preview_save);
		assertTrue(save.isEnabled());
		// Saving writes a copy under the external storage's pictures folder, named by
		// ImageCache2.getStringHash of the local path plus ".jpg"; equal lengths show the whole
		// file was copied.
		save.performClick();
		TestSupport.idle();
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Bridavik/" + ImageCache2.getStringHash(localPath) + ".jpg");
		assertEquals(new File(localPath).length(), saved.length());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_copy_ok), ShadowToast.getTextOfLatestToast());

		// Closing has to remove the dialog fragment, which isAdded reports once the transaction
		// has run after idle.
		viewer.getDialog().findViewById(R.id.preview_close).performClick();
		TestSupport.idle();
		assertFalse(viewer.isAdded());
	}

	@Test
	public void aTweetsSeveralPhotosArePagedThrough() {
		// The order of ids in the media list is the order of the pager's pages.
		long first = photo(320, 240);
		long second = photo(240, 320);
		PicturePreviewDialogFragment viewer = tapPictureOf("Two pictures", Arrays.asList(first, second));

		GalleryPreviewFragment gallery = (GalleryPreviewFragment) viewer.getChildFragmentManager().findFragmentByTag("preview");
		ViewPager pager = (ViewPager) viewer.getDialog().findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The current page's address carries "/media/<id>.", which tells which photo is shown,
		// here the first.
		assertTrue(gallery.geCurrenttUrl().contains("/media/" + first + "."));
		assertNotNull(gallery.getLocalPath());

		swipeLeft(pager);
		assertTrue(gallery.geCurrenttUrl().contains("/media/" + second + "."));
		assertNotNull(gallery.getLocalPath());
		assertTrue(viewer.getDialog().findViewById(R.id.preview_save).isEnabled());
	}

	/** A finger drawn from right to left across the pager. */
	private static void swipeLeft(View pager) {
		// For a pager 1000 wide the finger goes down at x 900 and moves 20 times by 40, reaching
		// 100. The last move and the up event are both at 100, 10 ms apart, so the drag covers 80%
		// of the width.
		long time = SystemClock.uptimeMillis();
		float x = pager.getWidth() * 0.9f, y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.04f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
		// Lets the pager settle on the new page before the caller reads the current URL.
		TestSupport.idle();
	}

	@Test
	public void anInstagramVideoLinkPlaysItsVideo() {
		// The last argument is true, so the post has a video for the viewer to play.
		server.previews().addPost(LinkPreviewHost.INSTAGRAM, "BxYz12", true);
		// No media is attached, so the tapped picture comes from the link's preview and the viewer
		// picks a video preview.
		PicturePreviewDialogFragment viewer = tapPictureOf("Watch https://instagram.com/p/BxYz12/", Collections.<Long>emptyList());

		assertTrue(viewer.getChildFragmentManager().findFragmentByTag("preview") instanceof VideoPreviewFragment);
		// Reads the view's private mUri field by reflection to see which source it was given to
		// play.
		Object playing = ReflectionHelpers.getField(viewer.getDialog().findViewById(R.id.preview_video), "mUri");
		// resolveUrl is applied to the expected address too, so it matches whatever address the
		// app asked for.
		assertEquals(Uri.parse(NetworkManager.resolveUrl("https://instagr.am/p/BxYz12/media/video.mp4")), playing);
	}
}
