package com.jalrino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TwitterState;

/** Photos in the composer: from the gallery, from the camera, shared by another app; a failed upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposePhotoTest {

	/** The device's MediaStore as far as the app uses it: rows of image files with their orientation. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Row id n maps to index n - 1. Rows are never removed, so ids stay in step with positions
		 * in the list.
		 */
		static final List<File> files = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ids start at 1. For example, a URI ending in /1 reads index 0.
			int index = (int) ContentUris.parseId(uri) - 1;
			MatrixCursor cursor = new MatrixCursor(projection);
			// Any id past the end yields an empty cursor with the requested columns. For example,
			// id 1 against an empty list gives index 0, and 0 >= 0.
			if (index >= files.size()) {
				return cursor; // no such row, as for a removed photo
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				// Only DATA, _ID and MIME_TYPE get real values. Every other requested column,
				// orientation included, reads 0.
				row[i] = column.equals(MediaStore.MediaColumns.DATA) ? files.get(index).getPath()
						: column.equals(MediaStore.MediaColumns._ID) ? index + 1
						: column.equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/jpeg" : 0;
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file is only named here, not created. With two files already listed, the name is
			// IMG_3.jpg in the app's cache directory.
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_" + (files.size() + 1) + ".jpg");
			files.add(file);
			// The returned id is the new list size, which matches the id-to-index mapping that
			// query uses.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates and deletes report one affected row without changing anything.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	private StandInServer server;
	private TwitterAccount alice;

	@Before
	public void setUp() {
		// The list is static, so it is cleared to make ids start again at 1 for this test.
		MediaProvider.files.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A photo in the gallery: a JPEG file with its MediaStore row. */
	static Uri galleryPhoto() throws IOException {
		// The insert reaches MediaProvider.insert, which appends the file name. The newly written
		// file is therefore the last one in the list.
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		writeJpeg(MediaProvider.files.get(MediaProvider.files.size() - 1));
		return uri;
	}

	private static void writeJpeg(File file) throws IOException {
		// The 64 by 48 size is what ComposeTest later checks as the uploaded picture's width.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Closing in finally releases the stream even if compress throws.
			out.close();
		}
	}

	private void sendAndCheckTheTweetCarriesTheUpload(final SendTweet composer, String text) throws Exception {
		// Attachments are processed asynchronously, so sending before one is listed would post a
		// tweet without media.
		ComposeTest.waitFor(() -> composer.attachments.size() == 1);
		ComposeTest.type(composer, text);
		composer.send();
		ComposeTest.waitFor(composer::isFinishing);

		List<TwitterState.Media> uploads = server.twitter().media();
		assertEquals(1, uploads.size());
		assertEquals("image/jpeg", uploads.get(0).contentType);
		TwitterState.Tweet tweet = server.twitter().tweetsBy(alice.getUserId()).get(0);
		assertEquals(text, tweet.text);
		// The tweet's first media id must be the id the server gave the upload.
		assertEquals(uploads.get(0).id, (long) tweet.mediaIds.get(0));
	}

	@Test
	public void photoPickedFromTheGalleryIsUploadedAndCarriedByTheTweet() throws Exception {
		SendTweet composer = ComposeTest.open(ComposeTest.composeIntent());
		composer.findViewById(R.id.attach_photo).performClick();
		// attach_photo starts a chooser for a result. That request is captured here so its result
		// can be delivered by hand.
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		sendAndCheckTheTweetCarriesTheUpload(composer, "from the gallery");
	}

	@Test
	public void photoTakenWithTheCameraIsUploadedAndCarriedByTheTweet() throws Exception {
		SendTweet composer = ComposeTest.open(ComposeTest.composeIntent());
		composer.findViewById(R.id.take_photo).performClick();
		ShadowActivity.IntentForResult plugin = shadowOf(composer).getNextStartedActivityForResult();
		assertEquals(PluginTakePhoto.class.getName(), plugin.intent.getComponent().getClassName());

		// Setting up the plugin makes it start the camera capture and, as the files.get(0) below
		// requires, insert a MediaStore row through the provider.
		PluginTakePhoto camera = Robolectric.buildActivity(PluginTakePhoto.class, plugin.intent).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Plays the camera's part by writing the JPEG into the file of the row the plugin
		// inserted.
		writeJpeg(MediaProvider.files.get(0));
		// The camera result carries no data intent, so the plugin has to rely on its own row.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		// The plugin's result intent is handed to the composer as the answer to its take-photo
		// request.
		shadowOf(composer).receiveResult(plugin.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		sendAndCheckTheTweetCarriesTheUpload(composer, "from the camera");
	}

	@Test
	public void imageSharedFromAnotherAppIsAttached() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), SendTweet.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, galleryPhoto());
		SendTweet composer = ComposeTest.open(share);
		sendAndCheckTheTweetCarriesTheUpload(composer, "shared photo");
	}

	@Test
	public void sharedImageWithoutAMediaRowIsRefusedAndTheComposerStays() {
		// No row has been inserted, so id 1 leads to an empty cursor from the provider.
		Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), SendTweet.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		SendTweet composer = ComposeTest.open(share);
		assertFalse(composer.isFinishing());
		assertTrue(composer.attachments.isEmpty());
		assertEquals("Can't process an image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedUploadIsReportedAndNothingIsPosted() throws Exception {
		final SendTweet composer = ComposeTest.open(ComposeTest.composeIntent());
		composer.findViewById(R.id.attach_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		ComposeTest.waitFor(() -> composer.attachments.size() == 1);
		server.twitter().setRateLimitRemaining(0);

		ComposeTest.type(composer, "with a photo");
		composer.send();
		// sending turns false once the attempt ends, whether it worked or failed.
		ComposeTest.waitFor(() -> !composer.sending);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith(
				RuntimeEnvironment.getApplication().getString(R.string.alert_upload_failed)));
		assertFalse(composer.isFinishing());
		// A failed upload leaves the attachment not ready, and no tweet is posted.
		assertFalse(composer.attachments.get(0).isReady());
		assertTrue(server.twitter().tweetsBy(alice.getUserId()).isEmpty());
	}
}
