/*
 * Horizontal row holding an avatar and a name, inflated from a layout, that implements Checkable
 * and paints an indicator drawable in a strip added to its right padding. Checking the row
 * refreshes its drawable state: onCreateDrawableState adds state_checked, drawableStateChanged
 * passes the state to the indicator and redraws, and onDraw places the indicator vertically
 * centred against the right edge. basePaddingRight keeps the padding without the strip, so the
 * indicator can be placed and swapped without the strip piling up.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.Styleables;

/**
 * Checkable account row that draws a check indicator at its right edge.
 */
public class CheckedContentView extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private boolean checked;

    private Drawable indicator;
    private int indicatorWidth;

    private int paddedRight;
    private int basePaddingRight;

    private ImageView avatarView;
    private TextView nameView;

    public ImageView getAvatarView() {
        return avatarView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public CheckedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw by default, which would leave the indicator unpainted.
        setWillNotDraw(false);

        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.CheckedImageView, 0, 0);

        // Index 1 of the styled array is the indicator and index 0 the initial checked state; with
        // null attrs neither is set and the row starts unchecked with no indicator.
        Drawable d = array.getDrawable(1);
        if(d != null) setIndicator(d);
        setChecked(array.getBoolean(0, false));

        LayoutInflater inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.account_spinner_dropdown_item_content, this, true);
        if(v!=null && v instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)v;
            avatarView = (ImageView)viewGroup.findViewById(R.id.account_avatar);
            nameView = (TextView)viewGroup.findViewById(R.id.account_name);


        }

        // The layout must contain the avatar view, since it is dereferenced here; the avatar
        // starts hidden.
        avatarView.setVisibility(View.GONE);



        array.recycle();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Every padding change, including the one setIndicator makes, records the right padding as
        // the base.
        basePaddingRight = right;
    }

    public void setIndicator(Drawable drawable) {
        // Detaches the old indicator so it no longer invalidates or schedules work on this view.
        if (indicator != null) {
            indicator.setCallback(null);
            unscheduleDrawable(indicator);
        }

        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setVisible(getVisibility() == VISIBLE, false);
            // The checked state is set before the intrinsic size is read, so a state-list drawable
            // reports the size of its checked image.
            drawable.setState(CHECKED_STATE_SET);
            setMinimumHeight(drawable.getIntrinsicHeight());
            indicatorWidth = drawable.getIntrinsicWidth();
            // The right padding grows by the indicator's width: a base of 8 and a 24 px wide
            // indicator give 32.
            paddedRight = basePaddingRight + indicatorWidth;
            setPadding(getPaddingLeft(), getPaddingTop(), paddedRight, getPaddingBottom());
            // The setPadding call just set the base to 32; this puts it back to 8, so onDraw
            // places the indicator inside the strip and a later setIndicator does not add the
            // width twice.
            basePaddingRight = paddedRight - indicatorWidth;
            // Then the drawable takes the view's real state, checked or not.
            drawable.setState(getDrawableState());
        } else {
            paddedRight = basePaddingRight;
        }
        indicator = drawable;

        requestLayout();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Calls with the current value are skipped, so no state refresh or redraw happens.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Drawable indicator = this.indicator;
        if (indicator != null) {
            // The gravity is fixed to centre-vertical, so the centred case runs: a 48 px row and a
            // 24 px indicator give a top of 12.
            final int verticalGravity = Gravity.CENTER_VERTICAL & Gravity.VERTICAL_GRAVITY_MASK;

            int indicatorTop = 0;
            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    final int height = indicator.getIntrinsicHeight();
                    indicatorTop = (getHeight() - height) / 2;
                    break;
                case Gravity.BOTTOM:
                    indicatorTop = getHeight() - indicator.getIntrinsicHeight();
                    break;
            }

            // With a width of 300, an indicator 24 wide and a base padding of 8, the indicator
            // spans 268 to 292, leaving the base padding to its right.
            int left = getWidth() - indicatorWidth - basePaddingRight;
            indicator.setBounds(left, indicatorTop, left + indicatorWidth, indicatorTop +
                    indicator.getIntrinsicHeight());

            indicator.draw(canvas);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates needs room to add state_checked.
        final int[] stat = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(stat, CHECKED_STATE_SET);
        }
        return stat;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (indicator != null) {
            int[] myDrawableState = getDrawableState();
            indicator.setState(myDrawableState);
            invalidate();
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean populated = super.dispatchPopulateAccessibilityEvent(event);
        // Sets the checked flag only when no child has filled the event.
        if (!populated) {
            event.setChecked(isChecked());
        }
        return populated;
    }
}
