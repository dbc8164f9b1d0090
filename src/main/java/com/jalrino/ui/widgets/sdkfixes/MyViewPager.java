/*
 * Lets several page-change listeners receive a ViewPager's events, where the base setter keeps
 * only one. Each constructor hands one internal fan-out listener to the base class. Each later
 * setOnPageChangeListener call appends to a list instead of replacing anything. Every scroll,
 * state or selection event is then passed to the listed listeners in the order they were added. If
 * the base state save throws, onSaveInstanceState logs the exception and returns null.
 */
package com.jalrino.ui.widgets.sdkfixes;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;

public class MyViewPager extends ViewPager {
    /**
     * Registered listeners in the order they were added. The setter keeps out null and any
     * listener that is already present, and the fan-out listener reads this list on every event.
     */
    final ArrayList pageChangeListeners = new ArrayList();

    // Forwards page events to every registered listener
    private final ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            // Listeners are called by index in registration order, so the first one registered
            // always hears each event first.
            for (int j = 0; j < MyViewPager.this.pageChangeListeners.size(); j++) {
                ((ViewPager.OnPageChangeListener) MyViewPager.this.pageChangeListeners.get(j)).onPageSelected(i);
            }
        }


        @Override
        public void onPageScrollStateChanged(int i) {
            for (int j = 0; j < MyViewPager.this.pageChangeListeners.size(); j++) {
                ((ViewPager.OnPageChangeListener) MyViewPager.this.pageChangeListeners.get(j)).onPageScrollStateChanged(i);
            }
        }


        @Override
        public void onPageScrolled(int i, float f, int j) {
            for (int k = 0; k < MyViewPager.this.pageChangeListeners.size(); k++) {
                ((ViewPager.OnPageChangeListener) MyViewPager.this.pageChangeListeners.get(k)).onPageScrolled(i, f, j);
            }
        }
    };

    ;

    public MyViewPager(Context context) {
        super(context);
        // The fan-out listener goes straight to super.setOnPageChangeListener, so the override below never puts it in
        // its own list and it cannot call itself.
        super.setOnPageChangeListener(internalPageListener);
    }

    public MyViewPager(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        // Same as above: super.setOnPageChangeListener bypasses the override, which keeps internalPageListener out of
        // pageChangeListeners.
        super.setOnPageChangeListener(internalPageListener);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onpagechangelistener) {
        // contains() compares with equals(), so a listener equal to one already listed is ignored
        // and is still called only once per event.
        if (onpagechangelistener == null || pageChangeListeners.contains(onpagechangelistener)) {
            return;
        } else {
            pageChangeListeners.add(onpagechangelistener);
            return;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Stays null when the base save throws, so the caller receives null instead of the
        // exception.
        Parcelable parcelable = null;
        try {
            parcelable = super.onSaveInstanceState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parcelable;
    }
}
