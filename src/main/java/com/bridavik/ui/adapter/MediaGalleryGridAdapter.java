/*
 * Shows tweets' media as a RecyclerView grid of cards and opens a tweet when its card is clicked.
 * setItems copies the tweets, sets the preview size and stores the image fetcher, which
 * onCreateViewHolder later passes to each holder, so setItems should run before holders are
 * created. Each holder gets its data on bind, draws when attached to the window, and is cleared on
 * both detach and recycle.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.ImagePreviewHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.net.image.ImageFetcher;
import com.solronex.helper.DeviceHelper;
import com.solronex.model.twitter.VideoEntity;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryGridAdapter extends RecyclerView.Adapter<RecyclerViewHolders> implements RecyclerViewHolders.OnClickListener{

    private static final String TAG = "MediaGalleryGridAdapter";

    private List<Tweet> items = new ArrayList<>();
    private int mPreviewSize;
    private ImageFetcher mImageFetcher;

    Activity activity;

    public MediaGalleryGridAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<Tweet> items, ImageFetcher imageFetcher) {
        // Half the device width, e.g. 540 on a 1080-pixel-wide screen, requested as the preview
        // size.
        mPreviewSize = DeviceHelper.getWidth(activity) / 2;
        this.mImageFetcher = imageFetcher;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_grid_card_view, parent, false);

        return new RecyclerViewHolders(activity, view, this, mImageFetcher);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolders holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clear();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolders holder) {
        super.onViewAttachedToWindow(holder);
        holder.render();
    }

    @Override
    public void onViewRecycled(RecyclerViewHolders holder) {
        holder.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        try {

            // Only the first media entity is previewed; the holder is also told whether that
            // entity is a video and how many entities the tweet has.
            ImagePreviewHelper.RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(items.get(position).getMediaEntities()[0].getMediaUrl(), mPreviewSize);

            // EMPTY_REMOTE_IMAGE is the helper's no-preview result and is compared by identity; in
            // that case the raw media URL is passed instead of the full image URL.
            if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                previewImage.getPreviewUrl();
                holder.setData(previewImage.getFullImageUrl(), items.get(position).id, items.get(position).getMediaEntities()[0] instanceof VideoEntity, items.get(position).getMediaEntities().length);
            } else {
                holder.setData(items.get(position).getMediaEntities()[0].getMediaUrl(), items.get(position).id, items.get(position).getMediaEntities()[0] instanceof VideoEntity, items.get(position).getMediaEntities().length);
            }

        } catch (Exception e) {
            // A tweet without media, or any other failure, still binds the tweet id, with an empty
            // URL, no video flag and a count of 0.
            holder.setData("", items.get(position).id, false, 0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holders call this with the tweet id they were bound to, and that tweet is opened.
     */
    @Override
    public void onClick(long id) {
        ActivityHelper.openTweet(activity, null, id);
    }

}
