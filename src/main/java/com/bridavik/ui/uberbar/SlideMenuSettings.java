/*
 * Holds the ordered list of slide-menu items and stores it in the SQLite table ubconfig. The
 * constructor builds a map of theme icons first, then loads rows; if the table is empty it fills
 * the eight default tabs and writes them back. createIntentItem turns each stored tab id into a
 * fragment-backed item with its icon and localized title, while the fixed, enabled and theme flags
 * come from the row. Callers iterate or reorder the items and call save, which replaces the whole
 * table in one transaction.
 */
package com.bridavik.ui.uberbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.fragments.echofragments.ListsFragment;
import com.bridavik.fragments.echofragments.MentionsFragment;
import com.bridavik.fragments.echofragments.MutedFragment;
import com.bridavik.fragments.echofragments.ProfileFragment;
import com.bridavik.fragments.echofragments.RetweetsFragment;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.helper.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SlideMenuSettings implements Iterable<UberBarItem> {
    private static final boolean DEBUG = false;

    private ArrayList<UberBarItem> items;
    private BridavikApplication application;
    /**
     * Icons keyed by the TAB_ tags; filled by initUberbarIcons and read when items are created or
     * refreshed.
     */
    private Map<String, Drawable> uberbarIcons;

    public static final String TAB_TIMELINE = "TAB_TIMELINE";
    public static final String TAB_MENTIONS = "TAB_MENTIONS";
    public static final String TAB_DIRECT_MESSAGES = "TAB_DIRECT_MESSAGES";
    public static final String TAB_FAVORITES = "TAB_FAVORITES";
    public static final String TAB_PROFILE = "TAB_PROFILE";
    public static final String TAB_RETWEETS = "TAB_RETWEETS";
    public static final String TAB_LISTMANAGER = "TAB_LISTMANAGER";
    public static final String TAB_MUTE = "TAB_MUTE";

    /**
     * These ids are stored in the tabid column and switched on in createIntentItem; changing a
     * value makes saved rows load as a different tab or be skipped.
     */
    public static final int ITEM_TIMELINE = 0;
    public static final int ITEM_DIRECT_MESSAGES = 1;
    public static final int ITEM_MENTIONS = 2;
    public static final int ITEM_FAVORITES = 3;
    public static final int ITEM_PROFILE = 4;
    public static final int ITEM_RETWEETS = 5;
    public static final int ITEM_LISTMANAGER = 6;
    public static final int ITEM_MUTE = 7;

    public SlideMenuSettings(Context context, BridavikApplication appl) {
        items = new ArrayList<UberBarItem>();

        application = appl;
        // Must run before load, because createIntentItem reads uberbarIcons.
        initUberbarIcons(context);

        if (!load()) {
            initWithDefaultConfig();
            save();
        }
    }

    /**
     * The order of these adds is the menu order, which differs from the ITEM_ numbering (mentions
     * comes before direct messages, for example).
     */
    public void initWithDefaultConfig() {
        items.clear();
        items.add(createIntentItem(ITEM_TIMELINE));
        items.add(createIntentItem(ITEM_MENTIONS));
        items.add(createIntentItem(ITEM_DIRECT_MESSAGES));
        items.add(createIntentItem(ITEM_LISTMANAGER));
        items.add(createIntentItem(ITEM_PROFILE));
        items.add(createIntentItem(ITEM_FAVORITES));
        items.add(createIntentItem(ITEM_RETWEETS));
        items.add(createIntentItem(ITEM_MUTE));
    }

    /**
     * Builds a new fragment instance on every call; returns null for an unknown id, for example a
     * stored tabid of 9, and load skips such entries.
     */
    private UberBarItem createIntentItem(int itemId) {
        switch (itemId) {
            case ITEM_TIMELINE:
                UberBarItem item = new FragmentMenuItem(HomeTimelineFragment.newInstance(null), SlideMenuSettings.TAB_TIMELINE);

                if (uberbarIcons.containsKey(TAB_TIMELINE)) {
                    item.setIcon(uberbarIcons.get(TAB_TIMELINE));
                }

                item.setTitle(application.getText(R.string.general_timeline).toString());
                // Only timeline, direct messages and mentions call setFixed(true); the other cases
                // leave the flag unset.
                item.setFixed(true);
                item.setEnabled(true);
                item.setId(itemId);
                return item;

            case ITEM_DIRECT_MESSAGES:
                item = new FragmentMenuItem(DirectMessageFragment.newInstance(null), SlideMenuSettings.TAB_DIRECT_MESSAGES);

                if (uberbarIcons.containsKey(TAB_DIRECT_MESSAGES)) {
                    item.setIcon(uberbarIcons.get(TAB_DIRECT_MESSAGES));
                }

                item.setTitle(application.getText(R.string.general_directs).toString());
                item.setFixed(true);
                item.setEnabled(true);
                item.setId(itemId);
                return item;

            case ITEM_MENTIONS:
                item = new FragmentMenuItem(MentionsFragment.newInstance(null), SlideMenuSettings.TAB_MENTIONS);

                if (uberbarIcons.containsKey(TAB_MENTIONS)) {
                    item.setIcon(uberbarIcons.get(TAB_MENTIONS));
                }

                item.setTitle(application.getText(R.string.general_mentions).toString());
                item.setFixed(true);
                item.setEnabled(true);
                item.setId(itemId);
                return item;

            case ITEM_FAVORITES:
                item = new FragmentMenuItem(FavoriteFragment.newInstance(null), SlideMenuSettings.TAB_FAVORITES);

                if (uberbarIcons.containsKey(TAB_FAVORITES)) {
                    item.setIcon(uberbarIcons.get(TAB_FAVORITES));
                }

                item.setTitle(application.getText(R.string.general_favorites).toString());
                // Favorites, retweets and mute start disabled in the default set; load then
                // overwrites the flag with the stored value.
                item.setEnabled(false);
                item.setId(itemId);
                return item;

            case ITEM_PROFILE:
                // The profile tab gets an argument bundle that marks it as the user's own account.
                Bundle productArgs = new Bundle();
                productArgs.putBoolean("EXTRA_IS_OWN_ACCOUNT", true);

                item = new FragmentMenuItem(ProfileFragment.newInstance(productArgs), SlideMenuSettings.TAB_PROFILE);

                if (uberbarIcons.containsKey(TAB_PROFILE)) {
                    item.setIcon(uberbarIcons.get(TAB_PROFILE));
                }

                item.setTitle(application.getText(R.string.general_profile).toString());
                item.setEnabled(true);
                item.setId(itemId);
                return item;

            case ITEM_RETWEETS:
                item = new FragmentMenuItem(RetweetsFragment.newInstance(null), SlideMenuSettings.TAB_RETWEETS);

                if (uberbarIcons.containsKey(TAB_RETWEETS)) {
                    item.setIcon(uberbarIcons.get(TAB_RETWEETS));
                }

                item.setTitle(application.getText(R.string.general_retweets).toString());
                item.setEnabled(false);
                item.setId(itemId);
                return item;

            case ITEM_LISTMANAGER:
                item = new FragmentMenuItem(ListsFragment.newInstance(null), SlideMenuSettings.TAB_LISTMANAGER);

                if (uberbarIcons.containsKey(TAB_LISTMANAGER)) {
                    item.setIcon(uberbarIcons.get(TAB_LISTMANAGER));
                }

                item.setTitle(application.getText(R.string.general_lists).toString());
                item.setEnabled(true);
                item.setId(itemId);
                return item;

            case ITEM_MUTE:
                item = new FragmentMenuItem(MutedFragment.newInstance(null), SlideMenuSettings.TAB_MUTE);

                if (uberbarIcons.containsKey(TAB_MUTE)) {
                    item.setIcon(uberbarIcons.get(TAB_MUTE));
                }
                item.setTitle(application.getText(R.string.general_mute).toString());
                item.setEnabled(false);
                item.setId(itemId);
                return item;

            default:
                return null;
        }
    }


    public int getItemCount() {
        return items.size();
    }

    public boolean contains(UberBarItem item) {
        return items.contains(item);
    }

    public UberBarItem getItem(int index) {
        // An out-of-range index yields null instead of an exception.
        if (index < 0 || index >= items.size())
            return null;
        return items.get(index);
    }

    @Override
    public Iterator<UberBarItem> iterator() {
        return items.iterator();
    }

    /**
     * Positions are not checked, so ArrayList throws IndexOutOfBoundsException for invalid ones;
     * swap(0, 2) on [A, B, C] gives [C, B, A].
     */
    public void swap(int fromPos, int toPos) {
        UberBarItem item1, item2;
        item1 = items.get(fromPos);
        item2 = items.get(toPos);
        items.set(fromPos, item2);
        items.set(toPos, item1);
    }

    public void save() {
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
        try {
            db.beginTransaction();
            // Every row is deleted first so the table mirrors the list; rows are then inserted in
            // list order, which load reads back sorted by _id.
            db.delete("ubconfig", null, null);

            ContentValues insertvalues;
            for (UberBarItem item : items) {
                insertvalues = new ContentValues();
                insertvalues.put("tabid", item.getId());
                insertvalues.put("caption", item.getTitle());
                insertvalues.put("type", item.getType());
                insertvalues.put("fixed", item.isFixed());
                // The column named hidden receives the value of isEnabled.
                insertvalues.put("hidden", item.isEnabled());
                insertvalues.put("themeitem", item.isThemeItem());
                insertvalues.put("icon", item.getIconResourceId());
                insertvalues.put("iconUrl", item.getIconUrl());

                db.insert("ubconfig", null, insertvalues);
            }
            // If anything above throws, this commit is skipped and endTransaction rolls back, so
            // the earlier rows stay. The exception itself is logged.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("SlideMenuSettings", "Saving the slide menu configuration failed", e);
        } finally {
            // endTransaction is only valid inside a transaction, so it is skipped when
            // beginTransaction itself failed.
            if (db != null && db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * Reads the tabs again from the table (icons for the context's theme); with no rows stored
     * the defaults are built and stored.
     */
    public void load(Context ctx) {
        // Icons are rebuilt first so that items created by load pick up the theme of ctx.
        initUberbarIcons(ctx);
        if (!load()) {
            initWithDefaultConfig();
            save();
        }
    }

    /**
     * Clears the list, then returns true whenever the table has any rows, even if each row is
     * skipped; in that case the list stays empty and no defaults are written.
     */
    private boolean load() {
        boolean success = false;

        SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
        items.clear();

        Cursor cursor = db.query("ubconfig",
                null, null, null, null, null, "_id");

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Columns are read by position (1 tab id, 2 fixed, 3 enabled, 6 deleted, 7 theme
                // flag), so the table layout must keep these positions. The stored caption and
                // icon are not read; title and icon come from createIntentItem.
                int tabID = cursor.getInt(1);
                boolean isFixed = cursor.getInt(2) == 0 ? false : true;
                boolean isEnabled = cursor.getInt(3) == 0 ? false : true;
                boolean deleted = cursor.getInt(6) == 0 ? false : true;
                boolean isThemeItem = cursor.getInt(7) == 0 ? false : true;
                // Rows whose flag in column 6 is non-zero are skipped.
                if (!deleted) {
                    UberBarItem entry = createIntentItem(tabID);
                    if (entry != null) {
                        entry.setFixed(isFixed);
                        entry.setEnabled(isEnabled);
                        entry.setThemeItem(isThemeItem);
                        items.add(entry);
                    }
                }
            }
            success = true;
        }
        cursor.close();

        return success;
    }

    public void initUberbarIcons(Context ctx) {
        // A new map replaces the old one; if one lookup throws, the entries put before it stay,
        // later tabs are missing, and items for them get no icon because of the containsKey
        // checks.
        uberbarIcons = new HashMap<String, Drawable>();

        // Main Tabs
        try {
            uberbarIcons.put(TAB_TIMELINE, ThemeHelper.getStyledDrawableByName(ctx, "ic_home"));
            uberbarIcons.put(TAB_MENTIONS, ThemeHelper.getStyledDrawableByName(ctx, "ic_mentions"));
            uberbarIcons.put(TAB_DIRECT_MESSAGES, ThemeHelper.getStyledDrawableByName(ctx, "ic_directmsgs"));
            uberbarIcons.put(TAB_FAVORITES, ThemeHelper.getStyledDrawableByName(ctx, "ic_favorites"));
            uberbarIcons.put(TAB_PROFILE, ThemeHelper.getStyledDrawableByName(ctx, "ic_profile"));
            uberbarIcons.put(TAB_RETWEETS, ThemeHelper.getStyledDrawableByName(ctx, "ic_retweetsofme"));
            uberbarIcons.put(TAB_LISTMANAGER, ThemeHelper.getStyledDrawableByName(ctx, "ic_lists"));
            uberbarIcons.put(TAB_MUTE, ThemeHelper.getStyledDrawableByName(ctx, "ic_mute"));
        } catch (Exception e) {
        }

        // Updates items that are already loaded; during construction the list is still empty here.
        updateItemsIcons();
    }

    private void updateItemsIcons() {
        if (items != null) {
            for (UberBarItem item : items) {
                // Items are matched by app tag, which is the TAB_ constant given when
                // createIntentItem built them.
                if (item.getAppTag() != null && uberbarIcons.containsKey(item.getAppTag())) {
                    item.setIcon(uberbarIcons.get(item.getAppTag()));
                }
            }
        }
    }

    /**
     * Same as initUberbarIcons, which is public as well.
     */
    public void reloadUberBarIcons(Context ctx) {
        initUberbarIcons(ctx);
    }
}
