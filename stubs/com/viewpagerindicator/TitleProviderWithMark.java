package com.viewpagerindicator;

/**
 * Stand-in for the indicator library's TitleProviderWithMark: a {@link TitleProvider} whose pages
 * also carry an unread count.
 */
public interface TitleProviderWithMark extends TitleProvider {

	int getUnreadCount(int position);
}
