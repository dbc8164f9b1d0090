/*
 * RelativeLayout that lets callers hook into its measure pass. After the normal RelativeLayout
 * measure, it calls an optional pre listener. It then measures each child again, using the specs
 * the layout was given minus that child's margins, and finally calls an optional post listener.
 * Both listeners receive the specs the layout itself was given.
 */
package com.jalrino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context) {
        super(context);
    }


    /** Told of a measure pass with the specs the layout was given. */
    public interface OnMeasureListener {
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    private OnMeasureListener preMeasureListener;

    /**
     * Each setter replaces the previous listener, and passing null turns the callback off.
     */
    public void setPreMeasureListener(OnMeasureListener listener) {
        preMeasureListener = listener;
    }

    private OnMeasureListener postMeasureListener;

    public void setPostMeasureListener(OnMeasureListener listener) {
        postMeasureListener = listener;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (preMeasureListener != null)
            preMeasureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Every child's params must be MarginLayoutParams, which RelativeLayout's own
            // LayoutParams are.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            // The margins are passed as padding, so the child gets the parent's spec minus its
            // horizontal margins combined with its own width, whether that is MATCH_PARENT,
            // WRAP_CONTENT or an exact size.
            final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width);
            final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        if (postMeasureListener != null)
            postMeasureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
