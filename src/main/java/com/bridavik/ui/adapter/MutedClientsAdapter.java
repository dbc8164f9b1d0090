/*
 * Shows muted client names as strings followed by the add-entry row, relying on the base class for
 * inflation, recycling checks and add-entry binding. setItems swaps in a new list and refreshes.
 * getView looks up the item for a position, reuses or inflates a matching view, then fills the
 * client name in the theme's primary colour.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.AddEntryListItem;

import java.util.ArrayList;

public class MutedClientsAdapter extends MutedBaseAdapter {

	/**
	 * Holds the caller's list itself, not a copy, so later edits to that list appear on the next
	 * refresh.
	 */
	private ArrayList<String> mItems;
	/**
	 * The item for the row getView is currently building.
	 */
	private Object mCurrentItem;
	
	public MutedClientsAdapter(Context context, int accountId) {
		super(context, accountId);
	}

	@Override
	protected boolean isItemOfType(Object item) {
		return item != null && item instanceof String;
	}

	
	@Override
	protected int getLayoutResId() {
		return R.layout.list_item_muted_client;
	}
	
	public void setItems(ArrayList<String> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getItems() {
		// Created lazily so an adapter with no items still reports one row, the add-entry row.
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
		// Positions past the last name give the add-entry item; with 2 names, position 2 returns
		// it.
		return (position < getItems().size()) ? getItems().get(position) : getAddEntryItem();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		mCurrentItem = getItem(position);
		// convertView is reused only when its tag matches the item's kind; otherwise a new view is
		// inflated.
		if(view == null || !matchesView(mCurrentItem, view)) {
			view = createView(mCurrentItem);
		} 
		
		if(mCurrentItem instanceof String) {
			TextView textView = (TextView) view.findViewById(R.id.client);
			textView.setText(((String)mCurrentItem));
			textView.setTextColor(getTheme().getPrimaryColor());
		} else if (mCurrentItem instanceof AddEntryListItem) {
			bindAddEntry(view, (AddEntryListItem) mCurrentItem);
		}
		
		return view;
	}

	
	
}
