/*
 * Tests adding media to a direct message. A camera photo goes out with the message, while a video
 * or a picked picture is refused before it becomes an attachment. A small content provider is
 * registered under the media store authority. It answers queries with one video row, or with no
 * rows when registered under a documents authority. setUp registers that provider, signs alice in,
 * makes bob follow her and opens the conversation with bob.
 */
package com.bridavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridavik.SingleDirectMessageActivity;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.TwitterState;

/** A photo from the camera or a video from the device's media for a direct message (MediaContentHelper). */
@RunWith(RobolectricTestRunner.class)
public class DmMediaPickerTest {

	/** The device's media store, with one 45-second video; as the picker's documents provider it has no rows. */
	public static class MediaStoreProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any query gets the same cursor whatever the URI, projection or selection. The one
			// row has id 8, a null file path, and a duration of 45000 ms, that is 45 seconds.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.MediaColumns._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Video.VideoColumns.DURATION,
					MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.RESOLUTION});
			// Under an authority ending in ".documents" the cursor stays empty, so a document
			// looked up there has no row.
			if (uri.getAuthority().endsWith(".documents")) {
				return cursor;
			}
			cursor.addRow(new Object[] {null, "video/mp4", 8, 0, 45000, 4096, "640x480"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports the type video/mp4.
			return "video/mp4";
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
	private SingleDirectMessageActivity activity;
	private SingleDirectMessageFragment conversation;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		long alice = TestSupport.signIn(server, "alice", "Alice").getUserId();
		TwitterState.User bob = server.twitter().addUser("bob", "Bob");
		// Bob follows alice, which a message to him needs, as the refused-reply case in the
		// messages tests shows.
		server.twitter().follow(bob.id, alice);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleDirectMessageActivity.class)
				.putExtra(SingleDirectMessageActivity.EXTRA_ACTION_SCREENNAME, "bob")
				.putExtra(SingleDirectMessageActivity.EXTRA_USER_ID, bob.id);
		activity = Robolectric.buildActivity(SingleDirectMessageActivity.class, intent).setup().get();
		TestSupport.idle();
		conversation = (SingleDirectMessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aPhotoTakenWithTheCameraIsSentWithTheMessage() {
		// Both storage permissions are granted before the photo button is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.bottom_take_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take photo"
		// The first choice must start the image-capture action for a result. The test then answers
		// that request itself.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app hands back its picture, which ChoosePhoto keeps as a file:// URI
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));
		// The returned 120×80 bitmap arrives under the "data" extra. Idling lets it become an
		// attachment before the message is sent.
		TestSupport.idle();

		((EditText) activity.findViewById(R.id.updateText)).setText("from the camera");
		activity.findViewById(R.id.update).performClick();
		TestSupport.idle();
		// The only message on the server is the one just sent, and its uploaded media is stored
		// with the JPEG content type.
		TwitterState.DirectMessage sent = server.twitter().messages().get(0);
		assertEquals("from the camera", sent.text);
		assertEquals("image/jpeg", server.twitter().media(sent.mediaId).contentType);
	}

	@Test
	public void aVideoOfThirtySecondsOrMoreIsRefused() {
		// Id 8 matches the provider's row, whose 45-second duration makes addVideo show the
		// duration alert and add no attachment view.
		conversation.addVideo(Uri.parse("content://media/external/video/media/8"));
		TestSupport.idle();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_video_duration), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) conversation.getView().findViewById(R.id.attachments_holder)).getChildCount());
	}

	@Test
	public void aPickedPictureThatIsGoneIsRefused() {
		// Registering the provider under the documents authority makes the lookup return no rows.
		// The picked image cannot be read, so a toast appears and no attachment is added.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "com.android.providers.media.documents");
		conversation.addImage(Uri.parse("content://com.android.providers.media.documents/document/image%3A9"));
		TestSupport.idle();

		assertEquals("Can't process an image", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) conversation.getView().findViewById(R.id.attachments_holder)).getChildCount());
	}
}
