/*
 * Keeps the start and end character indices shared by tweet entities and parcels them as two ints,
 * start first.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for tweet entities with start and end indices.
 */
public abstract class TweetEntity implements Parcelable {
    protected int start;
    protected int end;

    public TweetEntity() {
    }

    protected TweetEntity(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Subclasses must call this before reading their own fields, because writeToParcel writes
     * start and end ahead of anything a subclass appends.
     */
    public TweetEntity(Parcel in) {
        start = in.readInt();
        end = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.start);
        dest.writeInt(this.end);
    }

    public int describeContents() {
        return 0;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
