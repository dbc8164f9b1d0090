package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a media URL entity in a Tweet.
 *
 */
public class MediaUrlEntity extends TweetEntity {
	/**
	 * Parcel creator
	 */
	public static final Parcelable.Creator<MediaUrlEntity> CREATOR = new MediaUrlEntityCreator();

	/**
	 * t.co display URL
	 */
	private String displayUrl;
	/**
	 * Media URL
	 */
	private String mediaUrl;
	/**
	 * Full Twitter URL
	 */
	private String expandedUrl;
	/**
	 * t.co media URL
	 */
	private String url;
	/**
	 * Media type
	 */
	private String type;

	/**
	 * Constructs a new MediaUrlEntity instannce.
	 *
	 * @param url - The t.co URL for the media.
	 * @param mediaUrl - The direct URL for the media.
	 * @param displayUrl - The t.co display URL.
	 * @param expandedUrl - The full Twitter URL.
	 * @param type - The media type.
	 * @param start - The start index where the media URL begins.
	 * @param end - The end index where the media URL ends.
	 */
	public MediaUrlEntity(final String url, final String mediaUrl,
			final String displayUrl, final String expandedUrl,
			final String type, final int start, final int end) {
		super(start, end);
		this.mediaUrl = mediaUrl;
		this.displayUrl = displayUrl;
		this.expandedUrl = expandedUrl;
		this.type = type;
		this.url = url;
	}

	/**
	 * Creates a new MediaUrlEntity instance from a Parcel.
	 *
	 * @param in - The Parcel from which the object is created.
	 */
	public MediaUrlEntity(final Parcel in) {
		// The read order is mediaUrl, displayUrl, expandedUrl, type, url. It must match
		// writeToParcel, and it differs from the constructor's argument order, which puts url
		// first.
		super(in);
		this.mediaUrl = in.readString();
		this.displayUrl = in.readString();
		this.expandedUrl = in.readString();
		this.type = in.readString();
		this.url = in.readString();
	}

	/**
	 * Leaves every field of this class null.
	 */
	private MediaUrlEntity() {

	}

	/**
	 * @return - The direct URL for the media.
	 */
	public String getMediaUrl() {
		return mediaUrl;
	}

	/**
	 * Sets the direct URL for the media.
	 *
	 * @param mediaUrl - A string representing the direct URL for the media.
	 */
	public void setMediaUrl(final String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	/**
	 * @return The t.co display URL for the media.
	 */
	public String getDisplayUrl() {
		return displayUrl;
	}

	/**
	 * Sets the t.co display URL for the media.
	 *
	 * @param displayUrl - A string representing the t.co display URL for the media.
	 */
	public void setDisplayUrl(final String displayUrl) {
		this.displayUrl = displayUrl;
	}

	/**
	 * @return The full Twitter URL for the media.
	 */
	public String getExpandedUrl() {
		return expandedUrl;
	}

	/**
	 * Sets the full Twitter URL for the media.
	 *
	 * @param expandedUrl - A string representing the full Twitter URL for the media.
	 */
	public void setExpandedUrl(final String expandedUrl) {
		this.expandedUrl = expandedUrl;
	}

	/**
	 * @return A string representing the media type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the media type for the media.
	 *
	 * @param type - A string representing the media type.
	 */
	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * @return The t.co URL for the media.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the t.co URL for the media.
	 *
	 * @param url - A string representing the t.co URL for the media.
	 */
	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first. These five strings must stay in the order the Parcel
		// constructor reads them.
		super.writeToParcel(dest, flags);
		dest.writeString(this.mediaUrl);
		dest.writeString(this.displayUrl);
		dest.writeString(this.expandedUrl);
		dest.writeString(this.type);
		dest.writeString(this.url);
	}

	/**
	 * Creates a new MediaUrlEntity instance from a JSONObject.
	 *
	 * @param jsonObject - The JSONObject from which to create the MediaUrlEntity instance.
	 * @return A new MediaUrlEntity instance created from the JSONObject.
	 * @throws JSONException If the JSONObject does not provide the necessary data to create a new MediaUrlEntity.
	 */
	public static MediaUrlEntity fromJson(final JSONObject jsonObject) throws JSONException {
		// All five string keys and the indices array are required. Any one missing throws
		// JSONException, and the whole media entry is rejected.
		final String mediaUrl = jsonObject.getString("media_url");
		final String displayUrl = jsonObject.getString("display_url");
		final String expandedUrl = jsonObject.getString("expanded_url");
		final String type = jsonObject.getString("type");
		final String url = jsonObject.getString("url");

		final JSONArray indices = jsonObject.getJSONArray("indices");
		final int start = indices.getInt(0);
		final int end = indices.getInt(1);

		// The constructor takes url first and mediaUrl second. All seven leading arguments are
		// Strings apart from the indices, so a swap would compile silently.
		return new MediaUrlEntity(url, mediaUrl, displayUrl, expandedUrl, type, start, end);
	}

	static final class MediaUrlEntityCreator implements Parcelable.Creator<MediaUrlEntity> {
		@Override
		public MediaUrlEntity createFromParcel(Parcel in) {
			return new MediaUrlEntity(in);
		}

		@Override
		public MediaUrlEntity[] newArray(int size) {
			return new MediaUrlEntity[size];
		}
	}
}
