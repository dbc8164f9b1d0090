/*
 * Base for slide-menu entries: holds a title, an app tag, a numeric id, a type, flags and a single
 * icon source. Each icon setter clears all three icon references before setting its own, so at
 * most one of resource id, URL or drawable is set at a time. equals and hashCode use only title,
 * themeItem and type, so two items of the same class with equal title and type compare equal even
 * when their tags or ids differ. SlideMenuSettings.contains relies on this equality through the
 * list's contains.
 */
package com.bridavik.ui.uberbar;

import android.graphics.drawable.Drawable;

public abstract class UberBarItem {

    public static final int TYPE_NORMALTAB = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_URI = 3;
    public static final int TYPE_CHANNEL = 5;

    protected int type;

    private String title = "";
    public int badgeCount = 0;
    /**
     * Holds the value given to setEnabled and is returned by isEnabled, so true means enabled.
     */
    private boolean hidden;
    private boolean fixed;
    protected boolean themeItem = false;

    public static final String NO_TAG_ASSIGNED = "no_app_tag_assigned_to_item";
    private String appTag = NO_TAG_ASSIGNED;
    private int id;

    /**
     * -1 means no resource id; null URL or drawable means none of that kind.
     */
    int iconResourceId = -1;
    String iconUrl = null;
    Drawable icon = null;

    public UberBarItem(String appTag) {
        this.appTag = appTag;
        // The title starts out as the tag until setTitle replaces it.
        this.title = appTag;
    }

    public String getAppTag() {
        return appTag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFixed() {
        return false;
    }

    public String getTitle() {
        // A null title falls back to the tag: after setTitle(null), getTitle returns the app tag.
        if (title == null)
            return appTag;
        else {
            return title;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isEnabled() {
        return hidden;
    }

    public void setEnabled(boolean enable) {
        hidden = enable;
    }

    public abstract boolean isHeader();

    public int getType() {
        return type;
    }

    public boolean isThemeItem() {
        return this.themeItem;
    }

    /**
     * The setters return this so calls can be chained.
     */
    public UberBarItem setThemeItem(boolean themeItem) {
        this.themeItem = themeItem;
        return this;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public UberBarItem setIconResourceId(int iconResourceId) {
        resetIconReferences();

        this.iconResourceId = iconResourceId;
        return this;
    }

    public UberBarItem setIconUrl(String url) {
        resetIconReferences();

        this.iconUrl = url;
        return this;
    }

    public UberBarItem setIcon(Drawable icon) {
        resetIconReferences();

        this.icon = icon;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Drawable getIcon() {
        return icon;
    }

    private void resetIconReferences() {
        this.iconResourceId = -1;
        this.iconUrl = null;
        this.icon = null;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (themeItem ? 1231 : 1237);
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so items of different subclasses never compare
        // equal.
        if (getClass() != obj.getClass())
            return false;
        UberBarItem other = (UberBarItem) obj;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (themeItem != other.themeItem)
            return false;
        if (type != other.type)
            return false;

        return true;
    }

}
