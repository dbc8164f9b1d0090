package com.jalrino.util;

import com.bridavik.net.image.ImageFetcher;

/** Keeps the main screen's avatar loader for the parts of the app without a screen of their own. */
public final class ImageLoaderHolder {

	private static ImageFetcher loader;

	private ImageLoaderHolder() {
	}

	public static synchronized void set(ImageFetcher imageLoader) {
		loader = imageLoader;
	}

	/** The loader, or null before the main screen started. */
	public static synchronized ImageFetcher get() {
		return loader;
	}
}
