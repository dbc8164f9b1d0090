/*
 * Feeds a fragment pager from a list of MainPagerItem entries, each wrapping an UberBarItem, a
 * title, an unread count and the index the item last held. getItem builds a new fragment through
 * UberFragmentsFactory for the account last given to setAccount. getItemId hands
 * FragmentPagerAdapter the UberBarItem id it uses to find fragments it has already added, so
 * getItem runs only when no fragment exists for that id. When the list is reordered with
 * changeItems, each kept item records its old index; the next notifyDataSetChanged makes the pager
 * call getItemPosition, which matches fragments to items by tag and reports moved or removed ones.
 */
package com.bridavik.fragments.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.UberFragmentsFactory;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.uberbar.UberBarItem;
import com.solronex.helper.UCLogger;
import com.viewpagerindicator.TitleProviderWithMark;

import java.util.ArrayList;

public class MainScreenPager extends FragmentPagerAdapter implements TitleProviderWithMark {

    private static final String TAG = "MainScreenPager";

    private FragmentManager fm;
    private TwitterAccount mAccount;

    private Context mContext;
    private ArrayList<MainPagerItem> mItems;

    /**
     * Equality and hash depend only on the wrapped UberBarItem, so indexOf in changeItems and
     * getItemPosition finds an entry by its UberBarItem whatever its title, count or stored
     * position.
     */
    public static class MainPagerItem {
        private CharSequence mTitle;
        private boolean mCanShowAll;
        private int mUnreadCount;
        private UberBarItem mItem;
        /**
         * Index the item held in the list before the last changeItems; getItemPosition compares it
         * with the current index and overwrites it when they differ.
         */
        private int mPosition;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MainPagerItem)) return false;

            MainPagerItem that = (MainPagerItem) o;

            if (mItem != null ? !mItem.equals(that.mItem) : that.mItem != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return mItem != null ? mItem.hashCode() : 0;
        }

        public CharSequence getmTitle() {
            return mTitle;
        }

        public void setTitle(CharSequence title) {
            this.mTitle = title;
        }

        public boolean isCanShowAll() {
            return mCanShowAll;
        }

        public void setCanShowAll(boolean canShowAll) {
            this.mCanShowAll = canShowAll;
        }

        public UberBarItem getItem() {
            return mItem;
        }

        public void setItem(UberBarItem item) {
            this.mItem = item;
        }

        public int getUnreadCount() {
            return mUnreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            this.mUnreadCount = unreadCount;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }

    /**
     * The list is stored by reference, not copied, so addItem and changeItems modify the caller's
     * list, and the caller's own later changes show up here too.
     */
    public MainScreenPager(FragmentManager fm, Context context, ArrayList<MainPagerItem> items) {
        super(fm);

        mContext = context;
        mItems = items;
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // Creating new fragments in runtime.
        UberBarItem tUberBarItem = mItems.get(position).getItem();
        // mAccount is whatever setAccount last stored, or null if it was never called, and that
        // value is what the new fragment receives.
        BaseBridavikFragment fragment = UberFragmentsFactory.createFragment(tUberBarItem, mAccount);
        UCLogger.d(TAG, "Creating item for pos #"+position+" with unique tag "+fragment.getUniqueTag());
        return fragment;
    }

    @Override
    public int getCount() {
        return  mItems != null ? mItems.size() : 0;
    }

    public void setAccount(TwitterAccount account) {
        mAccount = account;
    }

    @Override
    public String getTitle(int position) {
        return mItems.get(position).getmTitle().toString();
    }

    @Override
    public int getUnreadCount(int position) {
        return mItems.get(position).getUnreadCount();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter names and looks up its fragments by this id, so the id must stay
        // stable for an item for its existing fragment to be reused.
        return mItems.get(position).getItem().getId();
    }

    public void addItem(MainPagerItem item) {

        mItems.add(item);
        // The pager is told at once, so it re-reads getCount and creates the new page when needed.
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        UCLogger.d(TAG, "DESTROY ITEM "+object.toString());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        UCLogger.d(TAG, "INST ITEM "+object.toString());
        return object;
    }

    /**
     * Returns current position of object.<br/>
     *
     * @param object - any BaseBridavikFragment. Retrieving of current item's position depending of tags
     * @return
     *  POSITION_UNCHANGED if position of object's tag matches with current.<br/>
     *  POSITION_NONE if object {@link BaseBridavikFragment#getUniqueTag()}  is absent in items list<br/>
     *  position if position of item's was changed
     *
     */

    @Override
    public int getItemPosition(Object object) {

        // Only BaseBridavikFragment instances carry a unique tag to match; any other object is
        // logged and falls through to POSITION_UNCHANGED.
        if (object instanceof BaseBridavikFragment) {
            BaseBridavikFragment fragment = (BaseBridavikFragment) object;

            MainPagerItem pagerItem = null;
            String uniqueTag = fragment.getUniqueTag();
            for (MainPagerItem item : mItems) {
                // The first item whose UberBarItem app tag equals the fragment's unique tag is
                // taken.
                if (uniqueTag.equals(item.getItem().getAppTag())) {
                    pagerItem = item;
                    break;
                }
            }

            if (pagerItem == null) {
                // Object not found at items array
                UCLogger.d(TAG, "Item with tag "+fragment.getUniqueTag()+" was removed from adapter");
                return POSITION_NONE;

            } else {

                // Example: changing [A, B, C] to [C, A] with changeItems stores 2 in C and 0 in A;
                // C's fragment then finds index 0, unlike 2, so 0 is stored and returned; A's
                // returns 1; B's fragment finds no item and gets POSITION_NONE.
                int position = mItems.indexOf(pagerItem);
                int currentPosition = pagerItem.getPosition();

                if (currentPosition != position) {
                    UCLogger.d(TAG, "Position changed from "+currentPosition+" to "+position);
                    pagerItem.setPosition(position);
                    // Storing the new index first means the next call for the same fragment
                    // returns POSITION_UNCHANGED.
                    return position;
                }
            }

        } else {

            UCLogger.w(TAG, "Fragment is not BaseBridavikFragment!!");
        }

        UCLogger.d(TAG, "Position unchanged");
        return POSITION_UNCHANGED;
    }

    /**
     * Sets new items to list.<br/>
     *
     * @param items to be set to adapter.
     * NOTE: This is old approach. Use changeItems instead it, if possible.
     */


    public void setItems(ArrayList<MainPagerItem> items) {

        // Replaces the list reference outright, so no item gets its old index recorded and
        // getItemPosition compares with whatever positions the new items already carry.
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Unlike setItems and addItem, this does not call notifyDataSetChanged; the pager re-queries
     * positions only once that is called. When the current list is empty the new items are just
     * copied in.
     */
    public void changeItems(ArrayList<MainPagerItem> items) {

        if (mItems.size() == 0) {
            mItems.addAll(items);

        } else {
            for (MainPagerItem item : items) {
                // indexOf searches the current, old list by UberBarItem equality, so the recorded
                // position is the item's previous index; items new to the list keep whatever
                // position they already had.
                int position = mItems.indexOf(item);
                if (position != -1) {
                    item.setPosition(position);
                }
            }

            // Clearing and refilling keeps the same list object, which the caller that built the
            // adapter also holds.
            mItems.clear();
            mItems.addAll(items);
        }
    }

    public String getItemTag(int index) {

        return mItems.get(index).getItem().getAppTag();
    }

    /**
     * Returns the index of the first item whose app tag equals tag, or -1 when none does.
     */
    public int getPositionByTag(String tag) {

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItem().getAppTag().equals(tag)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each item is checked against three fixed app tags; items with any other tag keep their
     * count. The counts are only stored: nothing here calls notifyDataSetChanged.
     */
    public void setIndicators(int timelineUnread, int mentionsUnread, int messagesUnread) {

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItem().getAppTag().equals("TAB_TIMELINE")) {
                mItems.get(i).setUnreadCount(timelineUnread);
            }

            if (mItems.get(i).getItem().getAppTag().equals("TAB_MENTIONS")) {
                mItems.get(i).setUnreadCount(mentionsUnread);
            }

            if (mItems.get(i).getItem().getAppTag().equals("TAB_DIRECT_MESSAGES")) {
                mItems.get(i).setUnreadCount(messagesUnread);
            }
        }
    }
}
