package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a mention entity in a Tweet.
 *
 */
public class MentionEntity extends TweetEntity implements Parcelable {
    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<MentionEntity> CREATOR = new MentionEntityCreator();
    /**
     * Mention screen name
     */
    private String screenName;
    /**
     * Mention user name
     */
	private String name;
    /**
     * Mention user id (0 when not known)
     */
	private long id;

    /**
     * Creates a new MentionEntity instance
     *
     * @param screenName - The Twitter screen name of the mention.
     * @param name - The user name of the mention.
     * @param start - The start index where the mention text begins.
     * @param end - The end index where the mention text ends.
     */
	protected MentionEntity(final String screenName, final String name,
			int start, int end) {
		// TweetEntity holds the start and end indices. Note that screenName comes before name
		// here.
		super(start, end);
		this.screenName = screenName;
		this.name = name;
	}

    /**
     * Creates a new MentionEntity instance from a Parcel.
     *
     * @param in The Parcel from which the object is created.
     */
    public MentionEntity(Parcel in) {
        // Reads screenName before name, the order writeToParcel writes them.
        super(in);
        this.screenName = in.readString();
        this.name = in.readString();
        this.id = in.readLong();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first. This order must match MentionEntity(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(this.screenName);
        dest.writeString(this.name);
        dest.writeLong(this.id);
    }

    /**
     * @return The Twitter screen name of the mention.
     */
	public String getScreenName() {
		return screenName;
	}

    /**
     * Sets the Twitter screen name for the mention.
     *
     * @param screenName - A string representing the Twitter screen name for the mention.
     */
	public void setScreenName(final String screenName) {
		this.screenName = screenName;
	}

    /**
     * @return The user name of the mention.
     */
	public String getName() {
		return name;
	}

    /**
     * @return The Twitter user id of the mention, 0 when not known.
     */
	public long getId() {
		return id;
	}

    /**
     * Sets the user name for the mention.
     *
     * @param name - A string representing the user name of the mention.
     */
	public void setName(final String name) {
		this.name = name;
	}

    /**
     * Creates a new MentionEntity instance from a JSONObject.
     *
     * @param jsonObject The JSONObject from which to create the MentionEntity instance.
     * @return A new MentionEntity instance created from the JSONObject.
     * @throws JSONException If the JSONObject does not provide the necessary data to create a new MentionEntity.
     */
	public static MentionEntity fromJson(final JSONObject jsonObject) throws JSONException {
		// name, screen_name and two indices are all required, or JSONException is thrown.
		final String name = jsonObject.getString("name");
		final String screenName = jsonObject.getString("screen_name");
		final JSONArray indices = jsonObject.getJSONArray("indices");
		final int start = indices.getInt(0);
		final int end = indices.getInt(1);

		// The JSON is read name first, but the constructor takes screenName first. Both are
		// Strings, so swapping them would compile silently.
		MentionEntity mention = new MentionEntity(screenName, name, start, end);
		mention.id = jsonObject.optLong("id");
		return mention;
	}

    static final class MentionEntityCreator implements Parcelable.Creator<MentionEntity> {
        @Override
        public MentionEntity createFromParcel(Parcel in) {
            return new MentionEntity(in);
        }

        @Override
        public MentionEntity[] newArray(int size) {
            return new MentionEntity[size];
        }
    }
}
