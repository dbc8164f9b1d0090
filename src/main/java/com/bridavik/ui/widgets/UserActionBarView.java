package com.bridavik.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bridavik.helper.BridavikPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of items (UserActionBarItemView); in tabs mode they share the width and the current one
 * is marked. Taps are reported to the OnActionListener.
 */
public class UserActionBarView extends LinearLayout {

	public interface OnActionListener {
		/** An item was added (parent: the item it is nested under, or null). */
		void itemConfigured(UserActionBarItemView item, UserActionBarItemView itemParent, int index);

		void additionalItemSelected(UserActionBarItemView item, int index);

		void itemSelected(UserActionBarItemView item, int index);

		void accountViewClick();
	}

	private final List<UserActionBarItemView> items = new ArrayList<UserActionBarItemView>();
	private OnActionListener listener;
	private boolean tabsMode;
	private int textColor = Color.WHITE;
	private int markColor = 0x4033B5E5;

	public UserActionBarView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public UserActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnActionListener(OnActionListener listener) {
		this.listener = listener;
	}

	public void setTabsMode(boolean tabsMode) {
		this.tabsMode = tabsMode;
	}

	public void setItemsTheme(BridavikPreferences.ThemeName theme) {
		textColor = theme == BridavikPreferences.ThemeName.LIGHT ? Color.DKGRAY : Color.WHITE;
		for (UserActionBarItemView item : items) {
			item.setTextColor(textColor);
		}
	}

	public void removeAllItems() {
		items.clear();
		removeAllViews();
	}

	/** Adds the item (inToolbar: in the row, otherwise as an additional item) and returns it. */
	public UserActionBarItemView addItem(final UserActionBarItemView item, boolean inToolbar) {
		final int index = items.size();
		items.add(item);
		item.setTextColor(textColor);
		LayoutParams params = tabsMode ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addView(item, params);
		final boolean additional = !inToolbar || item.isAdditional();
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				if (additional) {
					listener.additionalItemSelected(item, index);
				} else {
					listener.itemSelected(item, index);
				}
			}
		});
		if (listener != null) {
			listener.itemConfigured(item, null, index);
		}
		return item;
	}

	/** Marks the item as the current one. */
	public void setCurrentItem(UserActionBarItemView item) {
		for (UserActionBarItemView each : items) {
			each.setSelected(each == item);
			each.setBackgroundColor(each == item ? markColor : Color.TRANSPARENT);
		}
	}
}
