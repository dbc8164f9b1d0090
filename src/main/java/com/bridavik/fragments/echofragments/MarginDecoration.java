/*
 * Spaces the items of a two-column RecyclerView grid: each outer edge and the gap between columns
 * get the full spacing. Only the first two items get top spacing, and every item gets bottom
 * spacing.
 */
package com.bridavik.fragments.echofragments;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MarginDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public MarginDecoration(int spacing) {
        this.spacing = spacing;
    }

    public MarginDecoration(@NonNull Context context, @DimenRes int resId) {
        this(context.getResources().getDimensionPixelSize(resId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The column is the parity of the adapter position. Example with spacing 9: column 0 gets
        // left 9 and right 4, column 1 gets left 5 and right 9, so the middle gap is 9.
        int column = parent.getChildAdapterPosition(view) % 2;
        outRect.left = spacing - column * spacing / 2;
        outRect.right = (column + 1) * spacing / 2;
        if (parent.getChildAdapterPosition(view) < 2) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
