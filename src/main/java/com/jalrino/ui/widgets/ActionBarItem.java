package com.jalrino.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrino.R;

/**
 * An item of the main screen's tab bar: a label and/or icon, the tab's app tag, and, for items
 * with sub items, a mark that opens them.
 */
public class ActionBarItem extends LinearLayout {

	private final String itemTag;
	private final boolean expandable;
	private final ImageView icon;
	private final TextView label;
	private final TextView count;
	private final ImageView spinner;
	private final View editMarker;
	private ItemDisplayMode displayMode = ItemDisplayMode.TEXT;
	private PanelState panelState = PanelState.COLLAPSED;

	/**
	 * @param text the item's label
	 * @param expandable whether the item has sub items (opened by a long tap)
	 * @param tag the app tag of the tab it stands for
	 */
	public ActionBarItem(Context context, String text, boolean expandable, String tag) {
		super(context);
		this.itemTag = tag;
		this.expandable = expandable;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.user_ab_item_height));
		int padding = Math.round(6 * getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		setClickable(true);

		icon = new ImageView(context);
		icon.setVisibility(GONE);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		label = new TextView(context);
		label.setText(text);
		label.setSingleLine(true);
		label.setGravity(Gravity.CENTER);
		label.setEllipsize(TextUtils.TruncateAt.END); // the label gives way, so the count keeps its width
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		count = new TextView(context);
		count.setPadding(padding, 0, 0, 0);
		count.setVisibility(GONE);
		addView(count, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		spinner = new ImageView(context);
		spinner.setVisibility(GONE);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		editMarker = new View(context);
		editMarker.setBackgroundColor(getResources().getColor(R.color.user_ab_selector_color));
		editMarker.setVisibility(GONE);
		addView(editMarker, new LayoutParams(padding, padding));
	}

	/** The app tag of the tab the item stands for. */
	public String getItemTag() {
		return itemTag;
	}

	public CharSequence getLabel() {
		return label.getText();
	}

	/** The unread count beside the label, hidden at 0. */
	public void setCount(int unread) {
		count.setText(String.valueOf(unread));
		count.setVisibility(unread > 0 ? VISIBLE : GONE);
	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
		setDisplayMode(displayMode);
	}

	/** An icon shows only when the item has one; otherwise the label stands in. */
	public void setDisplayMode(ItemDisplayMode mode) {
		displayMode = mode;
		boolean hasIcon = icon.getDrawable() != null;
		icon.setVisibility(mode != ItemDisplayMode.TEXT && hasIcon ? VISIBLE : GONE);
		label.setVisibility(mode == ItemDisplayMode.ICON && hasIcon ? GONE : VISIBLE);
	}

	public void setAlignment(ItemAlignment alignment) {
		setGravity(alignment == ItemAlignment.CENTER ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	/** The mark that opens the sub items, shown on items that have some. */
	public void setSpinnerIcon(int drawableRes) {
		spinner.setImageResource(drawableRes);
		spinner.setVisibility(expandable ? VISIBLE : GONE);
	}

	/** Only items with sub items answer a long tap (it opens them). */
	public boolean supportsLongClick() {
		return expandable;
	}

	public void showEditMarker() {
		editMarker.setVisibility(VISIBLE);
	}

	public void hideEditMarker() {
		editMarker.setVisibility(GONE);
	}

	public PanelState getPanelState() {
		return panelState;
	}

	public void expand() {
		panelState = PanelState.EXPANDED;
	}

	public void collapse() {
		panelState = PanelState.COLLAPSED;
	}

	/** The item of the shown page has its label in bold. */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}
}
