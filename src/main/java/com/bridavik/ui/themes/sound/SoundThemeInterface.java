package com.bridavik.ui.themes.sound;

/**
 * A set of UI sounds: for each event the file name under the assets' sound/themes folder, or
 * null for no sound.
 */
public interface SoundThemeInterface {
	String getSendTweetSound();

	String getMenuSlideInSound();

	String getMenuSlideOutSound();

	String getPullToRefreshSound();

	String getRefreshedSound();

	String getFollowSound();

	String getUnfollowSound();

	String getMuteSound();

	String getDMSound();

	String getMentionSound();

	String getOpenSendTweetSound();

	String getNewTweetClickedSound();

	String getClickSound();
}
