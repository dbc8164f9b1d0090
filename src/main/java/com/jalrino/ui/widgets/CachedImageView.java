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
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "Image url is null or empty");
            return;
        }

        UCLogger.i(TAG, "Attempt to assign: " + url);
        this.listener = listener;
        currentUrl = url;
        ImageDownloader.load(url, options, new ImageLoadCallback(this));
    }
}
