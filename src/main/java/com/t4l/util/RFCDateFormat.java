package com.t4l.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the form of RFC 822, as RSS feeds use them: "Sat, 07 Sep 2002 09:42:31 GMT".
 */
public class RFCDateFormat {
	public static final String PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/** Formats the date, or the present moment if date is null. */
	public static String formatDate(Date date) {
		if (date == null)
			date = new Date();
		// A new format is made on each call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps day and month names in English.
		SimpleDateFormat f = new SimpleDateFormat(PATTERN, Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}
}
