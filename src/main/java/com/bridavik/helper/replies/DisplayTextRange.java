/*
 * Holds a start and end character position that Android can write to a Parcel and rebuild through
 * CREATOR; the no-argument form leaves both at -1.
 */
package com.bridavik.helper.replies;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayTextRange implements Parcelable {
    public int start = -1, end = -1; public DisplayTextRange() {
    }

    public DisplayTextRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads start then end, the same order writeToParcel writes them; the two orders must stay
     * matched or the values swap.
     */
    protected DisplayTextRange(Parcel in) {
        start = in.readInt();
        end = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DisplayTextRange> CREATOR = new Creator<DisplayTextRange>() {
        @Override
        public DisplayTextRange createFromParcel(Parcel in) {
            return new DisplayTextRange(in);
        }

        @Override
        public DisplayTextRange[] newArray(int size) {
            return new DisplayTextRange[size];
        }
    };
}
