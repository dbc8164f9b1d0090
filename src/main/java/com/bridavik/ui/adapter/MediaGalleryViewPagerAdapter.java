/*
 * Pages through tweets one ImageDetailFragment at a time, each showing the tweet's first media
 * item. Pages take 0.3 of the pager width. setItems copies the list without notifying the pager.
 */
package com.bridavik.ui.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bridavik.fragments.ImageDetailFragment;
import com.bridavik.helper.ImagePreviewHelper;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "MediaGalleryViewPagerAdapter";

    private List<Tweet> items = new ArrayList<>(0);


    public MediaGalleryViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setItems(List<Tweet> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public Fragment getItem(int position) {
        try {

            ImagePreviewHelper.RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(items.get(position).getMediaEntities()[0].getMediaUrl(), 100);
            if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                // Thumbnail URLs are moved up a size, so "pic.jpg:thumb" becomes "pic.jpg:small";
                // other preview URLs pass through unchanged.
                String imageUrl = previewImage.getPreviewUrl().contains(":thumb")?previewImage.getPreviewUrl().replace(":thumb", ":small"):previewImage.getPreviewUrl();
                return ImageDetailFragment.newInstance(imageUrl, items.get(position).id);
            }

            // Without a preview the raw media URL is shown. Any failure, such as a tweet with no
            // media, gives a page with an empty URL.
            return ImageDetailFragment.newInstance(items.get(position).getMediaEntities()[0].getMediaUrl(), items.get(position).id);
        } catch (Exception e) {
            return ImageDetailFragment.newInstance("", items.get(position).id);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills 0.3 of the width, so about three and a third pages show at once.
        return 0.3f;
    }

    /**
     * The empty body skips the superclass's restoring of saved fragment state.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

}
