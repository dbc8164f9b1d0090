/*
 * Turns a media URI picked by the user into a local file path, or a cached copy of its bytes, and
 * reports the outcome through a MediaHandlerListener. handleMediaSelection is the entry point. It
 * queries the URI and holds videos to duration, resolution and size limits through
 * checkVideoParams and isInvalidVideo. It then either passes a known path straight to
 * listener.result or hands the URI to downloadMedia. downloadMedia picks a file extension from
 * MIME lookups, rejects BMP and non-media types, and starts GetBitmapFileTask. That task copies
 * the content into a cache directory while showing a progress dialog, then reports the copy's
 * path.
 */
package com.solronex.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import android.os.AsyncTask;
import com.bridavik.R;
import com.bridavik.net.NetworkManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Holds no state of its own: every method is static, and the only per-request state lives in each
 * GetBitmapFileTask instance.
 */
public class MediaContentHelper {
    private final static String TAG = "MediaContentHelper";

    /**
     * Failure codes passed to MediaHandlerListener.fail. isInvalidVideo raises the duration,
     * resolution, small-resolution and size codes. REASON_OTHER covers BMP input, non-media MIME
     * types and a document lookup whose path column is null.
     */
    public static final int REASON_RESOLUTION = 1;
    public static final int REASON_SIZE = 2;
    public static final int REASON_DURATION = 3;
    public static final int REASON_OTHER = 4;
    public static final int REASON_SMALL_RESOLUTION = 5;

