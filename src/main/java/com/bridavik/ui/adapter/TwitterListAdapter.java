/*
 * Shows Twitter lists mixed with label rows that act as section headers. Each entry's isLabel flag
 * sets both its view type and whether the row can be tapped, so label rows use a divider layout,
 * get bold header styling and are disabled. Lists arrive through a constructor, through
 * setTwitterListArray, which replaces the array, or through addLists, which appends to it; the
 * last two refresh the view.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;

public class TwitterListAdapter extends BaseAdapter {

	protected static final String TAG = TwitterListAdapter.class.getName();
	
	private Activity activity;
	private TwitterApiPlus twApi;
	private TwitterListArray listArray;
	private BridavikPreferences prefs;
    private OnListLoadedListener listLoadedListener;

    public static interface OnListLoadedListener {
        public void listLoadFinished(TwitterListArray listArray);
    }    

	/**
	 * The activity's application must be BridavikApplication, or the casts here and in init throw.
	 */
	public TwitterListAdapter(Activity activity) {
        init(activity);
        listArray = new TwitterListArray();
		prefs = ((BridavikApplication) activity.getApplication()).getPrefs();
	}

	public TwitterListAdapter(Activity activity, TwitterListArray lists) {
        init(activity);
		listArray = lists;
		prefs = ((BridavikApplication) activity.getApplication()).getPrefs();
	}

    /**
     * Shared by both constructors; it stores the activity and takes the application's cached API
     * object.
     */
    private void init(Activity activity) {
        this.activity = activity;
        BridavikApplication app = ((BridavikApplication)activity.getApplication());
        this.twApi = app.getCachedApi();
    }
	
	public void setOnListLoadListener(OnListLoadedListener listLoadedListener) {
		this.listLoadedListener = listLoadedListener;
	}
	
	public void setTwitterListArray(TwitterListArray tlArray) {
		listArray = tlArray;
		notifyDataSetChanged();
	}
	
	public void addLists(TwitterListArray lists) {
		// With no array yet, a new one is built from the incoming lists; otherwise they are
		// appended to the current array.
		if (listArray == null) {
			listArray = new TwitterListArray(lists);
		} else {
			listArray.addAll(lists);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listArray.size();
	}

	@Override
	public TwitterList getItem(int position) {
		return listArray.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Label rows are type 1 and lists are type 0, matching the two types reported above, so the
	 * list view recycles each row only into a row of the same kind.
	 */
	@Override
	public int getItemViewType(int position) {
		TwitterList i = listArray.get(position);
		return i.isLabel ? 1 : 0;
	}

	/**
	 * Labels are headers, so only non-label rows can be selected.
	 */
	@Override
	public boolean isEnabled(int position) {
        TwitterList tlist = getItem(position);
        return !tlist.isLabel;
    }

	@Override
	public long getItemId(int position) {
		return position;
	}
    private LayoutInflater factory2;
	private static class ViewHolder {
        public TextView text1;    
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is built once from the parent's context and reused for later rows.
		if (factory2 == null) {
			factory2 = LayoutInflater.from(parent.getContext());
		}
		TwitterList tlist = listArray.get(position);
        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
		
		ViewHolder holder;
		View row;
		// Reusing convertView works for both kinds because the view types keep label rows and list
		// rows apart; without them a label could receive a row with no divider1 view.
		if (convertView == null) {	
            holder = new ViewHolder();
			if (tlist.isLabel) {
				row = factory2.inflate(R.layout.list_item_twitter_list_divider, null);
			} else {
				row = factory2.inflate(R.layout.list_item_twitterlist, null);
			}
			
			holder.text1 = (TextView) row.findViewById(R.id.text1);
			row.setTag(holder);
		}
		else {
			row = convertView;
            holder = (ViewHolder) row.getTag();
        }
		holder.text1.setText(tlist.getListname());	

		if (tlist.isLabel) {
            View divider = row.findViewById(R.id.divider1);
            holder.text1.setTypeface(null, Typeface.BOLD);
            BaseThemeParameters themeParameters = ThemeHelper.getAdditionalThemeParameters();
            // In the dark theme labels use the tweet name color over a secondary-color divider; in
            // any other theme they use the primary color over a small-text-color divider.
            if (BridavikPreferences.THEME_DARK.equals(BridavikApplication.getApp().getPrefs().getThemeName())) {
                holder.text1.setTextColor(themeParameters.getTweetNameColor());
                divider.setBackgroundColor(themeParameters.getSecondaryColor());
            } else {
                holder.text1.setTextColor(theme.getPrimaryColor());
                divider.setBackgroundColor(themeParameters.getSmallTextColor());
            }
            // Labels and lists both take the header font size from the preferences.
            holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());
		}  else {
			holder.text1.setTypeface(null, Typeface.NORMAL);
			holder.text1.setTextColor(theme.getPrimaryColor());
			holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());
		}

        TweetAdapter.addSelectorIfNeeded(position, parent, row);

        return row;
	}
}
