/*
 * Hosts a swipeable gallery of image previews with a dot indicator, backed by a
 * GalleryPagerAdapter. The adapter is made in onAttach with no URLs, so the inline flag and the
 * listener must be set before the fragment attaches. The pages appear when onResume passes the
 * stored URLs to loadPreview. The current page index is saved on pause and in the saved state, and
 * reapplied when the view is rebuilt. rotate, the URL getter and the local path getter act on the
 * current page only when it is an inline image preview.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bridavik.R;
import com.bridavik.net.image.ImageFetcher;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class GalleryPreviewFragment extends BasePreviewFragment {

	ViewPager viewPager;
	private ArrayList<String> mUrls;
	private CircleIndicator indicator;
	ImageFetcher imageFetcher;
	GalleryPagerAdapter pagerAdapter;
	boolean invertIndicator = false;
	RelativeLayout rootLayout;
	private boolean isRendered = false;
	/**
	 * Replaces the base listener field; the base stateListener stays null because the setter is
	 * overridden.
	 */
	private OnStateChangedListener mOnStateChangedListener;
	private boolean inline = false;
	/**
	 * Page to show; set by the factory, restored from "pager_position", and updated in onPause.
	 */
	private int position = 0;

	public static GalleryPreviewFragment instantiate(Context context, String fname, OnStateChangedListener listener, ImageFetcher fetcher, int pos){
		GalleryPreviewFragment d = new GalleryPreviewFragment();
		d.setPosition(pos);
		d.setOnStateChangedListener(listener);
		d.setImageFetcher(fetcher);
		return d;
	}

	public static GalleryPreviewFragment instantiateInline(Context context, String fname, OnStateChangedListener listener, ImageFetcher fetcher, int pos) {
		GalleryPreviewFragment d = new GalleryPreviewFragment();
		d.setPosition(pos);
		d.setOnStateChangedListener(listener);
		d.setImageFetcher(fetcher);
		d.setInline(true);
		return d;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	public void setInvertIndicator(boolean invertIndicator) {
		this.invertIndicator = invertIndicator;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (mOnStateChangedListener != null) {
			// The listener gets nulls for both fragment and URL.
			mOnStateChangedListener.onPreviewLoadFinished(null, null);
		}
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("pager_position", 0);
		}
		View view;
		if(invertIndicator)
			view = inflater.inflate(R.layout.preview_gallery_invert_indicator, container, false);
		else
			view = inflater.inflate(R.layout.preview_gallery, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		indicator = (CircleIndicator) view.findViewById(R.id.indicator);
		rootLayout = (RelativeLayout) view.findViewById(R.id.layout);
		// Posted so the root has been laid out and its height is known.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				// set pager height to relative layout height
				ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams());
				if (inline) {
					params.bottomMargin = 0;
				}
				params.height = rootLayout.getHeight();
				try {
					// subtract footer toolbar height
					if (!inline) {
						params.height -= convertDpToPixels(48, getResources());
					}
				} catch (Exception e) {
					// resources are unavailable
				}
				viewPager.setLayoutParams(params);
			}
		});
		final int dim = getResources().getDimensionPixelSize(R.dimen.gallery_page_space);
		// Padding plus page margin of the same size, with clipping off, lets neighbouring pages
		// show at the sides.
		viewPager.setClipToPadding(false);
		viewPager.setPadding(dim, 0, dim, 0);
		viewPager.setPageMargin(dim);
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		// The indicator redraws its dots when the URLs change; the observer is removed in
		// onDestroyView.
		pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
		viewPager.setCurrentItem(position);
		return view;
	}

	@Override
	public void onDestroyView() {
		pagerAdapter.unregisterDataSetObserver(indicator.getDataSetObserver());
		super.onDestroyView();
	}

	/**
	 * Truncates toward zero: 10dp at density 1.33 gives 13.3, so 13px.
	 */
	public static int convertDpToPixels(float dp, Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return (int) px;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), getActivity(), null, inline, mOnStateChangedListener);
	}

	public void loadPreview(ArrayList<String> urls) {
		// An early exit, checked before any URL is applied.
		if (isRendered) {
			return;
		}
		if (urls != null && urls.size() > 0) {
			pagerAdapter.setUrls(urls);
			pagerAdapter.notifyDataSetChanged();
			if (viewPager != null) {
				// Keeps every page alive; with 5 URLs all 5 fragments stay in the adapter's map.
				viewPager.setOffscreenPageLimit(urls.size());
				viewPager.setCurrentItem(position);
			}
		}
		isRendered = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		//load old urls
		if(mUrls!= null)
			loadPreview(mUrls);
	}

	private void clear() {
		System.gc();
	}

	@Override
	public void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public void setOnStateChangedListener(OnStateChangedListener mOnStateChangedListener) {
		this.mOnStateChangedListener = mOnStateChangedListener;
	}

	public void setUrls(ArrayList<String> urls) {
		this.mUrls = urls;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public void rotate(int angle) {
		// Null page when the current page is not alive; the instanceof check then skips it.
		Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment instanceof ImageInlinePreviewFragment) {
			((ImageInlinePreviewFragment)fragment).rotate(angle);
		}
	}

	public String geCurrenttUrl() {
		Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment instanceof ImageInlinePreviewFragment) {
			return ((ImageInlinePreviewFragment) fragment).getUrl();
		}
		return null;
	}

	@Override
	public void onPause() {
		// Saved so a rebuilt view returns to the same page.
		position = viewPager.getCurrentItem();
		super.onPause();
	}

	public String getLocalPath() {
		Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment instanceof ImageInlinePreviewFragment) {
			return ((ImageInlinePreviewFragment) fragment).getLocalPath();
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pager_position", viewPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	public int getCurrentPage() {
		// Returns 0 when there is no view yet or it has been released.
		return (viewPager == null) ? 0 : viewPager.getCurrentItem();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public GalleryPagerAdapter getAdapter() {
		return pagerAdapter;
	}
}
