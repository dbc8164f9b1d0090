package com.solronex.model.twitter;

/**
 * A picture, video or animated GIF attached to a tweet or message.
 */
public class MediaEntity {

	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_ANIMATED_GIF = 5;

	private final String mediaUrl;
	private final String expandedUrl;
	private final int type;

	public MediaEntity(String mediaUrl, String expandedUrl, int type) {
		this.mediaUrl = mediaUrl;
		this.expandedUrl = expandedUrl;
		this.type = type;
	}

	/** The address of the picture (for a video, of its still image). */
	public String getMediaUrl() {
		return mediaUrl;
	}

	/** The address of the page that shows the media. */
	public String getExpandedUrl() {
		return expandedUrl;
	}

	/** TYPE_PHOTO, TYPE_VIDEO or TYPE_ANIMATED_GIF. */
	public int getType() {
		return type;
	}

	/** The type for the API's media type name ("photo", "video", "animated_gif"). */
	public static int typeOf(String apiType) {
		if ("video".equals(apiType)) {
			return TYPE_VIDEO;
		}
		if ("animated_gif".equals(apiType)) {
			return TYPE_ANIMATED_GIF;
		}
		return TYPE_PHOTO;
	}
}
