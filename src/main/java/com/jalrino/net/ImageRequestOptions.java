package com.jalrino.net;

/**
 * How ImageDownloader should hand back a picture: scaled down to fit width x height.
 */
public class ImageRequestOptions {

	public final int width;
	public final int height;

	public ImageRequestOptions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
