/*
 * Formats times for the screen through DateUtils, using the application context kept by init, so
 * init must run before those methods. The file-name and full-time texts use DateFormat.format with
 * fixed patterns and need no context. getTimeForPast chooses the DateUtils flags by comparing two
 * Calendars.
 */
package jp.elbeza.ccnmsg.utility;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Time and date texts shown in lists, bubbles and file names. Texts for the screen follow the
 * device locale and its 12/24-hour setting; file-name texts use fixed patterns.
 */
public class DateFormatUtility {

	private static final String TAG = DateFormatUtility.class.getSimpleName();

	private static final String FORMAT_NOW_WITHOUT_META = "yyyyMMddHHmmss";
	private static final String FORMAT_NOW = "yyyy-MM-dd_HH-mm-ss";
	private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Static and null until init runs; the DateUtils-based methods pass it on, while the
	 * fixed-pattern methods never read it.
	 */
	private static Context context;

	/**
	 * Keeps the application context for locale and 12/24-hour settings.
	 */
	public static void init(Context context) {
		// Only the application context is kept, so this static field holds no activity beyond that
		// activity's lifetime.
		DateFormatUtility.context = context.getApplicationContext();
	}

	/**
	 * Digits only, e.g. "20240101123059"; safe in file names.
	 */
	public static CharSequence getTimeStringOfNowWithoutMeta() {
		return DateFormat.format(FORMAT_NOW_WITHOUT_META, System.currentTimeMillis());
	}

	/**
	 * e.g. "2024-01-01_12-30-59"; safe in file names.
	 */
	public static CharSequence getTimeStringOfNow() {
		return DateFormat.format(FORMAT_NOW, System.currentTimeMillis());
	}

	/**
	 * Date of a news item, with the year.
	 */
	public static CharSequence getTimeForNewsDay(long time) {
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	/**
	 * Time of day when then is on the same day as now, the date without the year within the same
	 * year, otherwise the date with the year.
	 */
	public static CharSequence getTimeForPast(Calendar now, Calendar then) {
		int flags;
		// The year is compared first because DAY_OF_YEAR alone would match the same day number in
		// different years.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
		} else {
			flags = DateUtils.FORMAT_SHOW_TIME;
		}
		// Each Calendar is read in its own time zone for the comparisons above, while the text is
		// built from then's instant.
		return DateUtils.formatDateTime(context, then.getTimeInMillis(), flags);
	}

	/**
	 * Time of day, e.g. "12:30" or "12:30 PM".
	 */
	public static CharSequence getTimeOnly(long time) {
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Date with year and weekday for the date separator row.
	 */
	public static CharSequence getTimeForSeparator(long time) {
		return DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
	}

	/**
	 * Full time, e.g. "2024-01-01 12:30:59".
	 */
	public static String getTimeStringOfTime(long time) {
		// HH makes this text 24-hour, whatever the device's 12/24-hour setting.
		return DateFormat.format(FORMAT_TIME, time).toString();
	}
}
