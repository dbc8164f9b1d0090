/*
 * Pager adapter that makes one image preview page per URL, inline or full-screen depending on the
 * constructor flag. It keeps a position-to-fragment map so the host can reach the page on screen.
 * The map is filled in instantiateItem as well as getItem, because restored fragments are not
 * created through getItem. Entries are removed in destroyItem.
 */
package com.bridavik.fragments.preview;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

	protected ArrayList<String> urls;
	protected Activity activity;
	private final boolean inline;
	private final BasePreviewFragment.OnStateChangedListener onStateChangedListener;

	public GalleryPagerAdapter(FragmentManager manager, Activity activity,
			@NonNull ArrayList<String> urls, boolean inline, BasePreviewFragment.OnStateChangedListener onStateChangedListener) {
		super(manager);
		this.activity = activity;
		this.urls = urls;
		this.inline = inline;
		this.onStateChangedListener = onStateChangedListener;
	}

	@Override
	public int getCount() {
		return urls != null ? urls.size() : 0;
	}

	/**
	 * Only pages currently alive; get returns null for any other position.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<>();

	@Override
	public Fragment getItem(int position) {
		String url = urls.get(position);
		BasePreviewFragment fragment;
		if (!inline) {
			// A new fragment is built each time, with a timestamped name and no fetcher.
			fragment = ImagePreviewFragment.instantiate(activity, "imagePreview_" + System.currentTimeMillis(), onStateChangedListener, null);
		} else {
			fragment = ImageInlinePreviewFragment.instantiate(activity, "imagePreview_" + System.currentTimeMillis(), onStateChangedListener, null);
		}
		if (fragment instanceof ImagePreviewFragment) {
		((ImagePreviewFragment)fragment).setFromGallery(true);}
		fragment.setUrl(url);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes 98% of the width, so a sliver of the next page shows.
		return 0.98f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Does not notify; callers must call notifyDataSetChanged afterwards.
	 */
	public void setUrls(ArrayList<String> urls) {
		this.urls = urls;
	}

	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

}
