/*
 * Shows muted users, each with a name and a screen name, followed by the add-entry row, relying on
 * the base class for inflation, recycling checks and add-entry binding. setItems copies the given
 * users into the adapter's own list and refreshes. getView reuses or inflates a view for each
 * position, then fills both texts, the name in the theme's primary colour and the screen name in
 * its secondary colour.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.AddEntryListItem;
import com.bridavik.model.MutedUser;

import java.util.ArrayList;

public class MutedUsersAdapter extends MutedBaseAdapter {

	/**
	 * Owned by the adapter; setItems copies into it rather than keeping the caller's list.
	 */
	private ArrayList<MutedUser> mItems;
	/**
	 * The item for the row getView is currently building.
	 */
	private Object mCurrentItem;
	
	public MutedUsersAdapter(Context context, int accountId) {
		super(context, accountId);
	}

	@Override
	public void setAccountId(int accountId) {
		this.accountId = accountId;
		notifyDataSetChanged();
	}
	
	@Override
	protected boolean isItemOfType(Object item) {
		return item != null && item instanceof MutedUser;
	}

	
	@Override
	protected int getLayoutResId() {
		return R.layout.list_item_muted_user;
	}
	
	public void setItems(ArrayList<MutedUser> items) {
		// The list is made once and then refilled, so later changes to the caller's list do not
		// show here; a null argument makes addAll throw NullPointerException.
		if(mItems == null) {
			mItems = new ArrayList<MutedUser>();
		} 
		mItems.clear();
		mItems.addAll(items);
		// Notifying through the override also sets the base class's changed flag.
		notifyDataSetChanged();
	}
	
	public ArrayList<MutedUser> getItems() {
		// Created lazily so an empty adapter still shows the add-entry row.
		if(mItems == null) {
			mItems = new ArrayList<MutedUser>();
		}
		return mItems;
	}
	
	@Override
	public int getCount() {
		return getItems().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// With 3 users, positions 0 to 2 give users and position 3 gives the add-entry item.
		return (position < getItems().size()) ? getItems().get(position) : getAddEntryItem();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when users are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		mCurrentItem = getItem(position);
		// A recycled view is kept only when its tag matches the item's kind.
		if(view == null || !matchesView(mCurrentItem, view)) {
			view = createView(mCurrentItem);
		} 
		
		if(mCurrentItem instanceof MutedUser) {
			TextView textView = (TextView) view.findViewById(R.id.user_name);
			textView.setText(((MutedUser)mCurrentItem).user_name);
			textView.setTextColor(getTheme().getPrimaryColor());
			// The screen name uses the theme's secondary colour to set it apart from the name
			// above it.
			textView = (TextView) view.findViewById(R.id.user_screenname);
			textView.setText(((MutedUser)mCurrentItem).user_screen_name);
			textView.setTextColor(getTheme().getSecondaryColor());
		} else if (mCurrentItem instanceof AddEntryListItem) {
			bindAddEntry(view, (AddEntryListItem) mCurrentItem);
		}
		
		return view;
	}

	
	
}
