/*
 * Defines the contract the preview fetchers share: a subclass's fetch turns a link into a map of
 * preview data and reports it to an OnHtmlFetchedListener, along with a ViewHolder that carries
 * the image and count views to fill.
 */
package com.bridavik.fragments.preview.common;

import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.ui.adapter.TweetAdapter;

import java.util.HashMap;

public abstract class BaseFetcher {

    /**
     * Every subclass shares this cache, keyed by the requested link. sizeOf is not overridden, so
     * each entry counts as one and the limit of 1024*1024*2 allows 2,097,152 entries.
     */
    protected static LruCache<String, HashMap<String, Object>> htmlCache = new LruCache<>(1024*1024*2);

    public abstract void fetch(ViewHolder viewHolder, String html, OnHtmlFetchedListener listener);

    public interface OnHtmlFetchedListener {
        void onSuccess(ViewHolder viewHolder, HashMap<String, Object> stringObjectHashMap);
        void onFail();
    }

    public static class ViewHolder {
        ImageView imagePreview;
        TextView count;

        public ViewHolder(ImageView imagePreview, TextView count) {
            this.imagePreview = imagePreview;
            this.count = count;
        }

        public static ViewHolder fromHolder(TweetAdapter.ViewHolder holder) {
            return new ViewHolder(holder.imgPreview, holder.mediaCount);
        }

        public ImageView getImagePreview() {
            return imagePreview;
        }

        public TextView getCount() {
            return count;
        }
    }
}
