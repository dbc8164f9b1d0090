/*
 * Shows five profile counters of a user (tweets, favorites, following, followers, listed) as list
 * rows with a label, a formatted number and an icon. getItem picks the row by position, fetches a
 * cached UserField for the label's string resource and refills its count and icon from the current
 * User on every call. getView inflates or reuses a row view and paints it with theme colors and
 * font sizes from preferences. The ArrayAdapter's own storage stays empty; getCount and getItem
 * supply the rows instead.
 */
package com.bridavik.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.User;
import com.bridavik.ui.adapter.TweetAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

public class UserInfoAdapter extends ArrayAdapter<UserInfoAdapter.UserField> {

    private final Context mContext;
    private User mUser;
    /**
     * getCount returns one less than this, five, matching positions 0 through 4 handled in
     * getItem.
     */
    private final int mCount = 6;

    static class UserField {
        /**
         * Set to -1 when there is no user; getView then hides the value view.
         */
        protected long count;
        protected String label;
        protected Drawable icon;

        public UserField(String label) {
            this.label = label;
        }
    }

    /**
     * Caches one UserField per string resource id, so each label is read from resources once and
     * the same object is updated on every getItem call.
     */
    private final Hashtable<Integer, UserField> mItems = new Hashtable<Integer, UserField>();
    /**
     * Groups digits by three with the default locale's separator, e.g. 1234567 shows as 1,234,567
     * in an English locale; no fraction digits are printed.
     */
    private final NumberFormat mNumberFormatter = new DecimalFormat("###,###,###,###");

    private final int mTweets          = R.string.general_tweets;
    private final int mFavorites       = R.string.general_favorites;
    private final int mFollowing       = R.string.general_following;
    private final int mFollowers       = R.string.general_followers;
    private final int mListed          = R.string.adpt_listed;
    private final int mMentioned       = R.string.profile_mentions;

    /**
     * Only swaps the user; rows show the new values the next time getItem runs, as when the list
     * redraws.
     */
    public void setUser(User user) {
        mUser = user;
    }

    public UserInfoAdapter(Context context, User user) {
        // Resource id 0 is given because rows are built in getView rather than from a layout
        // passed to ArrayAdapter.
        super(context, 0);
        mContext = context;
        mUser = user;
    }

    /**
     * Creates and caches a UserField labelled with the resource's string on first request; later
     * calls return the same object.
     */
    private UserField getItemByKey(int res) {
        UserField item;
        if (mItems.containsKey(res)) {
            item = mItems.get(res);
        } else {
            String str = mContext.getResources().getString(res);
            item = new UserField(str);
            mItems.put(res, item);
        }
        return item;
    }

    @Override
    public UserField getItem(int position) {
        UserField item;
        switch (position) {
            case 0:
                item = getItemByKey(mTweets);
                // Count and icon are reassigned on each call, so a cached field always reflects
                // the user at the moment the row is drawn.
                item.count = mUser != null ? mUser.statusesCount : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_social_chat");
                break;
            case 1:
                item = getItemByKey(mFavorites);
                item.count = mUser != null ? mUser.favouritesCount : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_favorites");
                break;
            case 2:
                item = getItemByKey(mFollowing);
                item.count = mUser != null ? mUser.friendsCount : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_socialgroup");
                break;
            case 3:
                item = getItemByKey(mFollowers);
                item.count = mUser != null ? mUser.followersCount : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_socialgroup");
                break;
            case 4:
                item = getItemByKey(mListed);
                item.count = mUser != null ? mUser.listedCount : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_lists");
                break;
            default:
                item = null;
        }
        return item;
    }

    @Override
    public int getCount() {
        return mCount - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; otherwise inflates the row layout without a
        // parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lst_item_user_info_row, null);
        }
        UserField item = getItem(position);
        if (item != null) {
            BaseThemeParameters btp = ThemeHelper.getAdditionalThemeParameters();
            BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();

            TextView tv = (TextView) convertView.findViewById(R.id.label);
            tv.setText(item.label);
            tv.setTextColor(btp.getPrimaryColor());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());

            tv = (TextView) convertView.findViewById(R.id.value);
            tv.setTextColor(btp.getPrimaryColor());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
            ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
            // -1 hides the value view; any other count, including 0, is shown formatted.
            if (item.count != -1) {
                tv.setText(mNumberFormatter.format(item.count));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            // A null icon leaves the ImageView as inflated, or as a recycled row left it.
            if (item.icon != null) {
                iv.setImageDrawable(item.icon);
                iv.setVisibility(View.VISIBLE);
            }
        }
        // Runs for every row, including positions whose item is null.
        TweetAdapter.addSelectorIfNeeded(position, parent, convertView);
        return convertView;
    }
}
