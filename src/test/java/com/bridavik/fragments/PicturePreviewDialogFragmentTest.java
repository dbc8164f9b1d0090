package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bridavik.R;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImagePreviewFragment;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.image.TestImages;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;
import standin.TwitterState;

/** The full-screen viewer a tap on a tweet's photo opens (BaseTimelineFragment.imageClicked). */
@RunWith(RobolectricTestRunner.class)
public class PicturePreviewDialogFragmentTest {

	private StandInServer server;
	private TwitterState.User bob;
	private FragmentActivity activity;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		bob = server.twitter().addUser("bob", "Bob");
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String mediaUrl(int width, int height) {
		return "https://pbs.twimg.com/media/" + server.twitter().addMedia(bob.id, TestImages.png(width, height), "image/png").id + ".jpg";
	}

	private PicturePreviewDialogFragment show(PicturePreviewDialogFragment viewer) {
		viewer.show(activity.getSupportFragmentManager(), "PicturePreviewDialogFragment");
		TestSupport.idle();
		return viewer;
	}

	@Test
	public void showsThePhotoZoomableAndSavesIt() {
		PicturePreviewDialogFragment viewer = show(new PicturePreviewDialogFragment(mediaUrl(640, 480)));

		ImagePreviewFragment preview = (ImagePreviewFragment) viewer.getChildFragmentManager().findFragmentByTag("preview");
		String localPath = preview.getLocalPath();
		assertNotNull(localPath);
		SubsamplingScaleImageView picture = (SubsamplingScaleImageView) viewer.getDialog().findViewById(R.id.lp_imgpreview);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(5f, picture.getMaxScale(), 0f);
		assertEquals(View.GONE, viewer.getDialog().findViewById(R.id.preview_loading).getVisibility());

		View save = viewer.getDialog().findViewById(R.id.preview_save);
		assertTrue(save.isEnabled());
		save.performClick();
		TestSupport.idle();
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Bridavik/" + ImageCache2.getStringHash(localPath) + ".jpg");
		assertEquals(new File(localPath).length(), saved.length());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_copy_ok), ShadowToast.getTextOfLatestToast());

		viewer.getDialog().findViewById(R.id.preview_close).performClick();
		TestSupport.idle();
		assertFalse(viewer.isAdded());
	}

	@Test
	public void severalPhotosArePagedThrough() {
		String first = mediaUrl(320, 240);
		String second = mediaUrl(240, 320);
		PicturePreviewDialogFragment viewer = show(new PicturePreviewDialogFragment(new ArrayList<>(Arrays.asList(first, second))));

		GalleryPreviewFragment gallery = (GalleryPreviewFragment) viewer.getChildFragmentManager().findFragmentByTag("preview");
		ViewPager pager = (ViewPager) viewer.getDialog().findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(first, gallery.geCurrenttUrl());
		assertNotNull(gallery.getLocalPath());

		pager.setCurrentItem(1);
		TestSupport.idle();
		assertEquals(second, gallery.geCurrenttUrl());
		assertNotNull(gallery.getLocalPath());
		assertTrue(viewer.getDialog().findViewById(R.id.preview_save).isEnabled());
	}
}
