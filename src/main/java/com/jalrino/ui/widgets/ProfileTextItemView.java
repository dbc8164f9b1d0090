/*
 * A horizontal row with a label and a one-line edit field, inflated from a layout, for editing one
 * value and telling whether it changed. setValue stores its argument as the baseline, isModified
 * compares the field's current text with that baseline, and saveOriginalValue makes the current
 * text the new baseline. FocusChangeHandler copies the field's focus into a flag that isFocused
 * returns in place of the row's own focus state. The window token also comes from the field.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrino.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileTextItemView extends LinearLayout {

	/**
	 * Written only by FocusChangeHandler as the field gains or loses focus.
	 */
	boolean focused;
	
	@Override
	public IBinder getWindowToken () {
		return valueField.getWindowToken();
	}
	
	/**
	 * Keeps every other filter and swaps any existing LengthFilter for one with the new limit, so
	 * calls don't stack: calling with 20 and then with 160 leaves only the 160 limit.
	 */
	public void setMaxLength(int length) {
		List<InputFilter> nonLengthFilters = new ArrayList<InputFilter>();
		for (InputFilter inputFilter : valueField.getFilters()) {
			if (!(inputFilter instanceof InputFilter.LengthFilter)) {
				nonLengthFilters.add(inputFilter);
			}
		}
		nonLengthFilters.add(new InputFilter.LengthFilter(length));
		valueField.setFilters(nonLengthFilters.toArray(new InputFilter[nonLengthFilters.size()]));
	}
	
	@Override
	public boolean isFocused() {
		return focused;
	}
	
	public void setSingleLineMode(boolean b) {
		valueField.setSingleLine(b);
	}
	
	public void setHintResId(int res) {
		valueField.setHint(res);
	}
	
	public void setLabelResId(int res) {
		label.setText(res);
	}
	
	public void setValue(CharSequence value) {
		valueField.setText(value);
		originalValue = value;
	}
	
	public CharSequence getValue() {
		return valueField != null ? valueField.getText() : null;
	}
	
	/**
	 * Returns false when no baseline was ever set. Otherwise it compares plain strings, so span or
	 * style changes alone don't count as edits.
	 */
	public boolean isModified() {
		if (valueField != null && originalValue != null ) {
			if (valueField.getText() != null 
				&& !valueField.getText().toString().equals(originalValue.toString())) {
				
					return true;
					
				} else {
					
					return false;
				}
		} else {
			return false;
		}
	}
	
	public void saveOriginalValue() {
		// Stores a String copy, so later edits to the field's Editable cannot change the baseline.
		originalValue = new String(getValue().toString());
	}
	
	// Views
	private TextView label;
	private EditText valueField;
	
	// Original value
	private CharSequence originalValue;

	public ProfileTextItemView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		initViews();
		
	}
	
	public ProfileTextItemView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		initViews();
		
	}

	public ProfileTextItemView(Context context) {
		
		super(context);
		initViews();
		
	}
	
	private void initViews() {
		
		// Root view
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		
		// Content view
		LayoutInflater li = LayoutInflater.from(getContext());
		// With attachToRoot true, the inflated views become children of this row and contentView
		// is the row itself.
		View contentView = li.inflate(R.layout.partial_profile_text_item, this, true);
		
		// Views
		label 		= (TextView) 	contentView.findViewById(R.id.item_label);
		valueField	= (EditText) 	contentView.findViewById(R.id.item_value);
		
		// Field handler
		valueField.setOnFocusChangeListener(new FocusChangeHandler(this));
		
		// Single line mode
		setSingleLineMode(true);
		
	}

	/**
	 * Keeps the row's focused flag in step with its field, so isFocused() tells whether the user
	 * is editing this row.
	 */
	static class FocusChangeHandler implements OnFocusChangeListener {
		private final ProfileTextItemView item;

		FocusChangeHandler(ProfileTextItemView item) {
			this.item = item;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			item.focused = hasFocus;
		}
	}
}
