/*
 * Keeps an ordered list of sub items and, on each show, builds a new dialog that lists them one
 * under the other at the set width and height. A tap on an item tells the listener, then dismisses
 * the dialog. The same item views are reused across shows.
 */
package com.jalrino.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Shows a tab item's sub items in a dialog, one under the other.
 */
class UserActionBarDialog implements ActionBarContainer {

	private final Context context;
	private final ArrayList items = new ArrayList();
	private ActionBarListener listener;
	private Dialog dialog;
	private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	UserActionBarDialog(Context context) {
		this.context = context;
	}

	@Override
	public void setItemWidth(int width) {
		itemWidth = width;
	}

	@Override
	public void setItemHeight(int height) {
		itemHeight = height;
	}

	@Override
	public boolean isAnimating() {
		return false;
	}

	@Override
	public void setListener(ActionBarListener listener) {
		this.listener = listener;
	}

	@Override
	public void show(ActionBarItem source) {
		// Dismisses any open dialog first, so two shows in a row leave only one dialog.
		hide();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (Object o : items) {
			final ActionBarItem item = (ActionBarItem) o;
			// A view can have only one parent, so an item still inside the last dialog's layout
			// would make addView throw.
			if (item.getParent() instanceof ViewGroup) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			item.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					if (listener != null) {
						listener.onItemClicked(item);
					}
					hide();
				}
			});
			list.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));
		}
		dialog = new Dialog(context);
		if (source != null) {
			dialog.setTitle(source.getLabel());
		}
		dialog.setContentView(list);
		dialog.show();
	}

	@Override
	public void hide() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean supportsSlide() {
		return false;
	}

	@Override
	public void addItemAtEnd(ActionBarItem item) {
		addItem(item, null);
	}

	@Override
	public void addItem(ActionBarItem item, Integer index) {
		// Null and duplicate items are ignored, so an item is listed at most once.
		if (item == null || items.contains(item)) {
			return;
		}
		// Null or -1 appends; any other index inserts there and shifts the later items, e.g. index
		// 0 on [a, b] gives [c, a, b].
		if (index == null || index == -1) {
			items.add(item);
		} else {
			items.add(index.intValue(), item);
		}
	}

	@Override
	public int removeItem(ActionBarItem item) {
		// The index is taken before removal and is -1 when the item was not listed.
		int index = items.indexOf(item);
		items.remove(item);
		return index;
	}

	@Override
	public void clearItems() {
		items.clear();
	}

	@Override
	public ArrayList getItems() {
		return items;
	}
}
