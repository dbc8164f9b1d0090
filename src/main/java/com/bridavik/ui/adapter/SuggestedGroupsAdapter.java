/*
 * Lists group suggestions by name in list_item_group rows, optionally forcing one text size.
 * setItems swaps the backing list and refreshes the view, and a null list shows as empty.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.R;
import com.jalrino.model.twitter.Suggestion;

import java.util.List;

public class SuggestedGroupsAdapter extends BaseAdapter {

	private int mTextSize = 0;
	private Context mContext;
	private List<Suggestion> mGroups;
	
	public SuggestedGroupsAdapter(Context context, List<Suggestion> items, int textSize) {
		mContext = context;
		mGroups = items;
        mTextSize  = textSize;
	}
	
	public void setItems(List<Suggestion> items) {
		mGroups = items;
		notifyDataSetChanged();
	}

    public Context getContext() {
        return mContext;
    }

    @Override
        public int getCount() {
            // A null list counts as empty, and getItem then returns null.
            return (mGroups != null) ? mGroups.size() : 0 ;
        }

        @Override
        public Object getItem(int position) {
            return (mGroups != null) ? mGroups.get(position) : null;
        }

        @Override
        public long getItemId(int arg0) {
            // Item ids are simply positions.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(getContext()).inflate(R.layout.list_item_group, parent, false);
            }

            // A holder is created whenever a row has no tag, so a row passed in without one is
            // still handled.
            ItemHolder holder = (ItemHolder) convertView.getTag();
            if (holder == null) {
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            }

            Suggestion item = (Suggestion) getItem(position);

            holder.nameLabel.setText(item.getName());
			// A size of zero or less keeps the layout's own size; a positive value is applied in
			// the default scaled unit, so 16 means 16sp.
			if (mTextSize > 0) {				
				holder.nameLabel.setTextSize(mTextSize);
			}

            return convertView;
        }


    private static class ItemHolder  {
        TextView nameLabel;

        public ItemHolder(View convertView) {
            nameLabel = (TextView) convertView.findViewById(R.id.label);
        }

    }

}
