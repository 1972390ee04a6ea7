/*
 * Converts between epoch milliseconds, Date objects and fixed-pattern strings, finds week and
 * month boundaries, counts days, months and hours between times, and formats elapsed seconds. Most
 * static methods share one static Calendar. Each call clears it, sets it to the device's default
 * zone and loads the given instant before reading or shifting fields, so no call depends on what
 * an earlier call left there. The SimpleDateFormat objects are also shared statics. getCurDate
 * stores the current time in sysDate. It reads the device clock when its year is after 2013;
 * otherwise it starts a background thread that reads a web server's Date header, and sysDate only
 * changes once that thread succeeds. Every field is static, so the few instance methods, reached
 * through getInstance, share the same state as the static ones.
 */
package com.selmetix.pnote.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * Written only by setCurTime, either from getCurDate on the caller's thread or from the
	 * network thread. It stays null until one of them runs.
	 */
	public static Date sysDate;

	/**
	 * Reads ZONE_OFFSET, the zone's raw offset from UTC in milliseconds without any
	 * daylight-saving shift. It uses _mCalendar, whose zone was fixed at class load. A device at
	 * UTC+8 gives 28800000.
	 */
	public int getUTCTimePoor() {
		Calendar cal = _mCalendar;
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		return zoneOffset;
	}

	private TimeUtil() {

	}

	private static TimeUtil timeUtil = null;

	/**
	 * Created on the first call and reused afterwards. The instance carries no state of its own,
	 * so it only serves as a receiver for the non-static methods.
	 */
	public static TimeUtil getInstance() {
		if (timeUtil == null) {
			timeUtil = new TimeUtil();
		}
		return timeUtil;
	}

	/**
	 * The loop condition of the network thread. getCurDate resets both fields before each attempt;
	 * isOk becomes true on success, and _iConnNum counts failed connections up to three.
	 */
	private static boolean isOk = false;
	private static int _iConnNum = 0;
	/**
	 * Each formatter takes the default locale and zone in effect when the class loads. Later zone
	 * changes reach the calendar-based code but not these formatters' output.
	 */
	private static SimpleDateFormat date_time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private static SimpleDateFormat format_MM_dd = new SimpleDateFormat("MM-dd", Locale.getDefault());
	private static SimpleDateFormat format_yyyy_MM = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
	private static SimpleDateFormat format_MM = new SimpleDateFormat("MM", Locale.getDefault());
	private static SimpleDateFormat format_dd = new SimpleDateFormat("dd", Locale.getDefault());

	/**
	 * Shared by most methods below. getCalendarInMillis hands this same object out, so any later
	 * call that uses it changes what the caller holds.
	 */
	private static Calendar calendar = Calendar.getInstance(Locale.CHINA);
	private static Calendar _mCalendar = Calendar.getInstance();
	/**
	 * 24*60*60*1000 = 86,400,000. This is computed in int arithmetic and fits below 2^31 before it
	 * widens to long.
	 */
	private static long oneDayInMillis = 24 * 60 * 60 * 1000;

	public static long systemBaseTime = 0;
	private static int onedayTime = 24 * 60 * 60;
	private static int onehourTime = 60 * 60;

	/**
	 * Resets the retry state so a new network attempt can run. On the network path the method
	 * returns sysDate at once, which still holds the previous value, or null on the first call.
	 */
	public static Date getCurDate() {
		isOk = false;
		_iConnNum = 0;
		// A device year after 2013 is treated as a set clock, and System.currentTimeMillis is used
		// directly.
		if (Calendar.getInstance().get(Calendar.YEAR) > 2013) {
			setCurTime(currentTimeInMills());
			isOk = true;
			return sysDate;
		} else {
			// Returns immediately; the result arrives later through setCurTime on another thread.
			getNetDate();
		}
		return sysDate;
	}

	public static int getCurYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getCurMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getCurDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Steps back one week, then set(DAY_OF_WEEK) picks Monday inside that calendar week. The
	 * week's first day comes from the calendar's first-day-of-week setting, so for a Sunday input
	 * the Monday chosen may fall on either side of it.
	 */
	public static String getFirstDayOfLastWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * Unlike the method above, this one does not step back a week. It takes the Sunday of the week
	 * containing time. The Sunday offsets in this family are 0 for last week, +1 for this week and
	 * +2 for next week. With weeks that start on Sunday, each Sunday lands six days after the
	 * matching Monday.
	 */
	public static String getLastDayOfLastWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	public static String getFirstDayOfTheWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * Adds one week before choosing Sunday. In a Sunday-first week, this Sunday is the day after
	 * this week's Saturday, and so it closes the Monday-based week.
	 */
	public static String getLastDayOfTheWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	public static String getFirstDayOfNextWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	public static String getLastDayOfNextWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.WEEK_OF_YEAR, 2);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * add(MONTH, -1) clamps the day to the shorter month, so 31 March becomes the last day of
	 * February. Setting the actual minimum then gives day 1.
	 */
	public static String getFirstDayOfLastMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * After the month shift, getActualMaximum reads the length of the new month. From 31 March
	 * this gives 28 or 29 February, depending on whether the year is a leap year.
	 */
	public static String getLastDayOfLastMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	public static String getFirstDayOfTheMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	public static String getLastDayOfTheMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * The same clamping as the last-month methods, shifted forward. From 31 January, add(MONTH, 1)
	 * lands at the end of February, and the first day is then 1 February.
	 */
	public static String getFirstDayOfNextMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	public static String getLastDayOfNextMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	public static String getCurDateTimeStr() {
		return date_time_format.format(getCurDate());
	}

	public static String getCurDateStr() {
		return date_format.format(getCurDate());
	}

	public static String getCurTimeStr() {
		return time_format.format(getCurDate());
	}

	/**
	 * The calendar only turns the millis into a Date. The printed zone is the one date_format took
	 * at class load, not the calendar's.
	 */
	public static String getDateString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return date_format.format(calendar.getTime());
	}
	
	public static String getYMString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_yyyy_MM.format(calendar.getTime());
	}

	public static String getMDString1(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_MM_dd.format(calendar.getTime());
	}

	public static String getMonthString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_MM.format(calendar.getTime());
	}

	public static String getDayString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_dd.format(calendar.getTime());
	}

	public static String getDateTimeString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return date_time_format.format(calendar.getTime());
	}

	public static String getDateString(Date date) {
		return date_format.format(date);
	}

	public static String getDateTimeString(Date date) {
		return date_time_format.format(date);
	}

	/**
	 * Both sides use the default zone, so "today" means the local calendar day and not a rolling
	 * 24 hours.
	 */
	public static boolean isToday(long timeInMillis) {
		Calendar today = Calendar.getInstance(Locale.getDefault());
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) && (today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
				&& (today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
	}

	public static boolean isYesterday(long timeInMillis) {
		Calendar yesterday = Calendar.getInstance();
		// Subtracting a day rolls across month and year ends, so on 1 January "yesterday" is 31
		// December of the previous year.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
				&& (yesterday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
				&& (yesterday.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Only year, month and day are compared. Two times one minute apart on either side of local
	 * midnight count as different days.
	 */
	public static boolean isSameDay(long time1, long time2) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time1);
		Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
		calendar2.setTimeInMillis(time2);
		return (calendar2.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
				&& (calendar2.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
				&& (calendar2.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Counts calendar-day steps between the two times. Only the later time is cut to midnight; the
	 * earlier time keeps its clock time and moves forward one day per step until it is no longer
	 * before that midnight. For example, a start of 10:00 on day 1 and an end of 08:00 on day 3
	 * give a boundary of day 3 00:00. The steps are day 1 10:00, then day 2 10:00, then stop at
	 * day 3 10:00, so the result is 2. The result is never negative, and equal inputs give 0.
	 */
	public static int calcDayInterval(long startDate, long endDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(startDate);
		int interval = 0;
		Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeZone(TimeZone.getDefault());
		calendar2.setTimeInMillis(endDate);
		if (startDate < endDate) {
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.SECOND, 0);
			calendar2.set(Calendar.MILLISECOND, 0);
			while (calendar2.after(calendar)) {
				interval++;
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			while (calendar.after(calendar2)) {
				interval++;
				calendar2.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return interval;
	}

	// Fetches the time from a web server's Date header, retrying up to three times
	private static void getNetDate() {
		// The work runs on a new thread so the caller never waits on the network. Up to three
		// failed connections are tried, with 2 seconds between them. URLConnection.getDate returns
		// 0 when the response has no Date header, and in that case sysDate becomes the epoch.
		new Thread(new Runnable() {
			public void run() {
				long ld = 0;
				while ((!isOk) && (_iConnNum < 3)) {
					try {
						URL url = new URL("http://www.bjtime.cn");
						URLConnection uc = url.openConnection();
						uc.connect();
						ld = uc.getDate();
						setCurTime(ld);
						isOk = true;
					} catch (IOException e) {
						isOk = false;
						_iConnNum++;
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

			}
		}).start();
	}

	private static void setCurTime(long timeMill) {
		sysDate = new Date(timeMill);
	}

	/**
	 * The month is 1-based here and converted to Calendar's 0-based month. clear() zeroes the time
	 * fields, so the result is local midnight. The calendar is lenient, so a month of 13 rolls
	 * into January of the next year.
	 */
	public static long getTimeInMillis(int year, int month, int day) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * Truncates to 00:00:00.000 local time on the same calendar day.
	 */
	public static long getDayTimeInMillis(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns the shared calendar itself. Copy it if it must survive the next call to any method
	 * here.
	 */
	public static Calendar getCalendarInMillis(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return calendar;
	}

	/**
	 * A parse failure prints the stack trace and returns null. DateFormat.parse(String) may stop
	 * before the end of the text, so trailing characters after a match are ignored.
	 */
	private static Date strToDate(SimpleDateFormat format, String dateStr) {
		Date date = null;
		try {
			date = format.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Empty or null input returns 0, and so does text that does not parse.
	 */
	public static long getTimeInMillis(String dateTimeStr) {
		if (TextUtils.isEmpty(dateTimeStr)) {
			return 0;
		}
		final Date date = strToDate(date_time_format, dateTimeStr);
		if (date == null) {
			return 0;
		}
		// Reading the parsed Date back through the calendar returns the same instant the Date
		// holds. The text is read in date_time_format's zone.
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns null for empty text and also for text that does not parse.
	 */
	public static Date getDate(String dateTimeStr) {
		if (TextUtils.isEmpty(dateTimeStr)) {
			return null;
		}
		final Date date = strToDate(date_time_format, dateTimeStr);
		return date;
	}

	/**
	 * 取回长整形时间
	 *
	 * @param dateStr
	 *            需要转换为长整形时间的日期
	 */
	public static long getDayTimeInMillis(String dateStr) {
		// Expects "yyyy-MM-dd" and returns local midnight of that day. Empty or unparseable text
		// gives 0.
		if (TextUtils.isEmpty(dateStr)) {
			return 0;
		}
		final Date date = strToDate(date_format, dateStr);
		if (date == null) {
			return 0;
		}
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	public static Date strTimeToDate(String timeStr) {
		if (TextUtils.isEmpty(timeStr)) {
			return null;
		}
		return strToDate(date_time_format, timeStr);
	}

	public static Date strDateToDate(String dateStr) {
		if (TextUtils.isEmpty(dateStr)) {
			return null;
		}
		return strToDate(date_format, dateStr);
	}

	/**
	 * Seconds keep their fraction. For 90 the result is "1分30.0秒", and for 3725.5 it is 1 hour,
	 * (int)(125.5)/60 = 2 minutes, and 3725.5-3600-120 = 5.5 seconds, giving "1小时2分钟5.5秒". Zero or
	 * negative input returns "".
	 */
	public static String convertElapsedTime(float timeInSeconds) {
		String timeStr = "";
		if (timeInSeconds > 0 && timeInSeconds < 60) {
			timeStr = timeInSeconds + "秒";
		} else {
			if (timeInSeconds >= 60 && timeInSeconds < 60 * 60) {
				timeStr = ((int) timeInSeconds) / 60 + "分" + (timeInSeconds - (((int) (timeInSeconds / 60)) * 60)) + "秒";
			} else if (timeInSeconds >= 60 * 60) {
				timeStr = (int) timeInSeconds / 3600 + "小时" + (int) ((timeInSeconds) - (((int) (timeInSeconds / 3600)) * 3600)) / 60 + "分钟"
						+ (timeInSeconds - (((int) timeInSeconds / 3600) * 3600) - (((int) ((timeInSeconds - (((int) timeInSeconds / 3600) * 3600)) / 60)) * 60)) + "秒";
			}
		}
		return timeStr;
	}

	/**
	 * Drops everything below the largest shown unit. 59.9 gives "59秒", 90 gives "1分", 3725 gives
	 * "1小时2分钟", and 0 or less gives "".
	 */
	public static String convertElapsedTime2(float timeInSeconds) {
		String timeStr = "";
		if (timeInSeconds > 0 && timeInSeconds < 60) {
			timeStr = (int) timeInSeconds + "秒";
		} else if (timeInSeconds >= 60 && timeInSeconds < 60 * 60) {
			timeStr = ((int) timeInSeconds) / 60 + "分";
		} else if (timeInSeconds >= 60 * 60) {
			timeStr = (int) timeInSeconds / 3600 + "小时"
					+ (int) ((timeInSeconds) - (((int) (timeInSeconds / 3600)) * 3600)) / 60 + "分钟";

		}
		return timeStr;
	}

	/**
	 * 将秒数转换为时间格式
	 */
	public static String convertTimeToDateFormat(long secondTime) {
		// Hours are not wrapped at 24. 3725 gives "01:02:05", and 90000 gives "25:00:00".
		int hour = (int) (secondTime / 60 / 60); // 时
		int minute = (int) ((secondTime - hour * 3600) / 60); // 分
		int second = (int) (secondTime % 60); // 秒
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Minutes are not capped at 60, so 3725 gives "62:05".
	 */
	public static String convertTimeToDate(long secondTime) {
		int minute = (int) (secondTime / 60); // 分
		int second = (int) (secondTime % 60); // 秒
		return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
	}

	/**
	 * Hours plus hundredths of an hour, truncated. 5400 gives 1800/3600*100 = 50, so "1.50". 3660
	 * gives 1.67 truncated to 1, so "1.01".
	 */
	public static String convertTimeToDecimalsFormat(int secondTime) {
		int hour = secondTime / 60 / 60; // 时
		// fraction of the remaining hour, in hundredths
		int proportion = (int) (secondTime % 3600 / 60f / 60f * 100);

		return String.format("%d.%02d", hour, proportion);
	}

	public static long getDayTimeInMillisByInterval(long timeInMillis, long dayInterval) {

		// Adds whole days as fixed 86,400,000 ms steps. Across a daylight-saving change the local
		// clock time moves by an hour. A negative interval goes back in time.
		return oneDayInMillis * dayInterval + timeInMillis;
	}

	/**
	 * 根据日期获得指定月份的最后一天的时间
	 */
	public static long getMonthLastDay(int year, int month) {
		// Starts from day 1 so that add(MONTH, 1) cannot clamp. Stepping back one day from the
		// next month's first then gives the last day at 23:59:59.999. For example, month 2 of a
		// leap year ends on the 29th.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date endDate = calendar.getTime();
		long endTime = endDate.getTime();
		return endTime;
	}

	/**
	 * 根据日期获得指定月份第一天的开始时间
	 */
	public static long getMonthFirstDay(int year, int month) {
		// Local midnight of the 1st of the given 1-based month. A month of 0 rolls back to
		// December of the previous year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date startDate = calendar.getTime();
		long startTime = startDate.getTime();
		return startTime;
	}

	/**
	 * Takes the first four characters as the year and applies the Gregorian rules: divisible by
	 * 400 means leap, and divisible by 4 but not 100 means leap. So 2000 is leap and 1900 is not.
	 * Text shorter than 4 returns false, and a non-numeric prefix throws NumberFormatException.
	 */
	public static boolean isLeapYear(String date) {
		int length = date.length();
		if (length < 4)
			return false;
		String yearString = date.substring(0, 4);
		int year = Integer.parseInt(yearString);
		if ((year % 400) == 0)
			return true;
		else if ((year % 4) == 0) {
			if ((year % 100) == 0)
				return false;
			else
				return true;
		} else
			return false;

	}

	/**
	 * Reads the month from characters 5–6, as in "yyyy-MM-dd" or "yyyy-MM". It returns -1 for text
	 * shorter than 7 or a month outside 1–12. February's length uses the year in the same string.
	 */
	public static int getDayNumOfMonth(String date) {
		if (date.length() < 7)
			return -1;
		String monthString = date.substring(5, 7);
		int month = Integer.parseInt(monthString);

		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12)
			return 31;
		else if (month == 4 || month == 6 || month == 9 || month == 11)
			return 30;
		else if (month == 2) {
			if (isLeapYear(date))
				return 29;
			else
				return 28;
		} else
			return -1;
	}

	/**
	 * Any number outside 1–12 returns an empty string.
	 */
	public static String numToMonth(int number) {
		String month = "";
		switch (number) {
			case 1:
				month = "1 月";
				break;
			case 2:
				month="2 月";
				break;
			case 3:
				month="3 月";
				break;
			case 4:
				month="4 月";
				break;
			case 5:
				month="5 月";
				break;
			case 6:
				month="6 月";
				break;
			case 7:
				month="7 月";
				break;
			case 8:
				month="8 月";
				break;
			case 9:
				month="9 月";
				break;
			case 10:
				month="10 月";
				break;
			case 11:
				month="11 月";
				break;
			case 12:
				month="12 月";
				break;


		}
		return month;
	}
	/**
	 * Any number outside 1–12 returns "". Only May has no trailing dot.
	 */
	public static String numToShortMonth(int number) {
		String month = "";
		switch (number) {
			case 1:
				month = "Jan.";
				break;
			case 2:
				month="Feb.";
				break;
			case 3:
				month="Mar.";
				break;
			case 4:
				month="Apr.";
				break;
			case 5:
				month="May";
				break;
			case 6:
				month="Jun.";
				break;
			case 7:
				month="Jul.";
				break;
			case 8:
				month="Aug.";
				break;
			case 9:
				month="Sep.";
				break;
			case 10:
				month="Oct.";
				break;
			case 11:
				month="Nov.";
				break;
			case 12:
				month="Dec.";
				break;


		}
		return month;
	}
	public static String getDay(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		// Formats "MM-dd" and keeps the part after the dash, so the day is zero-padded, such as
		// "05".
		return  format_MM_dd.format(calendar.getTime()).split("-")[1];
	}
	public static String getMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		// The part before the dash is the two-digit month.
		return  format_MM_dd.format(calendar.getTime()).split("-")[0];
	}
	public static String getTime(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		// A 24-hour "HH:mm" string in the formatter's zone.
		return time_format.format(calendar.getTime());
	}

	/**
	 * Compares DAY_OF_YEAR only, so the year is not considered. 31 December (day 365) followed by
	 * 2 January (day 2) gives -363, and the result is false for any positive days.
	 */
	public static  boolean quiteDays(long time1,long time2,int days) {
		int day1 , day2;

		Calendar aCalendar = Calendar.getInstance();

		aCalendar.setTimeInMillis(time1);    // parameter  is your miliseconds
		day1 = aCalendar.get(Calendar.DAY_OF_YEAR);

		aCalendar.setTimeInMillis(time2);    // parameter  is your miliseconds
		day2 = aCalendar.get(Calendar.DAY_OF_YEAR);

		if((day2 - day1)>=days)
			return true;

		return false;
	}

	public int getQuiteDays(String startDate,long endTime) {
		// startDate goes through getDayTimeInMillis(String), so empty or unparseable text becomes
		// 0 ms. The result is a DAY_OF_YEAR difference and ignores the year.
		long startTime = TimeUtil.getDayTimeInMillis(startDate);
		int day1 , day2;

		Calendar aCalendar = Calendar.getInstance();

		aCalendar.setTimeInMillis(startTime);    // parameter  is your miliseconds
		day1 = aCalendar.get(Calendar.DAY_OF_YEAR);

		aCalendar.setTimeInMillis(endTime);    // parameter  is your miliseconds
		day2 = aCalendar.get(Calendar.DAY_OF_YEAR);

		return (day2 - day1);
	}
	public  boolean compareTime(String date1,String date2) {
		// True only when date1 is strictly later. Equal days give false, and unparseable text
		// counts as 0 ms.
		long time1 = TimeUtil.getDayTimeInMillis(date1);
		long time2 = TimeUtil.getDayTimeInMillis(date2);

		if(time1>time2)
			return true;
		return false;
	}
	public  int getDayOfWeek(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		// Returns Calendar's constants, 1 for SUNDAY through 7 for SATURDAY.
		return calendar.get(Calendar.DAY_OF_WEEK) ;
	}
	public  int getDayOfMonth(long time) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_MONTH) ;
	}
	/**
	 * Splits on "-" and compares year, then month. It is inclusive, so the same month returns
	 * true. Text with fewer than two parts or non-numeric parts throws.
	 */
	public static  boolean compareStrDate(String date1, String date2) {
		int year1 = Integer.valueOf(date1.split("-")[0]);
		int month1 = Integer.valueOf(date1.split("-")[1]);

		int year2 = Integer.valueOf(date2.split("-")[0]);
		int month2 = Integer.valueOf(date2.split("-")[1]);

		if(year1>year2)
			return true;
		else if(year1==year2)
			return month1 >= month2;

		return false;
	}

	/**
	 * Only the first two fields count, so "yyyy-MM" and "yyyy-MM-dd" both work. Since the values
	 * are parsed as ints, "05" and "5" match.
	 */
	public static boolean isSameMonth(String date1, String date2) {
		int year1 = Integer.valueOf(date1.split("-")[0]);
		int month1 = Integer.valueOf(date1.split("-")[1]);

		int year2 = Integer.valueOf(date2.split("-")[0]);
		int month2 = Integer.valueOf(date2.split("-")[1]);

		return (year1 == year2 && month1== month2);
	}

	public static void setSystemBaseTime(long curremtSystemTime) {
		systemBaseTime = curremtSystemTime;
	}

	/**
	 * getCurDate, getAge and getMonthFirstDay read the clock through here.
	 */
	public static long currentTimeInMills() {
		return System.currentTimeMillis();
	}
	/**
	 * Whole months from firstMonth to secondMonth. For example, month 11 of year Y to month 2 of
	 * year Y+1 gives 12+2-11 = 3. The result is negative when secondMonth is earlier.
	 */
	public int calculateMonthPeriod(String firstMonth, String secondMonth) {
		int first_y = Integer.valueOf(firstMonth.split("-")[0]);
		int first_m = Integer.valueOf(firstMonth.split("-")[1]);

		int second_y = Integer.valueOf(secondMonth.split("-")[0]);
		int second_m = Integer.valueOf(secondMonth.split("-")[1]);

		return (second_y-first_y)*12+second_m-first_m;
	}


	/**
	 * Compares today's local date with the timestamp's date after formatting both as "yyyy-MM-dd".
	 * It returns 1 when the timestamp's year is the current year or later. Otherwise it returns
	 * the year difference, plus one when today's month and day are strictly past the timestamp's.
	 * With a timestamp ten years back on month 3 day 5, month 6 gives 11, month 3 day 5 gives 10,
	 * and month 2 gives 10.
	 */
	public static int getAge(long timestame){
		String  frist= TimeUtil.getDateString(TimeUtil.currentTimeInMills());
		String  second = TimeUtil.getDateString(timestame);

		int first_year = Integer.valueOf(frist.split("-")[0]);
		int first_month = Integer.valueOf(frist.split("-")[1]);
		int first_day = Integer.valueOf(frist.split("-")[2]);

		int second_year = Integer.valueOf(second.split("-")[0]);
		int second_month = Integer.valueOf(second.split("-")[1]);
		int second_day = Integer.valueOf(second.split("-")[2]);

		if(first_year<=second_year)
			return 1;
		if(first_month>second_month) {
			return first_year-second_year+1;
		} else if(first_month<second_month) {
			return first_year-second_year;
		} else {
			if(first_day>second_day) {
				return first_year-second_year+1;
			} else
				return first_year-second_year;

		}
	}
	public static Date getDateAfter(Date d,int day){
		Calendar now =Calendar.getInstance();
		now.setTime(d);
		// The calendar is lenient, so setting DATE past the month's end rolls over. Day 30 plus 5
		// in a 31-day month becomes the 4th of the next month. The time of day is kept, and a
		// negative day moves back.
		now.set(Calendar.DATE,now.get(Calendar.DATE)+day);
		return now.getTime();
	}
	public static int calculateHours(long now, long before, int interval) {
		// Shifts before by interval days, cuts that day to local midnight, and returns whole hours
		// from now to it. Integer division truncates toward zero. With before at day D 15:00,
		// interval 2 and now at day D 18:00, midnight of D+2 is 30 hours away.
		long nextTime =TimeUtil.getDateAfter(new Date(before), interval).getTime();

		long nextMidnight = TimeUtil.getDayTimeInMillis(nextTime);
		return (int) ((nextMidnight-now)/1000/3600);
	}


	/**
	 * 获取当前月第一天
	 */
	public static long getMonthFirstDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TimeUtil.currentTimeInMills());
		// Adding zero months leaves the date unchanged. The result is local midnight on the 1st of
		// the current month.
		c.add(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH,1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();
	}

	public static String getTimeBySeconds(int second){
		// Seconds are not zero-padded, so 125 gives "2'5''".
		int minutes  = second /60;
		int seconds = second%60;
		return minutes+"'"+seconds+"''";
	}

}
