package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshAdapterViewBase: a pull-to-refresh around a
 * list, ready to pull when its first (or last) row shows in full or it has no rows.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
	}

	/** Shows the view in place of the list while the list has no rows; moves it into this layout. */
	public final void setEmptyView(View newEmptyView) {
		if (newEmptyView != null) {
			newEmptyView.setClickable(true);
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			ViewGroup.LayoutParams params = newEmptyView.getLayoutParams();
			if (params != null) {
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(params);
				frameParams.gravity = params instanceof LinearLayout.LayoutParams
						? ((LinearLayout.LayoutParams) params).gravity : Gravity.CENTER;
				getRefreshableViewWrapper().addView(newEmptyView, frameParams);
			} else {
				getRefreshableViewWrapper().addView(newEmptyView);
			}
		}
		getRefreshableView().setEmptyView(newEmptyView);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// In this stub the listener is set straight on the list, whereas the library keeps it and
		// forwards scroll events to it from its own listener on the list.
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (list.getFirstVisiblePosition() <= 1) {
			View first = list.getChildAt(0);
			if (first != null) {
				return first.getTop() >= list.getTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastItemPosition = list.getCount() - 1;
		int lastVisiblePosition = list.getLastVisiblePosition();
		if (lastVisiblePosition >= lastItemPosition - 1) {
			View last = list.getChildAt(lastVisiblePosition - list.getFirstVisiblePosition());
			if (last != null) {
				return last.getBottom() <= list.getBottom();
			}
		}
		return false;
	}
}
