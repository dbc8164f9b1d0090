/*
 * A menu item bound to a fragment that keeps the item's title and the fragment's caption in step:
 * setTitle pushes a new title to any attached fragment, and setFragment applies an already stored
 * non-empty title to a fragment attached later.
 */
package com.bridavik.ui.uberbar;

import android.text.TextUtils;

import com.bridavik.fragments.base.BaseBridavikFragment;

public class FragmentMenuItem extends UberBarItem {

    protected BaseBridavikFragment fragment;
    private String caption;

    public FragmentMenuItem(String appTag) {
        super(appTag);
        this.type = TYPE_NORMALTAB;
    }

    public FragmentMenuItem(BaseBridavikFragment fragment, String appTag) {
        super(appTag);
        this.fragment = fragment;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        this.caption = title;
        if (fragment != null)
            fragment.setCaption(caption);
    }

    /**
     * The fragment must not be null when a caption is stored, since setCaption is called on it.
     */
    public void setFragment(BaseBridavikFragment fragment) {
        this.fragment = fragment;
        if (!TextUtils.isEmpty(this.caption)) {
            fragment.setCaption(caption);
        }
    }

    public BaseBridavikFragment getFragment() {
        return fragment;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