    /**
     * The authority checks compare URI authorities. The ones using contains also match longer
     * authorities that embed the given text, so the URI must carry a non-null authority.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isEsFileExplorerDoc(Uri uri) {
        return "com.estrongs.files".equals(uri.getAuthority());
    }

    public static boolean isGoogleDriveDocument(Uri uri) {
        return uri.getAuthority().contains("com.google.android.apps.docs");
    }

    public static boolean isDropBoxDriveDocument(Uri uri) {
        return uri.getAuthority().contains("com.dropbox.android.FileCache");
    }

    /**
     * Prefers the provider's mime_type column. When the resolver returns no cursor, it looks for
     * ".gif" in the lowercased last path segment instead, so "IMG_1.GIF" counts. Any exception
     * yields false.
     */
    public static boolean isGif(Activity ctx, Uri uri) {
        try {
            String imagemMimeType = null;
            String[] projection = {"mime_type"};
            Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                if (uri != null) {
                    String urlImage = uri.getLastPathSegment();
                    return (urlImage != null) && (urlImage.length() > 0) && (urlImage.toLowerCase().contains(".gif"));
                }
            } else {
                // Checking both the row and the column index means an empty cursor, or a provider
                // without a mime_type column, leaves the type null and the answer false.
                boolean hasRow = cursor.moveToFirst();
                int fileTypeIndex = cursor.getColumnIndex(projection[0]);
                if (hasRow && fileTypeIndex >= 0) {
                    imagemMimeType = cursor.getString(fileTypeIndex);
                }
                cursor.close();
                if (imagemMimeType != null) {
                    if (imagemMimeType.startsWith("image/gif")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }

        return false;
    }

    /**
     * Tries three ways in turn: the provider's MIME type, then name patterns through
     * isVideoViaPath, then, only when the query throws SecurityException, direct inspection of the
     * file.
     */
    public static boolean isVideo(Activity ctx, Uri uri) {
        Cursor cursor = null;
        try {
            String imagemMimeType = null;
            String[] projection = {"mime_type"};
            cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            // With no cursor, the answer rests only on the name patterns of the last path segment.
            if (cursor == null && uri != null) {
                return isVideoViaPath(uri);
            }
            boolean hasRow = cursor.moveToFirst();
            int fileTypeIndex = cursor.getColumnIndex(projection[0]);
            if (hasRow && fileTypeIndex >= 0) {
                imagemMimeType = cursor.getString(fileTypeIndex);
            }
            cursor.close();

            if (imagemMimeType != null && imagemMimeType.startsWith("video/")) {
                return true;
            }

            // A MIME type that is present but not video still falls through to the name check, so
            // a segment such as "VID_0001" is treated as video even if the provider reports a
            // generic type.
            return isVideoViaPath(uri);

        } catch (SecurityException e) {
            // Without permission to query, inspect the file on external storage directly
            if (uri.toString().contains("/storage/emulated/0")) {
                String path = "/storage/emulated/0" + uri.toString().split("/storage/emulated/0")[1];
                String mimetype = getMimeType(path);
                if (mimetype != null && mimetype.startsWith("video/")) return true;
                // When the extension gives no video MIME type, the container's tracks are probed.
                // The first track whose MIME starts with "video/" decides, and an audio-only file
                // returns false.
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(path);
                    int count = extractor.getTrackCount();
                    for (int i = 0; i < count; i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String value = format.getString(MediaFormat.KEY_MIME);
                        if (value.startsWith("video/")) {
                            return true;
                        }
                    }

                } catch (IOException ioe) {
                    e.printStackTrace();
                } finally {
                    // Releasing in finally frees the native extractor whether probing succeeded,
                    // threw or returned early.
                    extractor.release();
                }
            }

            return false;

        } finally {
            // Closes the cursor if an exception escaped between the query and the explicit close.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Maps the URL's extension through the platform table, so ".../clip.mp4" gives extension "mp4"
     * and type "video/mp4". It returns null when the table has no entry for the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Case-insensitive substring match on the last path segment for "vid_", ".mp4" or ".flv". A
     * null or empty segment gives false.
     */
    private static boolean isVideoViaPath(Uri uri) {
        String urlImage = uri.getLastPathSegment();
        return (urlImage != null) && (urlImage.length() > 0) &&
                ((urlImage.toLowerCase().contains("vid_")) || (urlImage.toLowerCase().contains(".mp4")) || (urlImage.toLowerCase().contains(".flv")));
    }

    /**
     * Despite its name, returns a file suffix rather than a MIME type. A provider type "image/png"
     * gives ".png", and the default is ".jpg". With no cursor, it returns the whole last path
     * segment, such as "photo.bmp".
     */
    public static String getMimeType(Activity ctx, Uri uri) {
        String imagemMimeType = ".jpg";
        try {
            String[] projection = {"mime_type"};
            Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                if (uri != null) {
                    String urlImage = uri.getLastPathSegment();
                    if ((urlImage != null) && (urlImage.length() > 0)) {
                        imagemMimeType = urlImage;
                    }
                }
            } else {
                boolean hasRow = cursor.moveToFirst();
                int fileTypeIndex = cursor.getColumnIndex(projection[0]);
                String mimeType = null;
                if (hasRow && fileTypeIndex >= 0) {
                    mimeType = cursor.getString(fileTypeIndex);
                }
                cursor.close();
                if (mimeType != null) {
                    // Takes the subtype after the slash, so "video/mp4" becomes ".mp4". A type
                    // without a slash throws inside the try, and the method returns ".jpg".
                    imagemMimeType = "." + mimeType.split("/")[1];
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
        return imagemMimeType;
    }

    /**
     * Rejects input in a fixed order: empty URI (toast only), BMP by provider type, BMP by
     * document path, then a non-media top-level type. Only after these does it start the copy. ctx
     * must be an Activity because of the cast below.
     */
    private static void downloadMedia(Uri url, int id, MediaHandlerListener listener, Context ctx, boolean isVideo) {
        if ((url == null) || (url.toString().length() <= 0)) {
            Toast.makeText(ctx, "Can't process an image", Toast.LENGTH_SHORT).show();
            return;
        }

        Activity activity = (Activity) ctx;

        if (getMimeType(activity, url).equals(".bmp")) {
            listener.fail(REASON_OTHER);
            return;
        }

        String imagemMimeType = null;
        if (isMediaDocument(url)) {
            // For media documents, the extension comes from the real file path, so
            // "/sdcard/DCIM/a.png" gives ".png". Otherwise it falls back to the GIF check, with
            // ".jpg" as the default.
            String filePath = getFilePathFromDocument(ctx, url, isVideo);
            if (filePath != null)
                imagemMimeType = filePath.substring(filePath.lastIndexOf("."));
        }

        if (imagemMimeType == null)
            imagemMimeType = isGif(activity, url) ? ".gif" : ".jpg";

        if (imagemMimeType.equals(".bmp")) {
            listener.fail(REASON_OTHER);
            return;
        }

        // A null type from getType counts as media, so only a known non-media type such as
        // "application/pdf" fails here.
        String mimeType = ctx.getContentResolver().getType(url);
        boolean mediaType = true;
        if (mimeType != null) {
            String type = mimeType.split("/")[0];
            mediaType = type.equals("image") || type.equals("video") || type.equals("audio");
        }

        if (!mediaType) {
            listener.fail(REASON_OTHER);
            return;
        }

        // Builds a unique cache name from a prefix, the current milliseconds and a suffix, for
        // example "ec_tmp_media_1700000000000.mp4" for a video. The four arguments must keep this
        // order and these types, because doInBackground casts them by position.
        new GetBitmapFileTask(ctx, listener).execute("ec_tmp_media_" + System.currentTimeMillis() + (isVideo(activity, url) ? getMimeType(activity, url) : imagemMimeType), url, id, isVideo);
    }

    /**
     * Image-only shortcut: same checks and copy, with isVideo forced to false.
     */
    private static void downloadMedia(Uri url, int id, MediaHandlerListener listener, Context ctx) {
        downloadMedia(url, id, listener, ctx, false);
    }

    /**
     * Differs from the isVideo overload: it skips the top-level MIME check, uses the "ec_tmp_img_"
     * prefix and always reports isVideo as false.
     */
    private static void downloadMedia(Uri uri, int id, MediaHandlerListener listener, Context ctx, String filePath) {
        if ((uri == null) || (uri.toString().length() <= 0)) {
            Toast.makeText(ctx, "Can't process an image", Toast.LENGTH_SHORT).show();
            return;
        }

        Activity activity = (Activity) ctx;

        if (getMimeType(activity, uri).equals(".bmp")) {
            listener.fail(REASON_OTHER);
            return;
        }

        String imagemMimeType = null;
        if (isMediaDocument(uri)) {
            String filePathFile = getFilePathFromDocument(ctx, uri, false);
            if (filePathFile != null)
                imagemMimeType = filePathFile.substring(filePathFile.lastIndexOf("."));
        }

        if (imagemMimeType == null)
            imagemMimeType = isGif(activity, uri) ? ".gif" : ".jpg";

        if (imagemMimeType.equals(".bmp")) {
            listener.fail(REASON_OTHER);
            return;
        }

        new GetBitmapFileTask(ctx, listener).execute("ec_tmp_img_" + System.currentTimeMillis() + imagemMimeType, uri, id, false);
    }

    static public VideoInfo retriveVideoDurationFromVideo(String videoPath) throws Throwable {
        if (videoPath == null) {
            return null;
        }
        if (videoPath.startsWith("file:/")) {
            videoPath = videoPath.replace("file:/", "");
        }

        File file = new File(videoPath);
        // Opened before the try, so a missing file throws FileNotFoundException unwrapped, while
        // later failures are rethrown as a Throwable with the original message appended.
        FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(inputStream.getFD());

            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            long size = file.length();
            // A missing metadata key yields null, and parseLong then throws, so an unreadable file
            // never produces a partial VideoInfo.
            return new VideoInfo(size, Long.parseLong(width), Long.parseLong(height), Long.parseLong(time));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoDurationFromVideo(String videoPath)" + e.getMessage());
        } finally {
            inputStream.close();
            if (mediaMetadataRetriever != null) mediaMetadataRetriever.release();
        }
    }

    /**
     * Only projection positions 0 (path column), 2 (id column) and 3 (orientation column) are
     * read, each guarded by the array length. The cursor itself is queried with every column. A
     * null cursor leads to the video check or an image copy. Otherwise a known path is reported
     * directly and provider-backed URIs are copied.
     */
    public static void handleMediaSelection(Uri uri, String[] projection, boolean isVideo, Context ctx, final MediaHandlerListener listener, String filePath) {
        uri = (uri.toString().startsWith("content://com.android.gallery3d.provider")) ? Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")) : uri;

        Cursor cursor = null;
        try {
            // A query that throws is treated the same as one returning no cursor.
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            if (isVideo((Activity) ctx, uri)) {
                VideoInfo videoInfo = null;
                try {
                    // Limits are enforced only when metadata could be read. If retrieval fails,
                    // videoInfo stays null and the video is still accepted below with id -1 and
                    // orientation 0.
                    videoInfo = retriveVideoDurationFromVideo(isEsFileExplorerDoc(uri) ? uri.getPath() : uri.toString());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (videoInfo != null && isInvalidVideo(listener, videoInfo)) {
                    return;
                }
                listener.result(uri, isEsFileExplorerDoc(uri) ? uri.getPath() : uri.toString(), -1, 0, isVideo);
            } else {
                downloadMedia(uri, -1, listener, ctx, filePath);
            }
        } else {
            boolean hasRow = cursor.moveToFirst();

            int idIndex = 0;
            int orientationIndex = 0;
            String path = null;

            // Each column is read only when the row exists, the projection is long enough and the
            // column is present. Otherwise path stays null, id stays -1 and orientation stays 0.
            if (hasRow && (projection.length > 0) && ((idIndex = cursor.getColumnIndex(projection[0])) >= 0)) {
                path = cursor.getString(idIndex);
            }

            int id = -1;
            if (hasRow && (projection.length > 2) && ((idIndex = cursor.getColumnIndex(projection[2])) >= 0)) {
                id = cursor.getInt(idIndex);
            }

            int orientation = 0;
            if (hasRow && (projection.length > 3) && ((orientationIndex = cursor.getColumnIndex(projection[3])) >= 0)) {
                orientation = cursor.getInt(orientationIndex);
            }

            cursor.close();

            // The isVideo flag from the caller, not a MIME check, decides whether the limits apply
            // here.
            if (isVideo) {
                VideoInfo videoInfo = null;
                try {
                    videoInfo = checkVideoParams(ctx, uri, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (videoInfo != null && isInvalidVideo(listener, videoInfo)) {
                    return;
                }
            }

            // These authorities are always copied into the cache, even when a path column was
            // found. This includes any URI whose text contains "provider" but not the platform
            // media provider.
            if (uri.toString().startsWith("content://com.google.android.gallery3d") ||
                    uri.toString().startsWith("content://com.sec.android.app.sbrowser.FileProvider") ||
                    uri.toString().startsWith("content://com.android.chrome.FileProvider") ||
                    isDropBoxDriveDocument(uri) ||
                    isGoogleDriveDocument(uri) ||
                    isExternalStorageDocument(uri) ||
                    uri.getAuthority().equals("com.microsoft.skydrive.content.external") ||
                    (uri.toString().contains("provider") && !uri.toString().contains("com.android.providers.media"))) {
                downloadMedia(uri, id, listener, ctx, isVideo);
            } else if (path != null) {
                listener.result(uri, path, id, orientation, isVideo);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (isGoogleDriveDocument(uri) || isDropBoxDriveDocument(uri))
                        downloadMedia(uri, id, listener, ctx);

                    // A document id such as "image:1234" becomes "1234". An id without a colon
                    // makes the index throw, and the whole id is kept. If no id was read from the
                    // cursor, a numeric id2 becomes the id and a non-numeric one becomes the path.
                    String id2 = DocumentsContract.getDocumentId(uri);
                    try {
                        id2 = id2.split(":")[1];
                    } catch (Exception ex) {
                    }

                    if (id <= 0) {
                        try {
                            id = Integer.parseInt(id2);
                        } catch (Exception ex) {
                            path = id2;
                        }
                    }

                    if (path == null) {
                        // Looks up the data column by _ID in the table that matches the document:
                        // public downloads, the image/video/audio table named by the document
                        // type, or images/videos by the isVideo flag.
                        projection = (isVideo) ? new String[]{MediaStore.Video.Media.DATA} : new String[]{MediaStore.Images.Media.DATA};
                        String selection = BaseColumns._ID + "=?";
                        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if (isDownloadsDocument(uri)) {
                            contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id2));
                        } else if (isMediaDocument(uri)) {
                            final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                            final String type = split[0];
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                        } else {
                            contentUri = (isVideo) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }

                        Cursor cursorDocument = ctx.getContentResolver().query(contentUri, projection, selection, new String[]{id2}, null);
                        int columnIndex = cursorDocument.getColumnIndex(projection[0]);
                        // Starts as the empty string, so a query with no row still reports ""
                        // through result. Only a null column value leads to fail.
                        String imagePath = "";
                        if (cursorDocument.moveToFirst()) {
                            imagePath = cursorDocument.getString(columnIndex);
                        }
                        cursorDocument.close();

                        if (imagePath != null) {
                            listener.result(uri, imagePath, id, orientation, isVideo);
                        } else {
                            listener.fail(REASON_OTHER);
                        }
                    } else {
                        listener.result(uri, path, id, orientation, isVideo);
                    }
                }
            }
        }
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.externalstorage.documents");
    }

    /**
     * Resolves a document URI to a filesystem path. "raw:/storage/emulated/0/Download/a.jpg"
     * returns the part after "raw:". "primary:DCIM/a.jpg" becomes the external storage directory
     * plus "/DCIM/a.jpg". Other ids are looked up by their numeric part in MediaStore. It returns
     * null below KitKat or when no row or cursor comes back.
     */
    private static String getFilePathFromDocument(Context ctx, Uri uri, boolean isVideo) {
        String filePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String docId = DocumentsContract.getDocumentId(uri);

            if (!TextUtils.isEmpty(docId)) {
                if (docId.startsWith("raw:")) {
                    return docId.replaceFirst("raw:", "");
                }
            }
            String[] split = docId.split(":");
            String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                try {
                    // A document id without a colon keeps its full text as the lookup key.
                    docId = split[1];
                } catch (Exception ex) {
                }
            }

            String[] projection = (isVideo) ? new String[]{MediaStore.Video.Media.DATA} : new String[]{MediaStore.Images.Media.DATA};
            String selection = BaseColumns._ID + "=?";

            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (isDownloadsDocument(uri)) {
                contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
            } else if (isMediaDocument(uri)) {
                final String[] split1 = DocumentsContract.getDocumentId(uri).split(":");
                final String type1 = split1[0];
                if ("image".equals(type1)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type1)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type1)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
            } else {
                contentUri = (isVideo) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            Cursor cursorDocument = ctx.getContentResolver().query(contentUri, projection, selection, new String[]{docId}, null);
            if (cursorDocument != null) {
                int columnIndex = cursorDocument.getColumnIndex(projection[0]);
                if (cursorDocument.moveToFirst()) {
                    filePath = cursorDocument.getString(columnIndex);
                }
                cursorDocument.close();
            }
        }
        return filePath;
    }

    /**
     * Checks run in a fixed order and only the first violated limit is reported. For example, a 10
     * s 1920x1080 clip fails with REASON_RESOLUTION before size is checked. Bounds: duration under
     * 30000 ms, width at most 1280, height at most 1024, each side at least 32, size under
     * 15728640 bytes.
     */
    private static boolean isInvalidVideo(final MediaHandlerListener listener, @NonNull VideoInfo videoInfo) {
        if (null == videoInfo) throw new IllegalArgumentException("videoInfo must not be null!");

        if (videoInfo.getDuration() >= 30 * 1000) { //ms
            listener.fail(REASON_DURATION);
            return true;
        }

        final long videoWidth = videoInfo.getWidth();
        final long videoHeight = videoInfo.getHeight();
        if (videoWidth > 1280 || videoHeight > 1024) {
            listener.fail(REASON_RESOLUTION);
            return true;
        }

        if (videoWidth < 32 || videoHeight < 32) {
            listener.fail(REASON_SMALL_RESOLUTION);
            return true;
        }

        if (videoInfo.getSize() >= (15 * 1024 * 1024)) { //bytes
            listener.fail(REASON_SIZE);
            return true;
        }
        return false;
    }

    /**
     * With a file path, metadata comes from the file itself. Otherwise it comes from the
     * provider's columns. A projection is passed only below Jelly Bean, and from Jelly Bean on all
     * columns are returned, which makes the "width" and "height" columns readable.
     */
    private static VideoInfo checkVideoParams(Context context, Uri uri, String filePath) {
        VideoInfo videoInfo = null;
        if (filePath != null) {
            try {
                videoInfo = retriveVideoDurationFromVideo(filePath);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            String[] projection2 = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                projection2 = new String[]{
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.RESOLUTION,
                        MediaStore.Video.Media.SIZE,
                };
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection2, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                    String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
                    int width = 0;
                    int height = 0;
                    UCLogger.d(TAG, "Duration " + duration);
                    UCLogger.d(TAG, "Size " + size);
                    UCLogger.d(TAG, "Resolution " + resolution);
                    if (resolution != null) {
                        // A resolution string such as "1280x720" splits into width 1280 and height
                        // 720.
                        String[] wh = resolution.split("x");
                        width = Integer.parseInt(wh[0]);
                        height = Integer.parseInt(wh[1]);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            width = cursor.getInt(cursor.getColumnIndex("width"));
                            height = cursor.getInt(cursor.getColumnIndex("height"));
                            UCLogger.d(TAG, "Width " + width);
                            UCLogger.d(TAG, "Height " + height);
                        }
                    }

                    videoInfo = new VideoInfo(size, width, height, duration);
                }
            } catch (Exception e) {
                // Any exception while reading the columns falls back to resolving the document's
                // file path and reading that file's metadata. If the fallback also fails, null is
                // returned.
                String fileDocumentPath = getFilePathFromDocument(context, uri, true);
                e.printStackTrace();
                if (fileDocumentPath != null) {
                    try {
                        videoInfo = retriveVideoDurationFromVideo(fileDocumentPath);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return videoInfo;
    }

    public static boolean isVideo(@NonNull String url) {
        return url.contains("/video/media");
    }


    /**
     * Receives exactly the values handleMediaSelection or GetBitmapFileTask pass: id is -1 when
     * unknown and orientation 0 by default. After a failed copy, selectedImagePath is null.
     */
    public interface MediaHandlerListener {
        void result(Uri docUri, String selectedImagePath, int id, int orientation, boolean isVideo);

        void fail(int reason);
    }

    /**
     * Immutable holder. Size is in bytes and duration in milliseconds, which are the units
     * isInvalidVideo compares against.
     */
    public static class VideoInfo {
        private long size;
        private long width;
        private long height;
        private long duration;

        public VideoInfo(long size, long width, long height, long duration) {
            this.size = size;
            this.width = width;
            this.height = height;
            this.duration = duration;
        }

        public long getSize() {
            return size;
        }

        public long getWidth() {
            return width;
        }

        public long getHeight() {
            return height;
        }

        public long getDuration() {
            return duration;
        }
    }

    /**
     * Expects execute arguments in this order: file name String, source Uri, Integer id, Boolean
     * isVideo. url, id and isVideo are stored in doInBackground and read back in onPostExecute.
     * ctx must be able to host a ProgressDialog.
     */
    public static class GetBitmapFileTask extends AsyncTask<Object, Integer, File> {
        private ProgressDialog mImageDownloadDialog;
        private Context ctx;
        private int id;
        private Uri url;
        private Boolean isVideo = false;
        private MediaHandlerListener listener;

        public GetBitmapFileTask(Context ctx, MediaHandlerListener listener) {
            this.ctx = ctx;
            this.listener = listener;
        }

        /**
         * The dialog cannot be dismissed by back or an outside touch, so the Cancel button, which
         * calls cancel(true), is the only way out before the copy ends.
         */
        private void showImageDownloadDialog() {
            if (mImageDownloadDialog != null && mImageDownloadDialog.isShowing()) {
                return;
            }
            mImageDownloadDialog = new ProgressDialog(ctx);
            mImageDownloadDialog.setTitle(ctx.getText(R.string.dialog_downloading_image));
            mImageDownloadDialog.setCancelable(false);
            mImageDownloadDialog.setCanceledOnTouchOutside(false);
            mImageDownloadDialog.setIndeterminate(false);
            mImageDownloadDialog.setMax(100);
            mImageDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mImageDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            mImageDownloadDialog.show();
        }

        private void hideImageDownloadDialog() {
            if (mImageDownloadDialog != null && mImageDownloadDialog.isShowing()) {
                mImageDownloadDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Values are percentages, which match the dialog maximum of 100 set when it is shown.
            mImageDownloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            showImageDownloadDialog();
        }

        @Override
        protected File doInBackground(Object... params) {
            InputStream input = null;
            OutputStream output = null;
            String fileName = (String) params[0];
            url = (Uri) params[1];
            id = (Integer) params[2];
            isVideo = (Boolean) params[3];
            File dir;
            // Uses the external cache when external storage is mounted and the internal cache
            // otherwise, creating the directory if needed.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dir = ctx.getExternalCacheDir();
            } else {
                dir = ctx.getCacheDir();
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File outputFile = new File(dir, fileName);

            try {
                long total = 0;
                int data;
                int lenghtOfFile;
                byte buf[] = new byte[1024];
                // The third prefix covers the first two, so every content URI is read through the
                // resolver. The size column supplies the total for progress, and without a cursor
                // the length stays -1.
                if (url.toString().startsWith("content://com.google.android.gallery3d") ||
                        url.toString().startsWith("content://com.google.android.apps.docs.storage") ||
                        url.toString().startsWith("content://")) {
                    input = ctx.getContentResolver().openInputStream(url);

                    lenghtOfFile = -1;
                    Cursor returnCursor = ctx.getContentResolver().query(url, null, null, null, null);
                    if (returnCursor != null) {
                        returnCursor.moveToFirst();
                        int indexFileSize = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        lenghtOfFile = returnCursor.getInt(indexFileSize);
                        returnCursor.close();
                    }
                } else {
                    // a camera photo is a file:// URL, which is no HTTP connection (openConnection's kind)
                    URL bitmapUrl = new URL(NetworkManager.resolveUrl(url.toString()));
                    URLConnection conection = bitmapUrl.openConnection();
                    conection.connect();
                    input = new BufferedInputStream(conection.getInputStream());
                    lenghtOfFile = conection.getContentLength();
                }
                output = new FileOutputStream(outputFile);
                // Copies in 1 KB chunks. Progress is total*100/length, computed in long so large
                // files do not overflow; 512000 of 1024000 bytes gives 50. With an unknown length
                // (0 or -1), no progress is published.
                while ((data = input.read(buf)) != -1) {
                    total += data;
                    output.write(buf, 0, data);
                    if (lenghtOfFile > 0)
                        publishProgress((int) (total * 100 / lenghtOfFile));
                }

                // Closing before returning flushes the copy. The close in finally then runs again
                // on the closed stream.
                output.close();
                return outputFile;

            } catch (Exception e) {
                // Any failure while opening or copying makes the task return null, which
                // onPostExecute forwards as a null path.
                e.printStackTrace();
                Log.d("", "Exception: " + e.getMessage());
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            // Reports a cached file with orientation 0, because the copy carries no orientation
            // column. A cancelled task skips the listener.
            hideImageDownloadDialog();
            if (isCancelled()) {
                return;
            }
            listener.result(url, file != null ? file.getPath() : null, id, 0, isVideo);
        }
    }
}
