package com.jalrino.net.images;

import com.bridavik.net.image.ImageFetcher;

/**
 * A screen that lends its image loaders (avatar size, and an optional second one) to what it
 * shows.
 */
public interface ImageLoaderProvider {

	ImageFetcher getImageLoader();

	/** A second loader for other sizes, or null. */
	ImageFetcher getSecondaryImageLoader();
}
