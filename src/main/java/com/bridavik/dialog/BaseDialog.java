/*
 * Builds and shows a list-style AlertDialog from int-keyed ContextMenuItems and routes each tap to
 * onItemSelected, which by default just dismisses. Items are gathered with addItem or addItems,
 * and repeated keys are dropped. show() runs the onPrepare hook, turns the items into labels in
 * insertion order and creates the AlertDialog with a fixed title. setTitle, setCancelable and
 * dismiss act only once show has created alertDialog, so calls made before show do nothing. Set
 * the dismiss listener before show.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridavik.R;
import com.bridavik.net.legacytasks.base.UIInteractionListener;

import java.util.ArrayList;

/**
 * Base class for any dialog/menu custom implementation
 *
 */
public class BaseDialog {

	private static final String TAG="BaseDialog";

    protected AlertDialog alertDialog;
    protected DialogInterface.OnDismissListener dismissListener;
    protected Activity activity;
    protected UIInteractionListener interactionListener;
    /**
     * Insertion order is display order, so a tap's position indexes straight back into this list.
     */
    private ArrayList<ContextMenuItem> mItems = new ArrayList<ContextMenuItem>();
    
    public BaseDialog(Activity activity_, UIInteractionListener interactionListener_) {
		interactionListener = interactionListener_;
        activity = activity_;
    }

    public void setTitle(int title) {
		if (alertDialog != null) {
			alertDialog.setTitle(title);
		}
    }

    public void setTitle(CharSequence title) {
        if (alertDialog != null) {
			alertDialog.setTitle(title);
		}
    }

	public void setCancelable(boolean cancelable) {
		if (alertDialog != null) {
			alertDialog.setCancelable(cancelable);
		}
	}
	
	public void dismiss() {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}
	
	protected Activity getActivity(){
		return activity;
	}
	
	protected void onItemSelected(ContextMenuItem item) {
		dismiss();
	}
	
	public Context getContext() {
		return (Context) getActivity();
	}
	
	/**
	 * Equality and hash use only the key and ignore the label. Items (3, "Copy") and (3, "Share")
	 * are equal, so only the first one added is kept.
	 */
	public static class ContextMenuItem {
        private final int mKey;
        private final String mValue;
        @Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ContextMenuItem)) return false;
			ContextMenuItem e = (ContextMenuItem)o;
			return mKey == e.mKey;
		}
        @Override
		public int hashCode() {
			return mKey;
		}
		public int getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}

		public ContextMenuItem(int key, String value) {
			this.mKey = key;
			this.mValue = value;
		}
    }

	public void addItems(ArrayList<ContextMenuItem> items) {
		for (ContextMenuItem item : items) {
			addItem(item);
		}
	}

	public void addItem(ContextMenuItem item) {
		// contains compares by key through equals and scans the whole list, so each add is linear
		// in the item count.
		if (!mItems.contains(item)) {
			mItems.add(item);
		}
	}
	
	private CharSequence[] prepareItems() {
		CharSequence[] items = new CharSequence[mItems.size()];
		int i = 0;
		for (ContextMenuItem item : mItems) {
			items[i] = item.getValue();
			i++;
		}
		return items;
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.dialogtitle_tweet_options);
        // Runs before prepareItems, so items that a subclass adds in onPrepare are included in the
        // list.
        onPrepare();
        builder.setItems(prepareItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// which is the position in the label array, and that position matches the item's
            	// index in mItems.
            	onItemSelected(mItems.get(which));
            }
        });
        
        alertDialog = builder.create();
        // The listener is read here, so one set after show does not reach the dialog that is
        // already showing.
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener_) {
		dismissListener = dismissListener_;
	}
	
	protected void onPrepare() {}

}
