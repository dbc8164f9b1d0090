/*
 * Binds one grid cell that shows a tweet's media thumbnail inside a RecyclerView. A caller stores
 * the data with setData and then calls render. render loads the image through Picasso, shows a
 * count badge when there is more than one item, and reveals a play icon for videos once the image
 * arrives. clear resets the cell for reuse, and a tap on the image hands the stored tweet id to
 * the supplied listener.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.net.image.ImageFetcher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.PicassoTools;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView mImageView;
    ImageFetcher imageFetcher;
    private Bitmap mBitmap;
    private String mImageUrl;
    private long tweetId;
    private TextView mCounter;
    private int count = 0;
    private boolean isVideo = false;
    OnClickListener clickListener;
    private ImageView mPlayImg;
    Activity activity;

    public RecyclerViewHolders(Activity activity, View itemView, OnClickListener clickListener, ImageFetcher imageFetcher) {
        super(itemView);
        this.activity = activity;
        this.clickListener = clickListener;
        this.imageFetcher = imageFetcher;
        mImageView = itemView.findViewById(R.id.imageView);
        mCounter = itemView.findViewById(R.id.media_count);
        mPlayImg = itemView.findViewById(R.id.video_grid_play);
        // The lambda reads tweetId when the image is tapped, so it reports the id from the latest
        // setData call; with a null listener a tap does nothing.
        mImageView.setOnClickListener(v -> {
            if (this.clickListener != null)
                this.clickListener.onClick(tweetId);
        });

    }

    public void render() {
        // Clearing the image first keeps a recycled cell from showing the previous thumbnail while
        // the new one loads.
        mImageView.setImageURI(null);
        // The badge appears only for more than one item: a count of 1 or 0 hides it, and a count
        // of 3 shows "3".
        if (count <= 1) {
            mCounter.setVisibility(View.GONE);
        } else {
            mCounter.setText(String.valueOf(count));
            mCounter.setVisibility(View.VISIBLE);
        }
        PicassoTools.getPicasso().load(mImageUrl).fit().centerCrop()
                .placeholder(R.drawable.ic_photo_loading)
                .into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The play icon changes only after a successful load and only while an
                        // activity is held; on error it keeps its previous visibility.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (isVideo) {
                                    mPlayImg.setVisibility(View.VISIBLE);
                                } else {
                                    mPlayImg.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    public void clear() {

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mCounter.setVisibility(View.GONE);
        mImageView.setImageURI(null);
        // The activity is checked again inside the posted task because it may finish between
        // posting and running.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(() -> {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (mPlayImg != null) {
                        mPlayImg.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
    }


    public interface OnClickListener {
        void onClick(long tweetId);
    }

    public void setData(String url, long tweetId, boolean isVideo, int count) {
        mImageUrl = url;
        this.tweetId = tweetId;
        this.isVideo = isVideo;
        this.count = count;
    }

    private Activity getActivity() {
        return activity;
    }
}
