/*
 * A placeholder entry in a message list that marks a run of missing messages. On top of what
 * CommunicationEntity holds, it carries gapMaxId, a cursor and a loading flag, and it goes through
 * a Parcel by way of the parent's format.
 */
package com.jalrino.fragments.base;

import android.os.Parcel;

import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.ui.StringUrlSpan;

public class TimelineGap extends CommunicationEntity {

    /**
     * Read and set by callers through the accessors. Nothing in this class interprets it.
     */
    private long gapMaxId;
    private boolean loading = false;
    private String cursor;

    /**
     * The account id becomes the parent's message id and the timestamp its sort order, so a gap
     * sorts among messages by timestamp, newest first.
     */
    public TimelineGap(long accountId, String cursor, long timestamp, long gapMaxId) {
        super(accountId, timestamp, new StringUrlSpan("", null));
        this.gapMaxId = gapMaxId;
        this.cursor = cursor;
    }

    /**
     * Reads the parent's fields first and then gapMaxId. Cursor and loading are not in the Parcel,
     * so they come back as null and false.
     */
    public TimelineGap(Parcel in) {
        super(in);
        gapMaxId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int arg1) {
        super.writeToParcel(parcel, arg1);
        // Written after the parent's fields, which is the order the Parcel constructor reads them
        // in.
        parcel.writeLong(gapMaxId);
    }

    public long getGapMaxId() {
        return gapMaxId;
    }

    public void setGapMaxId(long gapMaxId) {
        this.gapMaxId = gapMaxId;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public String getCursor() {
        return cursor;
    }
}
