package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a hashtag entity in a Tweet.
 *
 */
public class HashtagEntity extends TweetEntity implements Parcelable {
    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<HashtagEntity> CREATOR = new HashtagEntityCreator();

    /**
     * The hashtag text
     */
    private String text;

    /**
     * Creates a new HashtagEntity instance.
     *
     * @param text - The hashtag text.
     * @param start - The start index where the hashtag text begins.
     * @param end - The end index where the hashtag text ends.
     */
    protected HashtagEntity(final String text, int start, int end) {
		// TweetEntity holds the start and end indices.
		super(start, end);
		this.text = text;
	}

	/**
     * Creates a new HashtagEntity instance from a Parcel.
     *
	 * @param in - The Parcel from which the object is created.
	 */
    public HashtagEntity(final Parcel in) {
        super(in);
        this.text = in.readString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, then the text, matching the read order in
        // HashtagEntity(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
    }

	/**
	 * @return The hashtag text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the hashtag text.
	 * @param text - The string to be used as the hashtag text.
	 */
	public void setText(final String text) {
		this.text = text;
	}

    /**
     * Creates a new HashtagEntity instance from a JSONObject.
     *
     * @param jsonObject - The JSONObject from which to create the HashtagEntity instance.
     * @return A new HashtagEntity instance created from the JSONObject.
     * @throws JSONException If the JSONObject does not provide the necessary data to create a new HashtagEntity.
     */
    public static HashtagEntity fromJson(final JSONObject jsonObject) throws JSONException
    {
		// The text and a two-element indices array are required. A missing key, or fewer than two
		// indices, throws JSONException. indices[0] is the start and indices[1] is the end.
		final String text = jsonObject.getString("text");
		final JSONArray indices = jsonObject.getJSONArray("indices");
		final int start = indices.getInt(0);
		final int end = indices.getInt(1);

		return new HashtagEntity(text, start, end);
	}

    static final class HashtagEntityCreator implements Parcelable.Creator<HashtagEntity> {
        @Override
        public HashtagEntity createFromParcel(Parcel in) {
            return new HashtagEntity(in);
        }

        @Override
        public HashtagEntity[] newArray(int size) {
            return new HashtagEntity[size];
        }
    }
}
