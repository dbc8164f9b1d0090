/*
 * ImageView that loads pictures by URL through ImageDownloader and drops any result that no longer
 * matches the URL it last asked for. currentUrl records that request, and every direct setImage
 * call clears it, so a download that finishes after the picture was replaced is ignored. The
 * listener given to loadImage is kept on the view and called by ImageLoadCallback after the bitmap
 * is shown.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.jalrino.net.ImageDownloader;
import com.jalrino.net.ImageRequestOptions;
import com.solronex.helper.UCLogger;

public class CachedImageView extends ImageView {

    private static final String TAG = "CachedImageView";

    Handler handler;
    ImageCallback listener;

    /**
     * URL of the download the view still wants, or null when it wants none.
     */
    String currentUrl = null;

    public CachedImageView(final Context context) {
        super(context);
        init();
    }

    public CachedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CachedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        handler = new Handler();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        // Clearing the URL makes any download still in flight be discarded when it lands; the
        // bitmap and drawable setters do the same.
        currentUrl = null;
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        currentUrl = null;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        currentUrl = null;
    }

    public void loadImage(final String url, final ImageCallback listener) {
        loadImage(url, null, listener);
    }

    public void loadImage(final String url, final ImageRequestOptions options, final ImageCallback listener) {
        // An empty or null URL shows nothing new and calls no listener; clearing currentUrl drops
        // any earlier download still pending while the current picture stays.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "Image url is null or empty");
            currentUrl = null;
            return;
        }

        UCLogger.i(TAG, "Attempt to assign: " + url);
        // Each call replaces the listener, so only the latest request's listener is told.
        this.listener = listener;
        currentUrl = url;
        ImageDownloader.download(url, options, new ImageLoadCallback(this));
    }

    /** Told on the UI thread once the downloaded picture is shown. */
    public interface ImageCallback {
        void imageDownloaded(CachedImageView view);
    }

    /** Shows a finished download if the view still wants that url, then tells its listener. */
    private static class ImageLoadCallback implements ImageDownloader.Callback {
        private final CachedImageView view;

        ImageLoadCallback(CachedImageView view) {
            this.view = view;
        }

        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            // After loadImage("a") then loadImage("b"), a result for "a" arrives while currentUrl
            // is "b" and is dropped here.
            if (!url.equals(view.currentUrl)) {
                return;
            }
            ImageCallback callback = view.listener;
            // setImageBitmap clears currentUrl, so any further result for the same URL is ignored
            // after this.
            view.setImageBitmap(bitmap);
            if (callback != null) {
                callback.imageDownloaded(view);
            }
        }

        @Override
        public void onImageFailed(String url) {
            UCLogger.w(TAG, "Image not loaded: " + url);
        }
    }
}
