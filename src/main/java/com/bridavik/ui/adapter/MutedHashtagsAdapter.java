/*
 * Shows muted hashtags as strings followed by the add-entry row, relying on the base class for
 * inflation, recycling checks and add-entry binding. setItems swaps in a new list and refreshes.
 * getView looks up the item for a position, reuses or inflates a matching view, then writes the
 * hashtag in the theme's primary colour.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.AddEntryListItem;

import java.util.ArrayList;

public class MutedHashtagsAdapter extends MutedBaseAdapter {

	/**
	 * The caller's list itself, not a copy; edits made to it appear on the next refresh.
	 */
	private ArrayList<String> mItems;
	/**
	 * The item for the row getView is currently building.
	 */
	private Object mCurrentItem;
	
	public MutedHashtagsAdapter(Context context, int accountId) {
		super(context, accountId);
	}

	@Override
	protected boolean isItemOfType(Object item) {
		return item != null && item instanceof String;
	}

	
	@Override
	protected int getLayoutResId() {
		return R.layout.list_item_muted_hashtag;
	}
	
	public void setItems(ArrayList<String> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getItems() {
		// Created on first use so an empty adapter still counts one row, the add-entry row.
		if(mItems == null) {
			mItems = new ArrayList<String>();
		}
		return mItems;
	}
	
	@Override
	public int getCount() {
		return getItems().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Every position from size onward maps to the add-entry item; for 0 hashtags, position 0
		// is that row.
		return (position < getItems().size()) ? getItems().get(position) : getAddEntryItem();
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable across removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		mCurrentItem = getItem(position);
		// A mismatched or missing convertView gets a freshly inflated view of the item's kind.
		if(view == null || !matchesView(mCurrentItem, view)) {
			view = createView(mCurrentItem);
		} 
		
		if(mCurrentItem instanceof String) {
			TextView textView = (TextView) view.findViewById(R.id.hashtag);
			textView.setText(((String)mCurrentItem));
			textView.setTextColor(getTheme().getPrimaryColor());
		} else if (mCurrentItem instanceof AddEntryListItem) {
			bindAddEntry(view, (AddEntryListItem) mCurrentItem);
		}
		
		return view;
	}

	
	
}
