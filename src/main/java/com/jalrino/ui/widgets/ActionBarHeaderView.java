/*
 * Header view showing a title and an optional sub-title from an inflated layout, both tinted with
 * the current theme's primary colour when the view is created. setMode shows or hides the
 * sub-title, and onMeasure sizes the header to the wider of the two texts, capped by setMaxWidth.
 * Listeners passed to setOnClickListener are stored rather than registered; a HeaderClickForwarder
 * installed at inflation hands each click on to whichever listener is stored at that moment.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.util.ThemeManager;

public class ActionBarHeaderView extends RelativeLayout {

    private TextView titleView;
    private TextView subTitleView;
    private HeaderStyle mode;
    /**
     * Read at click time by HeaderClickForwarder, so it may be set or replaced at any point after
     * inflation.
     */
    OnClickListener clickListener;
    boolean expanded = true;

    /**
     * Upper bound on the header width in pixels; 0 or less means no cap.
     */
    private int maxWidth;

    public ActionBarHeaderView(final Context context) {
        super(context);
        inflateViews();
    }

    public ActionBarHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    public ActionBarHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflateViews();
    }

    public void setMaxWidth(final int width) {
        this.maxWidth = width;
    }

    /**
     * SIMPLE uses GONE, so the sub-title takes no space in the layout; WITH_SUB_TITLE makes it
     * visible again.
     */
    public void setMode(final HeaderStyle mode) {
        this.mode = mode;

        switch (mode) {

            case SIMPLE:
                subTitleView.setVisibility(GONE);
                break;
            case WITH_SUB_TITLE:
                subTitleView.setVisibility(VISIBLE);

                break;

        }

    }

    public void expand() {

        expanded = true;
    }

    public void collapse() {

        expanded = false;
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        clickListener = l;
    }

    public void setTitle(final CharSequence text) {
        // A null text is ignored and the current title stays; the same holds for every title and
        // sub-title setter that takes text.
        if (titleView != null && text != null)
            titleView.setText(text);
    }

    public void setTitle(final CharSequence text, final TextView.BufferType type) {
        if (titleView != null && text != null)
            titleView.setText(text, type);
    }

    public void setTitle(final char[] text, final int start, final int len) {
        if (titleView != null && text != null)
            titleView.setText(text, start, len);
    }

    public void setTitleResource(final int resId) {
        if (titleView != null)
            titleView.setText(resId);
    }

    public void setTitleResource(final int resId, final TextView.BufferType type) {
        if (titleView != null)
            titleView.setText(resId, type);
    }

    public void setSubTitle(final CharSequence text) {
        if (subTitleView != null && text != null)
            subTitleView.setText(text);
    }

    public void setSubTitle(final CharSequence text, final TextView.BufferType type) {
        if (subTitleView != null && text != null)
            subTitleView.setText(text, type);
    }

    public void setSubTitle(final char[] text, final int start, final int len) {
        if (subTitleView != null && text != null)
            subTitleView.setText(text, start, len);
    }

    public void setSubTitleResource(final int resId) {
        if (subTitleView != null)
            subTitleView.setText(resId);
    }

    public void setSubTitleResource(final int resId, final TextView.BufferType type) {
        if (subTitleView != null)
            subTitleView.setText(resId, type);
    }

    private void inflateViews() {
        if (getContext() != null) {
            final LayoutInflater infl = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With attachToRoot true the layout's views are added under this header and the header
            // itself is returned.
            ViewGroup v = (ViewGroup) infl.inflate(R.layout.actionbar_custom_title, this, true);

            final View mainHolder = v.findViewById(R.id.main_holder);

            LayoutParams lp = (LayoutParams) mainHolder.getLayoutParams();
            // CENTER_IN_PARENT takes no anchor; RelativeLayout only checks that the value is
            // non-zero, so the id here just switches the rule on.
            lp.addRule(CENTER_IN_PARENT, R.id.main_holder);
            mainHolder.setLayoutParams(lp);

            titleView = (TextView) v.findViewById(R.id.title);
            subTitleView = (TextView) v.findViewById(R.id.sub_title);

            // The colour is read once here, so a later theme change does not recolour an existing
            // header.
            final int primaryColor = ThemeManager.getCurrentTheme().getPrimaryColor();

            if (titleView != null) {
                titleView.setTextColor(primaryColor);
            }

            if (subTitleView != null) {
                subTitleView.setTextColor(primaryColor);
            }

            // Registered on super because this class's own setOnClickListener only stores a
            // listener.
            super.setOnClickListener(new HeaderClickForwarder(this));

        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Children are measured first, margins taken off the available space, so the measured
        // widths read below are current.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));
        }

        // Both text views must exist in the layout, since they are read here without null checks.
        int maxWidth = Math.max(titleView.getMeasuredWidth(), subTitleView.getMeasuredWidth());

        // The width is forced to the wider text, or to the cap when that is smaller: a 180 px
        // title, a 240 px sub-title and a cap of 200 give 200; with no cap it is 240. The height
        // spec passes through unchanged.
        if (this.maxWidth > 0 && maxWidth > this.maxWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** Hands the header's clicks to the listener set with setOnClickListener. */
    static class HeaderClickForwarder implements OnClickListener {
        private final ActionBarHeaderView header;

        HeaderClickForwarder(ActionBarHeaderView header) {
            this.header = header;
        }

        @Override
        public void onClick(View v) {
            if (header.clickListener != null) {
                header.clickListener.onClick(v);
            }
        }
    }
}
