/*
 * Draws a filled, translucent white triangle whose tip faces the side named by a "direction"
 * attribute, fitted inside the view's padding. The attribute is read once when the view is built,
 * and onDraw rebuilds the path on every draw from the current size and padding.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {

    private String direction = null;

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readDirection(attrs);
    }

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Matches attribute names without regard to case or namespace; once one matches, later
     * attributes are skipped, so the first "direction" wins.
     */
    private void readDirection(AttributeSet attrs) {
        if (attrs != null) {
            int count = attrs.getAttributeCount();

            for (int i = 0; i < count; i++) {

                if (direction == null)
                    direction = findAttribute(attrs, i, "direction");
            }
        }
    }

    private String findAttribute(AttributeSet attrs, int i, String attr) {
        if (attrs.getAttributeName(i).equalsIgnoreCase(attr)) {
            return attrs.getAttributeValue(i);
        } else {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (direction != null) {
            Path path = new Path();

            Paint fillPaint = new Paint();
            fillPaint.setDither(true);
            // Alpha 160 of 255 keeps the white partly see-through.
            fillPaint.setColor(Color.argb(160, 255, 255, 255));
            fillPaint.setStyle(Paint.Style.FILL);

            // Values compare without regard to case. For "left" the tip sits at the left padding
            // edge at mid-height and the base runs along the right padding edge: a 40 by 20 view
            // with no padding gives points (0,10), (40,0) and (40,20).
            if (direction.toLowerCase().equals("left")) {
                path.moveTo(getPaddingLeft(), getHeight() / 2);
                path.lineTo(getWidth() - getPaddingRight(), getPaddingTop());
                path.lineTo(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            } else if (direction.toLowerCase().equals("right")) {
                // Mirror of the left case: tip at the right padding edge, base along the left.
                path.moveTo(getWidth() - getPaddingRight(), getHeight() / 2);
                path.lineTo(getPaddingLeft(), getPaddingTop());
                path.lineTo(getPaddingLeft(), getHeight() - getPaddingBottom());

            } else if (direction.toLowerCase().equals("up")) {

            } else if (direction.toLowerCase().equals("down")) {

            }

            path.close();
            canvas.drawPath(path, fillPaint);

        }

    }

}
