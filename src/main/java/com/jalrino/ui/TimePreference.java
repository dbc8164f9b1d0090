/*
 * A dialog preference for choosing an hour of the day, stored as a millisecond timestamp. The
 * calendar field holds the current value. onSetInitialValue loads it from storage or the default,
 * and onBindDialogView copies it into a TimePicker whose minute column is hidden. A confirmed
 * dialog writes the picked time back, persists it and refreshes the summary, which shows the time
 * with minutes set to zero.
 */
package com.jalrino.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.jalrino.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {


	private TimePicker timePicker = null;

	private Calendar calendar;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		setPositiveButtonText(R.string.general_ok);
		setNegativeButtonText(R.string.general_cancel);
		calendar = new GregorianCalendar();
	}
	
	/**
	 * The minute column is found by reflection through the platform's internal id "minute"; if the
	 * lookup or cast fails, the error is printed and the full picker stays visible.
	 */
	private void hideMinutePicker(View timePickerView) {
		try {
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field field = idClass.getField("minute");
			int id = field.getInt(idClass);

			LinearLayout minutePicker = (LinearLayout) timePickerView.findViewById(id);
			if (minutePicker != null) {
				minutePicker.setVisibility(View.GONE);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		hideMinutePicker(timePicker);
		return (timePicker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			long previous = calendar.getTimeInMillis();
			// The hidden minute column still holds the minute set in onBindDialogView, so the
			// stored minute stays the same.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			// If the listener rejects, the calendar goes back to its previous value.
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			} else {
				calendar.setTimeInMillis(previous);
			}
			setSummary(getSummary());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string and parsed as a long millisecond value.
		return (Long.valueOf(a.getString(index)));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, a stored value wins and the default, or the current time if there is
		// none, is only the fallback; otherwise the default, or the current time, is used
		// directly.
		if (restoreValue) {
			if (defaultValue == null) {
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			} else {
				calendar.setTimeInMillis(getPersistedLong((Long) defaultValue));
			}
		} else {
			if (defaultValue == null) {
				calendar.setTimeInMillis(System.currentTimeMillis());
			} else {
				calendar.setTimeInMillis((Long) defaultValue);
			}
		}

		setSummary(getSummary());
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public void setHour(int hours){
		// Changes only the in-memory calendar; nothing is persisted or redisplayed here.
		calendar.set(Calendar.HOUR_OF_DAY, hours);
	}

	@Override
	public CharSequence getSummary() {
		// calendar is null until the constructor assigns it, and a call before then returns null.
		if (calendar == null) {
			return null;
		}

		Date date = new Date(calendar.getTimeInMillis());
		date.setMinutes(0);
		return DateFormat.getTimeFormat(getContext()).format(date);

	}
}
