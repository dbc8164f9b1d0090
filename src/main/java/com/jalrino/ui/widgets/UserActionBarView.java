/*
 * Lays out a vertical strip: an optional top line, a horizontal row of tab items, and an optional
 * bottom line. The strip acts as a ViewPager page indicator. Toolbar items are kept in items in
 * the same order as the row, with separator images between them while lines are visible. Other
 * items go to actionBar, which opens with an item's sub items when that item is long-pressed.
 * currentPage is the shared selection state: page events, taps and selectItem set it, and
 * refreshSelection marks the item at that index as selected.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.jalrino.util.Theme;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;

public class UserActionBarView extends LinearLayout implements com.viewpagerindicator.PageIndicator {
    /**
     * Toolbar items in display order; an item's index here is its page index for selection,
     * callbacks and unread counts.
     */
    final ArrayList<ActionBarItem> items = new ArrayList<ActionBarItem>();

    /**
     * Read by initViews during construction; field initializers run before the constructor body,
     * so it is DIALOG then and a UserActionBarDialog is built.
     */
    private ActionBarStyle style = ActionBarStyle.DIALOG;
    /**
     * Applies only to items added outside the toolbar; toolbar items take TEXT or ICON from
     * linesVisible instead.
     */
    ItemDisplayMode displayMode = ItemDisplayMode.TEXT;

    ActionBarContainer actionBar;
    RelativeLayout.LayoutParams layoutParams;

    /**
     * Last long-pressed item; getExpandedBar and collapse look at its panel state.
     */
    ActionBarItem selectedItem;
    ActionBarCallback callback;
    /**
     * When true, collapsed toolbar items that support long press show an edit marker.
     */
    boolean editMode;

    private Theme theme;
    private boolean linesVisible;
    private LinearLayout itemContainer;
    private View topLine;
    private View bottomLine;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Index into items of the selected tab; it equals items.size() after selectItem is given an
     * unknown item, and then no tab is selected.
     */
    private int currentPage;
    private int scrollState;
    private int scrollOffsetPixels;

    public UserActionBarView(Context context) {
        super(context);
        initViews();
    }

    public UserActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UserActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setDisplayMode(ItemDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Only the two lines change here; insertItem and removeItem read the flag to place and remove
     * separators, so items already shown keep the layout they were added with.
     */
    public void setLinesVisible(boolean linesVisible) {
        this.linesVisible = linesVisible;
        if (linesVisible) {
            topLine.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
        } else {
            topLine.setVisibility(View.GONE);
            bottomLine.setVisibility(View.GONE);
        }
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public int indexOfItem(ActionBarItem item) {
        // Null or an empty list gives -1 without searching; otherwise indexOf matches by equals.
        if (item == null || items == null || items.size() == 0) return -1;
        return items.indexOf(item);
    }

    public ActionBarItem addItem(ActionBarItem item, boolean inToolbar) {
        // A null index makes a toolbar item append to the end.
        return insertItem(item, null, inToolbar);
    }

    /**
     * An index of null or -1 appends. Returns the item, or null when given null.
     */
    public ActionBarItem insertItem(ActionBarItem item, Integer index, boolean inToolbar) {
        if (item == null) return null;

        styleItem(item);

        if (!inToolbar) {
            // managed by sub tab bar
            item.setOnLongClickListener(null);
            // Sub items get no long-press handler, so in edit mode their marker is hidden.
            if (editMode) item.hideEditMarker();

            item.setSelected(false);
            item.setDisplayMode(displayMode);
            switch (displayMode) {
                case ICON:
                    item.setAlignment(ItemAlignment.CENTER);
                    break;
                case ICON_AND_TEXT:
                case TEXT:
                    item.setAlignment(ItemAlignment.LEFT);
                    break;
            }
            actionBar.addItem(item, index);

        } else {
            // managed by toolbar
            if (isLinesVisible()) {
                // With lines shown, toolbar items show text between separators; without lines,
                // they show icons only.
                item.setDisplayMode(ItemDisplayMode.TEXT);
            } else {
                item.setDisplayMode(ItemDisplayMode.ICON);
            }
            item.setAlignment(ItemAlignment.CENTER);

            // An item already in the toolbar is returned unchanged, after the restyling above, so
            // it is never added twice.
            if (items.contains(item)) return item;

            if (index == null || index == -1) {
                items.add(item);
            } else {
                items.add(index, item);
            }

            // Selection is by index, so inserting before the selected tab moves it: with
            // currentPage 1 and a new item at 0, the old item 0 moves to index 1 and becomes
            // selected.
            refreshSelection();

            item.setOnClickListener(clickHandler);
            if (item.supportsLongClick()) {
                item.setOnLongClickListener(clickHandler);
                if (editMode) item.showEditMarker();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            int position = items.indexOf(item);
            // While lines are visible, item p sits at child p*2 and its separator at p*2+1.
            // Example: row A,sep,B with a new C at 0 gives C,A,sep,B; the separator appended after
            // that is moved to child 1, giving C,sep,A,sep,B.
            if (isLinesVisible() && position < items.size() - 1) {
                itemContainer.addView(item, position * 2, params);
                addSeparator();
                View separator = itemContainer.getChildAt(itemContainer.getChildCount() - 1);
                itemContainer.removeView(separator);
                itemContainer.addView(separator, position * 2 + 1);
                return item;
            }
            // When appending, the separator goes after the previous last item, before the new
            // item.
            addSeparator();
            // With no separators, child indices equal list indices, so the list index can be
            // passed straight through.
            if (index != null && !isLinesVisible()) {
                itemContainer.addView(item, index, params);
            } else {
                itemContainer.addView(item, params);
            }
        }
        return item;
    }

    public int removeItem(ActionBarItem item) {
        // Items held by the sub-item container are left alone, and -1 is returned.
        if (actionBar.indexOfItem(item) != -1) return -1;
        if (item == null || items == null || items.size() == 0) return -1;
        int index = -1;

        if (items.contains(item)) {
            index = items.indexOf(item);
            // The separator next to the item goes first. Removing C from A,sep,B,sep,C (index 2)
            // removes child 3, and removing A (index 0) removes child 1, because the first item
            // has no separator before it.
            if (isLinesVisible() && items.size() > 1) {
                itemContainer.removeViewAt(index > 0 ? index * 2 - 1 : 1);
            }
            itemContainer.removeView(item);
            items.remove(item);
        }
        return index;
    }

    private void addSeparator() {
        // No separator goes in before the first child, so the row never starts with a line.
        if (!isLinesVisible()) return;
        if (itemContainer.getChildCount() <= 0) return;

        Drawable lineDrawable = ThemeManager.getSeparatorDrawable(getColorTheme(), getContext());
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ThemeManager.applyDrawable(imageView, lineDrawable);

        int lineWidth = getResources().getDimensionPixelSize(R.dimen.user_ab_separator_width);
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.user_ab_item_height);

        // Separators are half the item height and centred vertically.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lineWidth, lineHeight / 2);
        params.gravity = Gravity.CENTER_VERTICAL;

        itemContainer.addView(imageView, params);
    }

    public void clearItems() {
        // Sub items are always cleared; the row and the list are cleared only when toolbar items
        // exist. currentPage is kept.
        actionBar.clearItems();
        if (items == null || items.size() == 0) return;
        itemContainer.removeAllViews();
        items.clear();
    }

    public void setCallback(ActionBarCallback clickListener) {
        this.callback = clickListener;
    }

    /**
     * One handler serves clicks and long clicks for every toolbar item.
     */
    private final ItemClickHandler clickHandler = new ItemClickHandler(this);

    private void initViews() {
        // Children are added as top line, item row, bottom line. Both lines start GONE, matching
        // linesVisible being false.
        setOrientation(LinearLayout.VERTICAL);

        switch (style) {
            case SLIDING_VIEW:
                actionBar = new UserActionBarSlideView(getContext());
                break;
            case DIALOG:
                actionBar = new UserActionBarDialog(getContext());
                break;
        }
        actionBar.setListener(new UserActionBarListener(UserActionBarView.this));

        topLine = new View(getContext());
        topLine.setVisibility(View.GONE);
        topLine.setBackgroundColor(getResources().getColor(R.color.user_ab_selector_color));
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.user_ab_top_line_width);
        addView(topLine, new LayoutParams(LayoutParams.FILL_PARENT, lineHeight));

        itemContainer = new LinearLayout(getContext());
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bottomLine = new View(getContext());
        bottomLine.setVisibility(View.GONE);
        bottomLine.setBackgroundColor(Color.rgb(90,90,90));
        lineHeight = getResources().getDimensionPixelSize(R.dimen.user_ab_bottom_line_width);
        addView(bottomLine, new LayoutParams(LayoutParams.FILL_PARENT, lineHeight));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The sub-item container is added as a sibling in the parent RelativeLayout, anchored
        // bottom-right; any other parent is only logged.
        if (actionBar.needsParentLayout()) {
            if (getParent() instanceof RelativeLayout) {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                ViewGroup parent = (ViewGroup) getParent();
                parent.addView((View) actionBar, layoutParams);
            } else {
                UCLogger.e("ERROR", "UserActionBarView can leave only inside RelativeLayout at the moment");
            }
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // The pager must have an adapter that implements TitleProvider, or this throws. This view
        // becomes the pager's listener and passes each event on to pageChangeListener.
        android.support.v4.view.PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (!(adapter instanceof com.viewpagerindicator.TitleProvider)) {
            throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }

        viewPager = view;

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Throws until setViewPager has bound a pager.
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        refreshSelection();
    }

    public void selectItem(ActionBarItem item) {
        int i = 0;
        for(ActionBarItem b: items){
            // Matches by identity; an item not in the list leaves i at items.size(), so nothing is
            // selected.
            if (b == item) break;
            i++;
        }
        currentPage = i;
        refreshSelection();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This listener gets each page event after this view has updated its own selection.
        pageChangeListener = listener;
    }

    /** Each tab item shows the unread count of its page, when the adapter has counts. */
    @Override
    public void notifyDataSetChanged() {
        if (viewPager == null || !(viewPager.getAdapter() instanceof com.viewpagerindicator.TitleProviderWithMark)) return;
        com.viewpagerindicator.TitleProviderWithMark marks = (com.viewpagerindicator.TitleProviderWithMark) viewPager.getAdapter();
        // Stops at the shorter of the tab list and the page count.
        for (int i = 0; i < items.size() && i < viewPager.getAdapter().getCount(); i++) {
            items.get(i).setCount(marks.getUnreadCount(i));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the leftmost visible page, so the selection follows the
        // scroll as it happens.
        currentPage = position;
        refreshSelection();
        scrollOffsetPixels = positionOffsetPixels;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll runs, onPageScrolled already tracks the page; a selection made while idle
        // is applied here.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            refreshSelection();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public boolean isExpanded() {
        return getExpandedBar() != null;
    }

    /**
     * Returns true only when the last long-pressed item was expanded; that item collapses and gets
     * its edit marker back.
     */
    public boolean collapse() {
        ActionBarContainer container = getExpandedBar();
        if (container != null) {
            if (selectedItem != null) {
                selectedItem.collapse();
                if (editMode) selectedItem.showEditMarker();
            }
            container.collapse();
            return true;
        }
        return false;
    }

    private ActionBarContainer getExpandedBar() {
        if (selectedItem == null) return null;
        if (selectedItem.getPanelState() != PanelState.EXPANDED) return null;
        ActionBarContainer container = actionBar;
        if (container != null) {
            return container;
        }
        return null;
    }

    public Theme getColorTheme() {
        return theme;
    }

    /**
     * The theme is null until setTheme is called, and a switch on null throws
     * NullPointerException, so setTheme must come before any item is added.
     */
    private void styleItem(ActionBarItem item) {
        if (item == null) return;
        item.setBackgroundDrawable(ThemeManager.getBackgroundDrawable(getColorTheme(), getContext()));
        switch (getColorTheme()) {
            case LIGHT:
                item.setSpinnerIcon(R.drawable.ic_spinnerup_light);
                break;
            case DARK:
                item.setSpinnerIcon(R.drawable.ic_spinnerup_dark);
                break;
        }
    }

    public void setTheme(Theme colorTheme) {
        this.theme = colorTheme;
        // Only toolbar items are restyled; sub items keep their earlier background.
        for (ActionBarItem item: items) styleItem(item);

        Drawable backgroundDrawable = ThemeManager.getBackgroundDrawable(colorTheme, getContext());
        itemContainer.setBackgroundDrawable(backgroundDrawable);
    }

    private void refreshSelection() {
        int i = 0;
        for (ActionBarItem item: items) {
            item.setSelected(i == currentPage);
            i++;
        }
    }

    /**
     * A tap on a tab item shows its page (and tells the callback); a long tap on an item with sub
     * items opens them.
     */
    static class ItemClickHandler implements OnClickListener, OnLongClickListener {
        private final UserActionBarView bar;

        ItemClickHandler(UserActionBarView bar) {
            this.bar = bar;
        }

        @Override
        public void onClick(View v) {
            // The handler is only attached to ActionBarItem views, so the cast holds.
            ActionBarItem item = (ActionBarItem) v;
            // A negative index means the item is not in the toolbar, so the tap is ignored.
            int index = bar.indexOfItem(item);
            if (index < 0) {
                return;
            }
            // Any open sub items close before the callback runs and before the page changes.
            bar.collapse();
            if (bar.callback != null) {
                bar.callback.onItemClick(item, index);
            }
            // With a pager, setCurrentItem moves both the page and the selection; without one,
            // only the selection moves.
            if (bar.viewPager != null) {
                bar.setCurrentItem(index);
            } else {
                bar.selectItem(item);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ActionBarItem item = (ActionBarItem) v;
            if (!item.supportsLongClick()) {
                return false;
            }
            // selectedItem is set before expanding, so a later collapse finds this item.
            bar.selectedItem = item;
            item.expand();
            if (bar.editMode) item.hideEditMarker();
            bar.actionBar.show(item);
            return true;
        }
    }

    /** A tap on a sub item closes the sub items and tells the callback. */
    static class UserActionBarListener implements ActionBarListener {
        private final UserActionBarView bar;

        UserActionBarListener(UserActionBarView bar) {
            this.bar = bar;
        }

        @Override
        public void onItemClicked(ActionBarItem item) {
            bar.collapse();
            if (bar.callback != null) {
                bar.callback.onSubItemClick(item);
            }
        }
    }
}
