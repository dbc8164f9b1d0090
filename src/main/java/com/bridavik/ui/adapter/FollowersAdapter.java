/*
 * Backs a list of users whose rows show each user's avatar, full name and "@"-prefixed screen
 * name, sized from font preferences read once in the constructor. Callers replace the list with
 * setUsers or extend it with addThreadedList from any thread. Both methods hand the change to the
 * activity's UI thread, where getView and getCount also read the list. clear, by contrast, changes
 * the list on whatever thread calls it. The canLoadMore flag is only stored and returned here, for
 * callers that page in more users.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.model.twitter.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class FollowersAdapter extends BaseAdapter {
    private static final String TAG = FollowersAdapter.class.getName();
    private boolean canLoadMore;
    protected Activity activity;
    protected List<User> users = new ArrayList<User>();
    protected int fontSize = 12;
    protected int displayNameFontSize = 10;
    private int avatar_image_size = 10;
    protected String userScreenName;
    protected Linkify.TransformFilter linkFilter;
	private final boolean use_high_res_avatars;

	public FollowersAdapter(Activity activity, String userScreenName) {
		BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
        this.activity = activity;
        this.fontSize = prefs.getFontSize();
        this.displayNameFontSize = prefs.getDisplayNameFontSize();
        this.avatar_image_size = this.activity.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        
		this.use_high_res_avatars = prefs.useHighResAvatars();
        this.userScreenName = userScreenName;

        // Drops the leading prefix character of the matched text
        linkFilter = new Linkify.TransformFilter() {

                @Override
                public String transformUrl(Matcher arg0, String arg1) {
                    // Whitespace is trimmed before the first character is cut, so " @sample "
                    // yields "sample"; an empty or blank match would make substring throw.
                    return arg1.trim().substring(1);
                }
            };
    }    

	/**
	 * runOnUiThread runs at once when already on the UI thread and posts otherwise, so the list
	 * changes on the thread that reads it. The raw List is added unchecked, so it must hold User
	 * objects or the cast in getView fails.
	 */
	public void addThreadedList(final List users) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FollowersAdapter.this.users.addAll(users);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Replaces rather than appends: clear and addAll run in one UI-thread task, so a UI-thread
	 * reader never sees the list half-filled.
	 */
	public void setUsers(final List users) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				FollowersAdapter.this.users.clear();
				FollowersAdapter.this.users.addAll(users);
				FollowersAdapter.this.notifyDataSetChanged();
			}
		});
	}
	

    public int getCount() {
    	return users.size();
    }

    public Object getItem(int position) {
    	return users.get(position);
    }

    public long getItemId(int position) {
    	// Uses the user's own id, so item ids follow users rather than positions.
    	return users.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final User user = (User)getItem(position);
        ViewHolder v;
        // A recycled row is reused only if it contains a view with id text. Any other view is
        // replaced by a freshly inflated list_large_item_follower row, whose ViewHolder is kept as
        // its tag to spare later findViewById calls.
        if (convertView == null || convertView.findViewById(R.id.text) == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_large_item_follower, null);
            v = new ViewHolder();
            v.icon = (ImageView) convertView.findViewById(R.id.user_image);
            v.name = (TextView) convertView.findViewById(R.id.user_name);
            v.screenName = (TextView) convertView.findViewById(R.id.user_screenname);

            convertView.setTag(v);
        } else {
            v = (ViewHolder)convertView.getTag();
        }

        // A null list entry leaves whatever a reused row already showed.
        if (user != null) {

            // Without an image URL no avatar load starts, so the icon keeps its current image.
            if (user.profileImageUrl != null) {
                AvatarLoadingHelper.loadProfileImage(this, v.icon, user.getAvatarFileName(), user.profileImageUrl);
            }
            // Any failure while setting text or size is logged and swallowed, and the row is still
            // returned.
            try {
            	v.name.setText(user.name);
            	v.screenName.setText("@" + user.screenName);
            	
	            v.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            	v.screenName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);
            	
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.e(TAG, "FollowersAdapter::getView failed ", e);
            }
        }
        return convertView;
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }
    
    public void clear(){
    	users.clear();
    	notifyDataSetChanged();
    }
    
    private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView screenName;
    }
}
