/*
 * Holds a position in one timeline for one account (message id, timestamp, vertical offset yPos
 * and last remote message id) and carries it through a Parcel. CREATOR rebuilds it by reading the
 * values in the order writeToParcel writes them. The KEY constants name the same six fields.
 */
package com.jalrino.fragments.base;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineState implements Parcelable {

    public final static String KEY_TIMELINE = "timeline";
    public final static String KEY_ACCOUNT_ID = "account_id";
    public final static String KEY_MESSAGE_ID = "message_id";
    public final static String KEY_TIMESTAMP = "timestamp";
    public final static String KEY_Y_POS = "yPos";
    public final static String KEY_LAST_REMOTE_MESSAGE_ID = "last_remote_message_id";
    /**
     * Lists the six keys in the same order as the fields, the constructor arguments and the
     * Parcel.
     */
    public final static String[] KEY_ALL = new String[]{
            KEY_TIMELINE,
            KEY_ACCOUNT_ID,
            KEY_MESSAGE_ID,
            KEY_TIMESTAMP,
            KEY_Y_POS,
            KEY_LAST_REMOTE_MESSAGE_ID,
    };
    private String timeline;
    private long accountId;
    private long messageId;
    private long timestamp;
    private int yPos;
    private long lastRemoteMessageId;

    /**
     * The read order must match writeToParcel exactly. Four of the values are longs, so swapping
     * two reads would quietly put, for example, the timestamp into messageId with no error.
     */
    public TimelineState(Parcel aParcel) {

        timeline = aParcel.readString();
        accountId = aParcel.readLong();
        messageId = aParcel.readLong();
        timestamp = aParcel.readLong();
        yPos = aParcel.readInt();
        lastRemoteMessageId = aParcel.readLong();
    }

    /**
     * Stores the values as given and checks none of them. A null timeline is also allowed by the
     * Parcel, since writeString accepts null.
     */
    public TimelineState(String timeline, long accountId,
                         long messageId, long timestamp, int yPos, long lastRemoteMessageId) {

        super();

        this.timeline = timeline;
        this.accountId = accountId;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.yPos = yPos;
        this.lastRemoteMessageId = lastRemoteMessageId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getYPos() {
        return yPos;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    public long getLastRemoteMessageId() {
        return lastRemoteMessageId;
    }

    public void setLastRemoteMessageId(long lastRemoteMessageId) {
        this.lastRemoteMessageId = lastRemoteMessageId;
    }

    /**
     * Android looks up this field by the name CREATOR when it unparcels a TimelineState.
     */
    public static final Parcelable.Creator<TimelineState> CREATOR = new TimelineStateCreator();

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads. A new field has to be added in both
     * places, at the same position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(timeline);
        parcel.writeLong(accountId);
        parcel.writeLong(messageId);
        parcel.writeLong(timestamp);
        parcel.writeInt(yPos);
        parcel.writeLong(lastRemoteMessageId);
    }

    /**
     * Gives the Parcel machinery both single instances and typed arrays of a given size.
     */
    static final class TimelineStateCreator implements Parcelable.Creator<TimelineState> {
        @Override
        public TimelineState createFromParcel(Parcel in) {
            return new TimelineState(in);
        }

        @Override
        public TimelineState[] newArray(int size) {
            return new TimelineState[size];
        }
    }
}
