package com.bridavik.helper;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.URLSpan;

import com.jalrino.model.twitter.Tweet;
import com.jalrino.ui.StringSpanInfo;
import com.solronex.model.twitter.MediaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures a tweet shows: its own media first, then the links in its text that lead to a
 * picture a preview can be made of.
 */
public class TweetMetadata {

	/** One picture, by the address of its full-size image. */
	public static class Item {
		private final String url;
		private final String previewUrl;

		public Item(String url, String previewUrl) {
			this.url = url;
			this.previewUrl = previewUrl;
		}

		public String getUrl() {
			return url;
		}

		public String getPreviewUrl() {
			return previewUrl;
		}
	}

	/** The first picture of a tweet, handed to the composer of a quote. */
	public static class PreviewMetaData implements Parcelable {
		public final String previewUrl;
		public final String fullImageUrl;
		public final int pictureCount;

		public PreviewMetaData(String previewUrl, String fullImageUrl, int pictureCount) {
			this.previewUrl = previewUrl;
			this.fullImageUrl = fullImageUrl;
			this.pictureCount = pictureCount;
		}

		PreviewMetaData(Parcel in) {
			previewUrl = in.readString();
			fullImageUrl = in.readString();
			pictureCount = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(previewUrl);
			dest.writeString(fullImageUrl);
			dest.writeInt(pictureCount);
		}

		public static final Parcelable.Creator<PreviewMetaData> CREATOR = new Parcelable.Creator<PreviewMetaData>() {
			@Override
			public PreviewMetaData createFromParcel(Parcel in) {
				return new PreviewMetaData(in);
			}

			@Override
			public PreviewMetaData[] newArray(int size) {
				return new PreviewMetaData[size];
			}
		};
	}

	private final List<Item> pictures = new ArrayList<Item>();

	/** Reads the tweet's pictures; returns this. */
	public TweetMetadata parse(Activity activity, Tweet tweet) {
		pictures.clear();
		if (tweet == null) {
			return this;
		}
		List<String> seen = new ArrayList<String>();
		MediaEntity[] media = tweet.getMediaEntities();
		if (media != null) {
			for (MediaEntity entity : media) {
				add(entity.getMediaUrl(), seen);
			}
		}
		if (tweet.getSpans() != null) {
			for (URLSpan span : tweet.getSpans().getUrlSpans()) {
				if (span instanceof StringSpanInfo) {
					add(span.getURL(), seen);
				}
			}
		}
		return this;
	}

	private void add(String url, List<String> seen) {
		if (url == null || seen.contains(url)) {
			return;
		}
		seen.add(url);
		ImagePreviewHelper.RemoteImage image = ImagePreviewHelper.getPreviewImage(url, 200);
		if (image != null && image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
			pictures.add(new Item(image.getFullImageUrl(), image.getPreviewUrl()));
		}
	}

	public List<Item> getPictures() {
		return pictures;
	}

	/** The first picture, or null when the tweet shows none. */
	public PreviewMetaData getPreviewMetadada() {
		if (pictures.isEmpty()) {
			return null;
		}
		Item first = pictures.get(0);
		return new PreviewMetaData(first.getPreviewUrl(), first.getUrl(), pictures.size());
	}
}
