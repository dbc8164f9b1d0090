package com.bridavik.ui.themes.sound;

/**
 * The app's standard sounds, in the assets' sound/themes/standard folder. The build ships no
 * sound files, so with sound effects on a missing file is logged and nothing plays.
 */
public class StandardSoundTheme implements SoundThemeInterface {

	private static final String DIR = "standard/";

	@Override
	public String getSendTweetSound() {
		return DIR + "send_tweet.ogg";
	}

	@Override
	public String getMenuSlideInSound() {
		return DIR + "menu_in.ogg";
	}

	@Override
	public String getMenuSlideOutSound() {
		return DIR + "menu_out.ogg";
	}

	@Override
	public String getPullToRefreshSound() {
		return DIR + "pull.ogg";
	}

	@Override
	public String getRefreshedSound() {
		return DIR + "refreshed.ogg";
	}

	@Override
	public String getFollowSound() {
		return DIR + "follow.ogg";
	}

	@Override
	public String getUnfollowSound() {
		return DIR + "unfollow.ogg";
	}

	@Override
	public String getMuteSound() {
		return DIR + "mute.ogg";
	}

	@Override
	public String getDMSound() {
		return DIR + "dm.ogg";
	}

	@Override
	public String getMentionSound() {
		return DIR + "mention.ogg";
	}

	@Override
	public String getOpenSendTweetSound() {
		return DIR + "open_send_tweet.ogg";
	}

	@Override
	public String getNewTweetClickedSound() {
		return DIR + "new_tweet.ogg";
	}

	@Override
	public String getClickSound() {
		return DIR + "click.ogg";
	}
}
