package com.viewpagerindicator;

/**
 * Stand-in for ViewPagerIndicator's TitleProvider: a pager adapter that names its pages.
 */
public interface TitleProvider {

	String getTitle(int position);
}
