package com.bridavik.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One item of a UserActionBarView: a labelled tab that names its type (for example "users").
 */
public class UserActionBarItemView extends TextView {

	private final String type;
	private final boolean additional;

	/**
	 * @param additional true for an item that belongs to the bar's overflow rather than its row
	 */
	public UserActionBarItemView(Context context, AttributeSet attrs, boolean additional, String type, String label) {
		super(context, attrs);
		this.type = type;
		this.additional = additional;
		setText(label);
		setGravity(Gravity.CENTER);
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	public String getType() {
		return type;
	}

	public boolean isAdditional() {
		return additional;
	}
}
