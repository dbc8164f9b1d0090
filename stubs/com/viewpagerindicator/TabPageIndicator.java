package com.viewpagerindicator;

/**
 * Stand-in for ViewPagerIndicator's TabPageIndicator, holding only what the app names: the
 * listener told when the selected tab is tapped again. The indicator view itself is not used.
 */
public final class TabPageIndicator {

	private TabPageIndicator() {
	}

	/** Told when the tab of the current page is tapped again. */
	public interface OnTabReselectedListener {
		void onTabReselected(int position);
	}
}
