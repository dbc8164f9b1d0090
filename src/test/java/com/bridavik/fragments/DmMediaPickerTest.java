package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.net.image.TestImages;
import com.jalrino.R;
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
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandInServer;
import standin.TwitterState;

/** Picking a photo or a video from the device's media for a direct message (MediaContentHelper). */
@RunWith(RobolectricTestRunner.class)
public class DmMediaPickerTest {

	/** The device's media store, with one photo (id 7, turned 90 degrees) and one 45-second video. */
	public static class MediaStoreProvider extends ContentProvider {
		static String photoPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.MediaColumns._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Video.VideoColumns.DURATION,
					MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.RESOLUTION});
			if (uri.getPath().contains("/images/")) {
				cursor.addRow(new Object[] {photoPath, "image/png", 7, 90, null, 2048, null});
			} else {
				cursor.addRow(new Object[] {null, "video/mp4", 8, 0, 45000, 4096, "640x480"});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return uri.getPath().contains("/images/") ? "image/png" : "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private StandInServer server;
	private SingleDirectMessageFragment conversation;

	@Before
	public void setUp() throws IOException {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "alice", "Alice");
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(TestImages.png(120, 80));
		}
		MediaStoreProvider.photoPath = photo.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleDirectMessageActivity.class)
				.putExtra(SingleDirectMessageActivity.EXTRA_ACTION_SCREENNAME, "bob")
				.putExtra(SingleDirectMessageActivity.EXTRA_USER_ID, bob.id);
		SingleDirectMessageActivity activity = Robolectric.buildActivity(SingleDirectMessageActivity.class, intent).setup().get();
		TestSupport.idle();
		conversation = (SingleDirectMessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aPickedPhotoBecomesTheMessagesAttachment() {
		conversation.addImage(Uri.parse("content://media/external/images/media/7"));
		TestSupport.idle();

		LinearLayout attachments = (LinearLayout) conversation.getView().findViewById(R.id.attachments_holder);
		assertEquals(View.VISIBLE, attachments.getVisibility());
		assertEquals(1, attachments.getChildCount());
	}

	@Test
	public void aVideoOfThirtySecondsOrMoreIsRefused() {
		conversation.addVideo(Uri.parse("content://media/external/video/media/8"));
		TestSupport.idle();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_video_duration), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) conversation.getView().findViewById(R.id.attachments_holder)).getChildCount());
	}
}
