package com.bridavik.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.bridavik.R;

/**
 * The trailing row of a mute list that starts adding a new entry.
 */
public class AddEntryListItem {

	private final Drawable icon;
	private final CharSequence text;

	public AddEntryListItem(Context context) {
		icon = ContextCompat.getDrawable(context, R.drawable.ic_add_entry);
		text = context.getText(R.string.mute_add_entry);
	}

	public Drawable getIcon() {
		return icon;
	}

	public CharSequence getText() {
		return text;
	}
}
