/*
 * Formats a millisecond time with the pattern, using the default locale and time zone.
 */
package com.dravifen.android.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	/**
	 * The time in milliseconds, written in the given SimpleDateFormat pattern.
	 */
	public static String getDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
