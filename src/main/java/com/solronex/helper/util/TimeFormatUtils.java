package com.solronex.helper.util;

import java.text.DateFormat;
import java.util.Date;

/** Shows when something was written, relative to now. */
public final class TimeFormatUtils {

	private TimeFormatUtils() {
	}

	/**
	 * "now", "5m", "3h", "2d" for times up to a week ago; the date for older ones. The time is
	 * in ms.
	 */
	public static String getCreatedAsDistance(long time) {
		long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		if (seconds < 60) {
			return "now";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + "m";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "h";
		}
		long days = hours / 24;
		if (days < 7) {
			return days + "d";
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
	}
}
