package com.bridavik.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.jalrino.activity.SendTweet;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picking a photo or video to attach: the camera or the gallery is opened from the host activity,
 * its result (handed back through {@link #onActivityResult}) goes to the attaching screen, which
 * then gets a preview of the chosen media ({@link GetImagePreviewAsyncTask}).
 */
public final class ChoosePhoto {

	private static final String TAG = "ChoosePhoto";

	public static final int REQUEST_TAKE_PHOTO = 0x71;
	public static final int REQUEST_CHOOSE_PHOTO = 0x72;
	public static final int REQUEST_CHOOSE_VIDEO = 0x73;

	/** The storage permissions the gallery and the camera's files need, in the order asked. */
	static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** The longest side of a preview, in pixels. */
	static final int PREVIEW_SIZE = 320;

	/** A screen that takes attachments. */
	public interface AttachmentInterface {
		void addImage(Uri imageUri);

		void addVideo(Uri videoUri);

		void editImage(String url);

		/** The media, with its preview, is ready to be attached. */
		void addMediaForUpload(SendTweet.MediaModel media);

		void addImageForUpload(Uri uri, String path, int orientation, int id);
	}

	private ChoosePhoto() {
	}

	public static void takePhoto(Activity activity, AttachmentInterface attachment) {
		start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
	}

	public static void choosePhoto(Activity activity, AttachmentInterface attachment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		start(activity, Intent.createChooser(intent, null), REQUEST_CHOOSE_PHOTO);
	}

	public static void chooseVideo(Activity activity, AttachmentInterface attachment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		start(activity, Intent.createChooser(intent, null), REQUEST_CHOOSE_VIDEO);
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		if (activity == null) {
			return;
		}
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			UCLogger.w(TAG, "nothing handles " + intent.getAction());
		}
	}

	/**
	 * Hands a result of the camera or the gallery to the attaching screen; other request codes
	 * are ignored.
	 */
	public static void onActivityResult(Activity activity, int requestCode, Intent data, AttachmentInterface attachment) {
		if (data == null || attachment == null) {
			return;
		}
		switch (requestCode) {
			case REQUEST_CHOOSE_PHOTO:
				if (data.getData() != null) {
					attachment.addImage(data.getData());
				}
				break;
			case REQUEST_CHOOSE_VIDEO:
				if (data.getData() != null) {
					attachment.addVideo(data.getData());
				}
				break;
			case REQUEST_TAKE_PHOTO:
				if (data.getData() != null) {
					attachment.addImage(data.getData());
				} else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
					Uri saved = save(activity, (Bitmap) data.getExtras().get("data"));
					if (saved != null) {
						attachment.addImage(saved);
					}
				}
				break;
			default:
				break;
		}
	}

	/** Keeps a camera picture that came back without a file in the app's cache. */
	private static Uri save(Activity activity, Bitmap picture) {
		File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return Uri.fromFile(file);
		} catch (IOException e) {
			UCLogger.e(TAG, "can't keep the photo", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** True when the storage permissions are granted. */
	public static boolean checkPermissions(Activity activity, AttachmentInterface attachment, boolean video) {
		if (activity == null) {
			return false;
		}
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** Asks for the storage permissions; the answer goes to the attaching fragment, if it is one. */
	public static void askForPermissions(Activity activity, AttachmentInterface attachment, int requestCode) {
		if (attachment instanceof Fragment) {
			((Fragment) attachment).requestPermissions(PERMISSIONS, requestCode);
		} else if (activity != null) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
		}
	}

	/** The file to upload for the media. */
	public static String getMediaFileName(SendTweet.MediaModel media) {
		return media.getOriginalPath();
	}

	public static void deleteFileFromMediaStore(ContentResolver resolver, File file) {
		String path = file.getAbsolutePath();
		resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + " = ?", new String[] {path});
	}

	/**
	 * A media chosen in the gallery (as MediaContentHelper reports it: id, path, orientation)
	 * becomes an attachment: a picture goes through the screen's addImageForUpload, a video gets
	 * its preview here.
	 */
	public static void addAttachment(Uri uri, int id, String filePath, int orientation, boolean isVideo,
			AttachmentInterface attachment, Activity activity) {
		if (isVideo) {
			new GetImagePreviewAsyncTask(attachment, activity, true).execute(filePath, String.valueOf(orientation),
					String.valueOf(id), uri.toString());
		} else {
			attachment.addImageForUpload(uri, filePath, orientation, id);
		}
	}

	/**
	 * Makes the preview of a chosen media (parameters: path, orientation in degrees, media id,
	 * uri) and hands the media to the attaching screen.
	 */
	public static class GetImagePreviewAsyncTask extends AsyncTask<String, Void, SendTweet.MediaModel> {
		private final AttachmentInterface attachment;
		private final Activity activity;
		private final boolean video;

		public GetImagePreviewAsyncTask(AttachmentInterface attachment, Activity activity) {
			this(attachment, activity, false);
		}

		GetImagePreviewAsyncTask(AttachmentInterface attachment, Activity activity, boolean video) {
			this.attachment = attachment;
			this.activity = activity;
			this.video = video;
		}

		@Override
		protected SendTweet.MediaModel doInBackground(String... params) {
			String path = params[0];
			int orientation = parse(params[1]);
			Uri uri = Uri.parse(params[3]);
			Bitmap preview = video ? videoPreview(path) : picturePreview(path, orientation);
			// The original file is what gets uploaded, when the message is sent.
			return new SendTweet.MediaModel(uri, path, preview, null, video, false);
		}

		@Override
		protected void onPostExecute(SendTweet.MediaModel media) {
			if (activity != null && !activity.isFinishing()) {
				attachment.addMediaForUpload(media);
			}
		}

		private static int parse(String value) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		private static Bitmap videoPreview(String path) {
			try {
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** The picture scaled down to about PREVIEW_SIZE and turned upright. */
		private static Bitmap picturePreview(String path, int orientation) {
			if (path == null) {
				return null;
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= PREVIEW_SIZE) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null || orientation == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
	}
}
