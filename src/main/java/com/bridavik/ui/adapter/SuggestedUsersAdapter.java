/*
 * Lists suggested users with an avatar, name, @handle and a follow toggle button, driven by a
 * SuggestedUsersFragment. The adapter keeps a separate list of ids whose buttons read as unfollow.
 * That list is rebuilt from each user's followingState when the users are set, extended when users
 * are appended, and edited by the button's touch handler as follows and unfollows happen. setUsers
 * and addThreadedList post their work to the UI thread, so they can be called from a background
 * loader.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dialog.AccountDialog;
import com.jalrino.fragments.whatshotfragments.SuggestedUsersFragment;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.model.twitter.User;
import com.bridavik.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SuggestedUsersAdapter extends BaseAdapter {

    private static final String TAG = SuggestedUsersAdapter.class.getName();
    protected Activity activity;
    protected List<User> users = new ArrayList<>();
    protected int fontSize = 12;
    protected int displayNameFontSize = 10;
    private int avatar_image_size = 10;
    protected Linkify.TransformFilter transformFilter;
    private boolean use_high_res_avatars;
    private boolean canLoadMore;
    private SuggestedUsersFragment fragment;
    /**
     * Ids of users currently shown as followed; a nonzero followingState puts a user here on load.
     */
    private ArrayList<Long> checkedItems;

    public SuggestedUsersAdapter(SuggestedUsersFragment fragment, List<User> users) {
        this.activity = (fragment != null) ? fragment.getActivity() : null;
        // Without a fragment or activity the constructor stops here, leaving the fields at their
        // defaults and users as the empty list.
        if (activity == null) { return; }

        BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
        this.fontSize = prefs.getFontSize();
        this.displayNameFontSize = prefs.getDisplayNameFontSize();
        this.avatar_image_size = this.activity.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        this.use_high_res_avatars = prefs.useHighResAvatars();
        this.fragment = fragment;

        this.users = users;
        // Strips surrounding whitespace and then the first character, so " @name " becomes "name".
        transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String str) {
                return str.trim().substring(1);
            }
        };
        fillCheckedItems(users);
    }

    private void fillCheckedItems(List<User> users) {
        checkedItems = new ArrayList<>();
        for (User u : users) {
            if (u.followingState!=0) {
                checkedItems.add(u.id);
            }
        }
    }

    /**
     * Unlike fillCheckedItems this keeps the existing ids and skips duplicates, so an id already
     * marked stays listed once.
     */
    private void addCheckedItems(List<User> newUsers) {
        for (User u : newUsers) {
            if (u.followingState!=0 && !checkedItems.contains(u.id)) {
                checkedItems.add(u.id);
            }
        }
    }

    public void addThreadedList(final List newUsers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appending, marking and notifying run together in one task on the UI thread,
                // where the list view reads users.
                users.addAll(newUsers);
                addCheckedItems(newUsers);
                notifyDataSetChanged();
            }
        });
    }

    public void setUsers(final List newUsers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                users.clear();
                users.addAll(newUsers);
                fillCheckedItems(users);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are user ids rather than positions.
        return users.get(position).id;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView screenName;
        Button followButton;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final User user = (User)getItem(position);

        ViewHolder holder;
        // A recycled row is reused only if it contains a view with id text; otherwise a new row is
        // inflated and its holder built.
        if (view == null || view.findViewById(R.id.text) == null) {
            view = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.list_item_suggesteduser, null);

            holder = new ViewHolder();
            holder.avatar = (ImageView)view.findViewById(R.id.user_image);
            holder.name = (TextView)view.findViewById(R.id.user_name);
            holder.screenName = (TextView)view.findViewById(R.id.user_screenname);

            holder.followButton = (Button)view.findViewById(R.id.suggesteduser_follow);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        if (user != null) {
            try {
                String imageUrl = user.getProfileImageUrl().toString();
                String cacheDir = BridavikPreferences.getImageCachePath();
                String cacheFilename = cacheDir + user.getAvatarFileName();
                // When getImage returns false the avatar is cleared, so a recycled row does not
                // keep the previous user's picture.
                boolean hasImage = ImageCache.getImage(this,
                        holder.avatar, cacheFilename, imageUrl,
                        avatar_image_size, use_high_res_avatars, true, true);
                if (!hasImage) {
                    holder.avatar.setImageDrawable(null);
                }

                holder.name.setText(user.name);
                holder.screenName.setText("@"+user.screenName);

                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                holder.screenName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);
                holder.followButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View button, MotionEvent event) {
                        // Only the finger lift acts; returning true there consumes it, so the
                        // button's normal click does not also fire.
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            final boolean isChecked = isChecked(user.id);
                            // Unfollowing updates the id list and the label at once, while
                            // following waits for the fragment's success callback; a cancel leaves
                            // both unchanged.
                            if (isChecked) {
                                checkedItems.remove(user.id);
                                fragment.unfollow(user.screenName);
                                restoreButtonState((Button)button, !isChecked);
                            } else {
                                fragment.follow(user.screenName, new AccountDialog.AccountDialogCallbackListener() {
                                    @Override
                                    public void onSuccess() {
                                        checkedItems.add(user.id);
                                        restoreButtonState((Button)button, !isChecked);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                            }

                            return true;
                        }
                        return false;
                    }
                });
                // The label is set from the id list on every bind, since a recycled button may
                // still show another user's state.
                restoreButtonState(holder.followButton, isChecked(user.id));

            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "FollowersAdapter::getView failed ", e);
            }
        }

        return view;
    }

    /**
     * The flag is only stored and returned here; the adapter does not act on it itself.
     */
    public boolean canLoadMore(){
        return canLoadMore;
    }


    public void setCanLoadMore(boolean canLoadMore){
        this.canLoadMore = canLoadMore;
    }

    /**
     * Empties users but leaves the id list as it is.
     */
    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear lookup in the id list; true means the button reads unfollow.
     */
    public boolean isChecked(long id) {
        return checkedItems.contains(id);
    }

    private void restoreButtonState(Button view, boolean isChecked) {
        view.setText(isChecked ? R.string.general_unfollow : R.string.general_follow);
    }
}
