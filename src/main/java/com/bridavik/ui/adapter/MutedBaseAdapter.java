/*
 * Backs the muted-entry list adapters: each list shows its own rows followed by one trailing
 * add-entry row. Subclasses say which items are regular rows and which layout they use. createView
 * inflates and tags a view for an item, matchesView checks a recycled view's tag against an item,
 * and bindAddEntry fills the trailing row. A flag records that notifyDataSetChanged was called
 * until clearDataSetChanged resets it.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.AddEntryListItem;

public abstract class MutedBaseAdapter extends BaseAdapter {

	/**
	 * Account the listed entries belong to; setAccountId changes it and refreshes the list.
	 */
	protected int accountId;
	
	private final LayoutInflater mInflater;
	/**
	 * One shared item, created once per adapter, that subclasses return for the trailing add-entry
	 * position.
	 */
	private AddEntryListItem mLastItem;
	private BaseThemeParameters mTheme;
	/**
	 * Set only by notifyDataSetChanged and reset only by clearDataSetChanged;
	 * notifyPostponedDataSetChanged leaves it as it is.
	 */
	private boolean mDataSetChanged;
	
	public MutedBaseAdapter (Context context, int accountId) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLastItem = new AddEntryListItem(context);
		// Theme parameters are read once here and reused for every row colour.
		mTheme = ThemeHelper.getAdditionalThemeParameters();
		this.accountId = accountId;
	}
	
	public void setAccountId(int accountId) {
		this.accountId = accountId;
		notifyDataSetChanged();
	}
	
	protected BaseThemeParameters getTheme() {
		return mTheme;
	}
	
	protected AddEntryListItem getAddEntryItem() {
		return mLastItem;
	}
	
	protected boolean isDataSetChanged() {
		return mDataSetChanged;
	}
	
	protected void clearDataSetChanged() {
		mDataSetChanged = false;
	}
	
    @Override
    public int getViewTypeCount() {
        // One type for the add-entry row and one for regular rows, so the list recycles each kind
        // only into views of the same kind.
        return 2;
    }

    @Override
	public int getItemViewType(int position) {
		// The last position is the add-entry row. The subclasses report size plus one, so with 3
		// items getCount is 4: position 3 gets type 0 and positions 0 to 2 get type 1.
		if(position == getCount() - 1) {
			return 0;
		}
		return 1;
	}
    
    protected abstract boolean isItemOfType(Object item);
    
    protected abstract int getLayoutResId();
    
    protected View createView(Object item) {
    	View result = null;
    	if(item != null) {
    		if(isItemOfType(item)) {
    			result = mInflater.inflate(getLayoutResId(), null);
    			// The tag records the view kind so matchesView can later tell whether a recycled
    			// view fits.
    			result.setTag("regular");
    		} else if(item instanceof AddEntryListItem) {
    			result = mInflater.inflate(R.layout.list_item_add_entry, null);
    			result.setTag("addentry");
    		}
    	}
    	// A null item, or one of neither kind, yields null.
    	return result;
    }
    
	protected boolean matchesView(Object item, View view) {
		if(item != null) {
    		if(isItemOfType(item)) {
    			// A recycled view fits only when its String tag equals the one createView gave
    			// that kind; untagged views never match.
    			return (view.getTag() != null && view.getTag() instanceof String && 
    					((String)view.getTag()).equals("regular"));
    		} else if(item instanceof AddEntryListItem) {
    			return (view.getTag() != null && view.getTag() instanceof String && 
    					((String)view.getTag()).equals("addentry"));
    		}
    	}
    	return false;
	}
    
    @Override
    public void notifyDataSetChanged() {
    	// The flag is set before observers are told, so isDataSetChanged reports the change.
    	mDataSetChanged = true;
    	super.notifyDataSetChanged();
    }
    
    public void notifyPostponedDataSetChanged() {
    	// Tells observers without setting the changed flag.
    	super.notifyDataSetChanged();
    }
    
    protected void bindAddEntry(View view, AddEntryListItem entry) {
    	// A null view is skipped; otherwise the entry's icon and text are copied in and the text
    	// uses the theme's primary colour.
    	if(view != null) {
    		((ImageView)view.findViewById(R.id.icon)).setImageDrawable(entry.getIcon());
    		TextView textView = (TextView)view.findViewById(R.id.text);
    		textView.setText(entry.getText());
    		textView.setTextColor(getTheme().getPrimaryColor());
    	}
    }
    
}
