package com.solronex.model.twitter;

/**
 * A video or animated GIF attached to a tweet or message.
 */
public class VideoEntity extends MediaEntity {

	private final String videoUrl;

	public VideoEntity(String mediaUrl, String expandedUrl, int type, String videoUrl) {
		super(mediaUrl, expandedUrl, type);
		this.videoUrl = videoUrl;
	}

	/** The address to play the video from. */
	public String getSutableVideoUrl() {
		return videoUrl;
	}
}
