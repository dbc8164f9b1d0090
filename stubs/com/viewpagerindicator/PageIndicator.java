package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's PageIndicator: a view that follows a {@link ViewPager}'s pages.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
