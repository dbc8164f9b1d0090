/*
 * Moves text up or down by a fixed baseline offset, both when measuring and when drawing. The
 * offset can be written to a Parcel and read back.
 */
package com.jalrino.ui.widgets;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class VerticalAdjustmentSpan extends MetricAffectingSpan implements ParcelableSpan {

    int baselineOffset = 0;

    public VerticalAdjustmentSpan(int baselineOffset) {
        this.baselineOffset = baselineOffset;
    }

    @Override
    public int getSpanTypeId() {
        return -9999999;
    }

    /** The framework's hidden form of getSpanTypeId, which newer platforms declare abstract. */
    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    /** The framework's hidden form of writeToParcel, which newer platforms declare abstract. */
    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the offset is written; the Parcel constructor reads it back in the same order.
        dest.writeInt(baselineOffset);
    }

    @SuppressWarnings("unused")
	public VerticalAdjustmentSpan(Parcel source) {
        super();
        this.baselineOffset = source.readInt();
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Adding instead of assigning keeps shifts from other spans on the same text, so they
        // combine.
        tp.baselineShift += baselineOffset;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        // The same shift is applied when measuring, so line metrics match where the text is drawn.
        tp.baselineShift += baselineOffset;
    }
    
}
