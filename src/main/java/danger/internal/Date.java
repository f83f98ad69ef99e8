package danger.internal;

import danger.system.Hardware;
import danger.util.LocaleUtils;

import java.util.Calendar;

/**
 * Represents a calendar date and time of day, optionally bound to a time zone. This implementation is purely in Java
 * (no native methods are used) and all times are represented internally as a Julian day number plus seconds of the day
 * in the Gregorian calendar.
 * <p>
 * Times can be set and read either relative to the Danger epoch (Jan 1 2000) or the Unix epoch (Jan 1 1970), in GMT or
 * in local time. Daylight Saving Time is applied using US rules when the time zone uses it.
 * 
 * @see Hardware
 * @see TimeZone
 * */
public final class Date
{
	/**
	 * Seconds in an hour. Constant.
	 * */
	public static final int SECONDS_PER_HOUR = 60 * 60;
	/**
	 * Seconds in a day. Constant.
	 * */
	public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
	/**
	 * Character used for separating dates
	 * */
	public final static String DATE_SEPARATOR = "/";
	/**
	 * Character used for separating hours and minutes in time
	 * */
	public final static String TIME_SEPARATOR = ":";
	/**
	 * Reference Danger Time Julian Day
	 * */
	private final static int BASE_DANGER_REF_TIME_JD = 2451545;
	/**
	 * Reference Unix Time Julian Day
	 * */
	private final static int BASE_UNIX_REF_TIME_JD = 2440588;
	/**
	 * Cumulative day totals indexed by month (index 1 is January, index 13 is the end of the year at 365)
	 * */
	private static final int[] MONTH_TOTALS = { 0, 0, 31, 59, 90, 120, 151, 181,
			212, 243, 273, 304, 334, 365 };
	/**
	 * Month of Year strings "January" - "December"
	 * */
	private static final String[] MONTH_STRINGS = LocaleUtils.getLongMonths();
	/**
	 * Month of Year strings "Jan" - "Dec"
	 * */
	private static final String[] MONTH_SHORT_STRINGS = LocaleUtils
			.getShortMonths();
	/**
	 * Day of Week strings "Sunday" - "Saturday"
	 * */
	private static final String[] DAY_STRINGS = LocaleUtils.getLongDays();
	/**
	 * Day of Week strings "Sun" - "Sat"
	 * */
	private static final String[] DAY_SHORT_STRINGS = LocaleUtils
			.getShortDays();
	/**
	 * AM PM strings
	 * */
	private static final String[] AMPM_STRINGS = LocaleUtils.getAMPM();
	/**
	 * BC AD strings
	 * */
	private static final String[] ERA_STRINGS = LocaleUtils.getEras();
	/**
	 * Current Julian day
	 * */
	private int mJulianDays;
	/**
	 * Time of day in seconds
	 * */
	private int mTime;
	/**
	 * Day of month in <1 to 28-31> units
	 * */
	private int mDay;
	/**
	 * Month of year in <1 to 12> units (January - December)
	 * */
	private int mMonth;
	/**
	 * Year
	 * */
	private int mYear;
	/**
	 * The TimeZone object represents all time zone information relative to a date/time (including Daylight Saving Time
	 * if applicable)
	 * */
	private TimeZone mTimeZone;
	/**
	 * Caches locale first day of week
	 * */
	private int mFirstDayOfWeek;

	/**
	 * Sets this Date class to exactly new contents the difference between set() and equals() is that set will copy the
	 * contents from the other Date object.
	 * 
	 * @param d
	 *            Date object to use to set contents
	 * */
	public final void set(Date d)
	{
		// Copies every field except mFirstDayOfWeek, which stays as this object's own cached
		// locale value. The time zone reference is shared with d, not duplicated.
		mJulianDays = d.mJulianDays;
		mTime = d.mTime;
		mDay = d.mDay;
		mMonth = d.mMonth;
		mYear = d.mYear;
		mTimeZone = d.mTimeZone;
	}

	/**
	 * This method sets the year month and day to set in the Date object.
	 * 
	 * @param yr
	 *            year
	 * @param month
	 *            month
	 * @param day
	 *            day
	 * */
	public final void set(int yr, int month, int day)
	{
		mYear = yr;
		mDay = day;
		// setMonth must run after mYear and mDay are assigned, because it clamps the day to the
		// month length and recomputes mJulianDays from all three fields.
		setMonth(month);
		// mTime is reset only after the Julian day is rebuilt, so the date lands on midnight of
		// the given day.
		mTime = 0;
	}

	/**
	 * Sets the time zone for this Date object. Note that doing so DOES NOT adjust any of the underlying fields for
	 * easier access. User must explicitly do that later.
	 * 
	 * @param tz
	 *            TimeZone object to use as reference
	 * */
	public final void setTimeZone(TimeZone tz)
	{
		mTimeZone = tz;
	}

	/**
	 * Gets currently used TimeZone
	 * 
	 * @return TimeZone currently being used
	 * */
	public final TimeZone getTimeZone()
	{
		return (mTimeZone);
	}

	/**
	 * This method sets the current day and time to what the hardware thinks into the Date class.
	 * 
	 * @see Hardware
	 * @see danger.system.Hardware#getDate
	 * */
	public final void setToday()
	{
		setDangerTimeGMT(Hardware.getDate());
	}

	/**
	 * Same as setToday() but sets time zone before hand.
	 * 
	 * @see #setToday
	 * 
	 * @param tz
	 *            Time zone to use as reference
	 * */
	public final void setToday(TimeZone tz)
	{
		mTimeZone = tz;
		setToday();
	}

	/**
	 * Converts the input Danger seconds (GMT) into calendar day plus seconds in the current time zone. Without a time
	 * zone the time is taken as GMT.
	 * 
	 * @param sGMT
	 *            Danger time seconds in GMT
	 * */
	public final void setDangerTimeGMT(int sGMT)
	{
		// A null time zone is treated as GMT by catching the NullPointerException that getOffset()
		// throws on a null mTimeZone.
		int offset = 0;
		try
		{
			offset = mTimeZone.getOffset();
		}
		catch (NullPointerException pe)
		{
			offset = 0;
		}
		int seconds = sGMT + offset;
		// Set julian days
		mJulianDays = (seconds / SECONDS_PER_DAY) + BASE_DANGER_REF_TIME_JD;
		convertToGregorian();
		int time = seconds % SECONDS_PER_DAY;
		// setTime is used rather than a plain assignment so that a negative remainder moves the
		// date back and is brought into the 0 to 86399 range.
		setTime(time);
		// The DST test runs on the already converted standard local time, and the extra hour is
		// added afterwards, so the hour can roll over into the next day.
		if (inDaylightTime(true) == true)
		{
			addHours(1);
		}
	}

	/**
	 * Returns the date in date days in Danger seconds format assuming that the current mTimeZone is correct. If no time
	 * zone is present the time is just represented as local time.
	 * 
	 * @return Date in Danger absolute seconds
	 * */
	public final int getDangerTimeGMT()
	{
		// Same value as BASE_DANGER_REF_TIME_JD. Day 0 of the Danger epoch gives 0 here.
		int result = (mJulianDays - 2451545) * SECONDS_PER_DAY;
		int offset = 0;
		if (mTimeZone != null)
		{
			offset = mTimeZone.getOffset();
			// handle DST - seconds in an hour
			if (inDaylightTime(false))
			{
				offset += SECONDS_PER_HOUR;
			}
		}
		// The offset is subtracted to undo the local shift, the inverse of the addition in
		// setDangerTimeGMT. Example: offset -28800 and local midnight on day 0 gives 28800.
		result -= offset;
		return (result + mTime);
	}

	/**
	 * Sets the time based on offset into Danger Epoch with no regards relative to a time zone. The difference between
	 * this method and setDangerTimeGMT() is that the value input will be interpreted as local time and no offset is
	 * applied.
	 * 
	 * @param sl
	 *            Seconds in local time
	 * */
	public final void setDangerTimeLocal(int sl)
	{
		// No time zone or DST is applied. A negative sl is brought into range by setTime, which
		// also moves the date back.
		mJulianDays = (sl / SECONDS_PER_DAY) + BASE_DANGER_REF_TIME_JD;
		convertToGregorian();
		int time = sl % SECONDS_PER_DAY;
		setTime(time);
	}

	/**
	 * Returns Danger seconds in local time
	 * 
	 * @return Time in local time
	 * */
	public final int getDangerTimeLocal()
	{
		int result = (mJulianDays - BASE_DANGER_REF_TIME_JD)
				* SECONDS_PER_DAY;
		return (result + mTime);
	}

	/**
	 * This method sets the current day and time to based on the Unix calendaring system
	 * 
	 * @param t
	 *            Seconds since January 1 1970 GMT
	 * */
	public final void setUnixTimeGMT(int t)
	{
		int offset = 0;
		try
		{
			offset = mTimeZone.getOffset();
		}
		catch (NullPointerException pe)
		{
			offset = 0;
		}
		int seconds = t + offset;
		// Set julian days
		mJulianDays = (seconds / SECONDS_PER_DAY) + BASE_UNIX_REF_TIME_JD;
		convertToGregorian();
		int time = seconds % SECONDS_PER_DAY;
		setTime(time);
		if (inDaylightTime(true) == true)
		{
			addHours(1);
		}
	}

	/**
	 * Converts the Date class current month/day/year/time to seconds relative to January 1 1970 GMT. If no time zone is
	 * present the result is the local time unchanged.
	 * */
	public final int getUnixTimeGMT()
	{
		int result = (mJulianDays - BASE_UNIX_REF_TIME_JD)
				* SECONDS_PER_DAY;
		int offset = 0;
		if (mTimeZone != null)
		{
			offset = mTimeZone.getOffset();
			// handle DST - seconds in an hour
			if (inDaylightTime(false))
			{
				offset += SECONDS_PER_HOUR;
			}
		}
		result -= offset;
		return (result + mTime);
	}

	/**
	 * Set to time since January 1 1970 GMT without regard to current local time. Use this method when the time values
	 * have already been converted to local time.
	 * 
	 * @param t
	 *            Time in local time
	 * */
	public final void setUnixTimeLocal(int t)
	{
		// Like setDangerTimeLocal, a negative t is normalised through setTime.
		mJulianDays = (t / SECONDS_PER_DAY) + BASE_UNIX_REF_TIME_JD;
		convertToGregorian();
		int time = t % SECONDS_PER_DAY;
		setTime(time);
	}

	/**
	 * Converts the class variables to Unix time since "January 1 1970" in local time
	 * 
	 * @return Unix time in seconds local time
	 * */
	public final int getUnixTimeLocal()
	{
		int result = (mJulianDays - BASE_UNIX_REF_TIME_JD)
				* SECONDS_PER_DAY;
		return (result + mTime);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Daylight Saving Time Helpers
	// -----------------------------------------------------------------------------------------------------------------
	// DST runs from the first Sunday of April at 2 am to the last Sunday of October.

	/**
	 * Returns if the date is currently during Daylight Savings Time. Only applies when the TimeZone object uses
	 * Daylight Savings.
	 * 
	 *@param fromGMT
	 *            Set if seconds are relative to GMT time
	 * */
	public final boolean inDaylightTime(boolean fromGMT)
	{
		// Without a time zone, or when the zone has no DST, the result is always false.
		if (mTimeZone == null)
		{
			return (false);
		}
		if (mTimeZone.useDaylightTime() == false)
		{
			return (false);
		}
		int month = getMonth();
		// May through September are always in DST. Other months outside April and October are
		// never in DST.
		if ((month > 4) && (month < 10))
		{
			return (true);
		}
		else
		{
			int dotm = getDay();
			int dayOfWeek = getDayOfWeekFromSunday();
			int hours = getHours();
			if (month == 4)
			{
				// Day 8 or later in April is always after the first Sunday.
				if (dotm > 7) // Check that it is past the first week of the month
				{
					return (true);
				}
				else
				{
					// Determine local time difference between current date and first Sunday of month
					if (dayOfWeek == 0) // Current date is on a sunday
					{
						if (hours >= 2) // After the hour of 2am
						{
							return (true);
						}
						else
						{
							return (false);
						}
					}
					else if ((dotm - dayOfWeek) > 0)
					{
						return (true);
					}
					else
					{
						return (false);
					}
				}
			}
			else if (month == 10)
			{
				// The last Sunday of October always falls on the 25th through the 31st, so any
				// earlier day is still DST.
				if (dotm < 25) // Check that it is before the last week of the month
				{
					return (true);
				}
				else
				{
					// Determine local time difference between current date and last Sunday of month
					if (dayOfWeek == 0) // Current date is on a sunday
					{
						// Local input ends DST at 02:00. The GMT path checks hours computed before
						// the extra hour is added, so it ends at 01:00 standard time.
						if (fromGMT == false)
						{
							if (hours < (2)) // Before the hour of 2
							{
								return (true);
							}
							else
							{
								return (false);
							}
						}
						else
						{
							if (hours < (1)) // Before the hour of 1
							{
								return (true);
							}
							else
							{
								return (false);
							}
						}
					}
					else if ((dotm - 24 - dayOfWeek) < 1)
					{
						return (true);
					}
					else
					{
						return (false);
					}
				}
			}
			else
			{
				return (false);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Comparison Helpers
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Returns true if the date and time specified by date 'd' is equal to the time stored in 'this'.
	 * 
	 * @param d
	 *            to compare too
	 * */
	public final boolean equals(Date d)
	{
		// Compares only the Julian day and the time of day. Time zone and the Gregorian fields are
		// ignored. This overloads equals rather than overriding Object.equals.
		if ((d.mJulianDays == mJulianDays) && (d.mTime == mTime))
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Compares the current contents of 'this' to the date and time specified by 'd'
	 * 
	 * @param d
	 *            Date object to compare
	 * @return 1 if this date is larger than the comparison date, 0 if equal, -1 if less than
	 * */
	public final int compareTo(Date d)
	{
		if (mJulianDays > d.mJulianDays)
		{
			return (+1);
		}
		else if (mJulianDays < d.mJulianDays)
		{
			return (-1);
		}
		else if (mTime > d.mTime)
		{
			return (+1);
		}
		else if (mTime < d.mTime)
		{
			return (-1);
		}
		return (0);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Accessor Methods
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Get seconds part of the current time (0 - 59)
	 * */
	public final int getSeconds()
	{
		return (mTime % 60);
	}

	/**
	 * Get minutes part of the current time (0 - 59)
	 * */
	public final int getMinutes()
	{
		// Example: mTime 3725 gives 3725 % 3600 = 125, and 125 / 60 = 2 minutes.
		return (mTime % SECONDS_PER_HOUR / 60);
	}

	/**
	 * Get hours part of the current time (0 - 23)
	 * */
	public final int getHours()
	{
		return (mTime / SECONDS_PER_HOUR);
	}

	/**
	 * Get day of the month (1 - 28/29,30,31)
	 * */
	public final int getDay()
	{
		return (mDay);
	}

	/**
	 * Get current month (1 - 12)
	 * */
	public final int getMonth()
	{
		return (mMonth);
	}

	/**
	 * Get current year
	 * */
	public final int getYear()
	{
		return (mYear);
	}

	/**
	 * Returns the time of day in seconds
	 * */
	public final int getTime()
	{
		return (mTime);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Setting Accessors
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the seconds in the date (0 - 59)
	 * */
	public final void setSeconds(int sec)
	{
		int secAdd = getSeconds();
		// Replaces the seconds component. Values outside 0 to 59 carry over through setTime.
		int time = (mTime - secAdd) + sec;
		setTime(time);
	}

	/**
	 * Adds seconds to the date
	 * */
	public final void addSeconds(int s)
	{
		setTime(mTime + s);
	}

	/**
	 * Sets the minutes in the date (0 - 59)
	 * */
	public final void setMinutes(int min)
	{
		int minAdd = getMinutes();
		int time = (mTime - (minAdd * 60)) + (min * 60);
		setTime(time);
	}

	/**
	 * Adds to the minutes in the date. Does not assume only positive numbers. Will take care of wrapping in the case of
	 * negative accumulation.
	 * */
	public final void addMinutes(int min)
	{
		setTime(mTime + (min * 60));
	}

	/**
	 * Sets the hours in the date. Does not assume only positive numbers. Will take care of wrapping in the case of negative accumulation
	 * */
	public final void setHours(int hour)
	{
		int hourAdd = getHours();
		int time = (mTime - (hourAdd * SECONDS_PER_HOUR))
				+ (hour * SECONDS_PER_HOUR);
		setTime(time);
	}

	/**
	 * Adds hours to the date. Does not assume only positive numbers. Will take care of wrapping in the case of negative accumulation
	 * */
	public final void addHours(int hours)
	{
		setTime(mTime + (hours * SECONDS_PER_HOUR));
	}

	/**
	 * Sets the day of the month (1 - 28/29,30,31). Will advance / decrement the month if wrapping occurs
	 * */
	public final void setDay(int day)
	{
		// Works through the Julian day, so day 0 becomes the last day of the previous month and
		// day 32 rolls into the next month.
		mJulianDays += (day - mDay);
		convertToGregorian();
	}

	/**
	 * Adds days to date. Does not assume only positive numbers. Will take care of wrapping in the case of negative accumulation
	 * */
	public final void addDays(int days)
	{
		mJulianDays += days;
		convertToGregorian();
	}

	/**
	 * Sets the month (1 - 12). Does not assume only positive numbers. Will take care of wrapping in the case of negative accumulation
	 * */
	public final void setMonth(int month)
	{
		// Catch negatives and convert into positives within bounds
		if (month < 1)
		{
			// Number of months back from December of the previous year
			month = -month;
			// A multiple of 12 gives m = 12, so month -12 becomes December two years back.
			int m = 12 - (month % 12);
			int y = (month / 12) + 1;
			mMonth = m;
			mYear -= y;
		}
		else if (month > 12)
		{
			// The decrement makes 12 land on index 11. Example: month 13 becomes 12, so m = 1 and
			// y = 1, which is January of the next year.
			month--;
			int m = (month % 12) + 1;
			int y = month / 12;
			mMonth = m;
			mYear += y;
		}
		else
		{
			mMonth = month;
		}
		// The day is clamped to the new month's length before the Julian day is rebuilt. Example:
		// Jan 31 plus one month gives Feb 28 or Feb 29.
		adjustDays();
		mJulianDays = convertToJulianDays();
	}

	/**
	 * Accumulates the month. Does not assume only positive numbers. Will take care of wrapping in the case of negative accumulation
	 * */
	public final void addMonths(int months)
	{
		// Same wrap rules as setMonth, applied to the sum.
		int month = mMonth + months;
		// catch negatives and convert into positives within bounds
		if (month < 1)
		{
			// Number of months back from December of the previous year
			month = -month;
			int m = 12 - (month % 12);
			int y = (month / 12) + 1;
			mMonth = m;
			mYear -= y;
		}
		else if (month > 12)
		{
			month--;
			int m = (month % 12) + 1;
			int y = (month / 12);
			mMonth = m;
			mYear += y;
		}
		else
		{
			mMonth = month;
		}
		adjustDays();
		mJulianDays = convertToJulianDays();
		return;
	}

	/**
	 * Sets the year (428 AD etc)
	 * */
	public final void setYear(int year)
	{
		mYear = year;
		// Clamping handles Feb 29 moved into a non-leap year, which becomes Feb 28.
		adjustDays();
		mJulianDays = convertToJulianDays();
	}

	/**
	 * Adds years. Will take care of negative accumulation
	 * */
	public final void addYears(int years)
	{
		mYear += years;
		adjustDays();
		mJulianDays = convertToJulianDays();
	}

	/**
	 * Sets the time using hours, minutes and seconds
	 * */
	public final void setTime(int hour, int min, int sec)
	{
		setTime((hour * SECONDS_PER_HOUR) + (min * 60) + sec);
	}

	/**
	 * Sets the time of day in seconds - values outside of one day move the date accordingly
	 * */
	public final void setTime(int s)
	{
		if (s < 0)
		{
			// Example: s = -10 moves the date back one day, and mTime = -10 + 86400 = 86390.
			setDay(getDay()
					+ ((s + 1 - SECONDS_PER_DAY) / SECONDS_PER_DAY));
			mTime = ((s % SECONDS_PER_DAY) + SECONDS_PER_DAY) % SECONDS_PER_DAY;
		}
		else
		{
			if (s >= SECONDS_PER_DAY)
			{
				// Example: s = 90000 moves the date forward one day and leaves mTime at 3600.
				setDay(getDay() + (s / SECONDS_PER_DAY));
			}
			mTime = (s % SECONDS_PER_DAY);
		}
	}

	/**
	 * Is the year the present year a leap year ie adjust days in February
	 * */
	public final boolean isLeapYear()
	{
		// Gregorian rule: 1900 is not a leap year, 2000 is.
		if ((mYear % 4 == 0) && (mYear % 100 != 0) || (mYear % 400 == 0))
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Format: H:MM AM / or PM
	 * */
	public final String getTimeString()
	{
		return (get12HourString() + Date.TIME_SEPARATOR + getMinutesString()
				+ getAMPMString());
	}

	/**
	 * Format H:MM Returns 12 hour representation without AM/PM
	 * */
	public final String getShortTimeString()
	{
		return (get12HourString() + Date.TIME_SEPARATOR + getMinutesString());
	}

	/**
	 * Returns 24 hour format time string, 1:00 pm is 13:00 etc. Format:
	 * H:MM
	 * */
	public final String get24HourTimeString()
	{
		return (getHours() + Date.TIME_SEPARATOR + getMinutesString());
	}

	/**
	 * Returns Seconds as a two digit string: 05
	 * */
	public final String getSecondsString()
	{
		int sec = getSeconds();
		String result;
		if (sec < 10)
		{
			result = "0" + sec;
		}
		else
		{
			result = String.valueOf(sec);
		}
		return (result);
	}

	/**
	 * Returns Minutes as a two digit string: 05
	 * */
	public final String getMinutesString()
	{
		int min = getMinutes();
		String result;
		if (min < 10)
		{
			result = "0" + min;
		}
		else
		{
			result = String.valueOf(min);
		}
		return (result);
	}

	/**
	 * Returns 12 hour time representation string (1 - 12)
	 * */
	public final String get12HourString()
	{
		int hours = getHours();
		// Hour 12 stays 12, and hour 0 becomes 12.
		if (hours > 12)
		{
			hours -= 12;
		}
		else if (hours < 1)
		{
			hours = 12;
		}
		return (String.valueOf(hours));
	}

	/**
	 * Returns the AM/PM substring appropriate for the current time
	 * */
	public final String getAMPMString()
	{
		int hours = getHours();
		if (hours < 12)
		{
			return (AMPM_STRINGS[0]);
		}
		else
		{
			return (AMPM_STRINGS[1]);
		}
	}

	/**
	 * Return the era of the year (BC/AD)
	 * */
	public final String getEraString()
	{
		int year = getYear();
		// Year 0 and negative years report the first era string.
		if (year > 0)
		{
			return (ERA_STRINGS[1]);
		}
		return (ERA_STRINGS[0]);
	}

	/**
	 * Returns the current month string January - December
	 * */
	public final String getMonthString()
	{
		return (MONTH_STRINGS[mMonth - 1]);
	}

	/**
	 * Same as getMonthString() except you can obtain it w/o a specific date object
	 * 
	 * @return Month string (January-December), <month> range is 1 to 12 inclusive
	 * */
	public static final String getMonthString(int month)
	{
		return (MONTH_STRINGS[month - 1]);
	}

	/**
	 * Returns the current abreviated month string Jan - Dec
	 * */
	public final String getShortMonthString()
	{
		return (MONTH_SHORT_STRINGS[mMonth - 1]);
	}

	/**
	 * Returns the day of the week string - respects the international (user preferred) first day of the week
	 * */
	public final String getDayString()
	{
		int dow = getDayOfWeek();
		if (mFirstDayOfWeek == Calendar.MONDAY)
		{
			// Shifts the index by one when the week starts on Monday, so the locale day tables
			// must be ordered to match that shift.
			dow = (dow + 1) % 7;
		}
		return (DAY_STRINGS[dow]);
	}

	/**
	 * Same as above but does not require a particular date object. <dow> is a day index (0 - 6) relative to the locale's
	 * first day of the week, which may be MONDAY
	 */
	public static final String getDayString(int dow)
	{
		if (LocaleUtils.getFirstDayOfWeek() == Calendar.MONDAY)
		{
			dow = (dow + 1) % 7;
		}
		return (DAY_STRINGS[dow]);
	}

	/**
	 * Same as above but returns a shortened abbreviated format (Sun, Mon, Tue, Fri, etc)
	 * */
	public final String getShortDayString()
	{
		int dow = getDayOfWeek();
		if (mFirstDayOfWeek == Calendar.MONDAY)
		{
			dow = (dow + 1) % 7;
		}
		return (DAY_SHORT_STRINGS[dow]);
	}

	/**
	 * Returns the short day of the week string (Sun, Mon, Tue, etc.) - respects the international (user preferred) first
	 * day of the week.
	 * 
	 * @param dow
	 *            Day index (0 - 6) relative to the locale's first day of the week
	 * @return Short day of week string
	 * */
	public static final String getShortDayString(int dow)
	{
		if (LocaleUtils.getFirstDayOfWeek() == Calendar.MONDAY)
		{
			dow = (dow + 1) % 7;
		}
		return (DAY_SHORT_STRINGS[dow]);
	}

	/**
	 * Returns the current short year text representation of the year (i.e. "2000" is displayed as "00"). Note: This
	 * method needs work i.e. "428 AD" would be the same as "2428 AD"
	 * 
	 * @return Last two digits of year string
	 * */
	public final String getShortYearString()
	{
		String yr = mYear + "";
		int len = yr.length();
		if (len > 2)
		{
			return (yr.substring(len - 2));
		}
		return (yr);
	}

	/**
	 * Returns: monthString day, year Example: September 15, 2000
	 * */
	public final String getDateString()
	{
		return getMonthString() + ' ' + getDay() + ", " + getYear();
	}

	/**
	 * Returns the date in numeric format (i.e. just the numbers) in month/day/year (US style) Example: 10/5/2000
	 * */
	public final String getShortDateString()
	{
		return getMonth() + DATE_SEPARATOR + getDay() + DATE_SEPARATOR
				+ getYear();
	}

	/**
	 * Returns a very short representation of the date for where you need an abbreviated reference.
	 * */
	public final String getShortestDateString()
	{
		return getMonth() + DATE_SEPARATOR + getDay();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Private Helpers
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Private method that validates the number of days to ensure none are set that are invalid - i.e. day 31 in a 30 day
	 * month is reset to 30, February is capped at 28 (29 on leap years)
	 * */
	private final void adjustDays()
	{
		// MONTH_TOTALS has 14 entries so mMonth + 1 is valid for December. Example: for April, 120
		// - 90 gives 30.
		int md = MONTH_TOTALS[mMonth + 1] - MONTH_TOTALS[mMonth];
		if (mMonth == 2)
		{
			if (isLeapYear())
			{
				md++;
			}
		}
		// Only clamps downward. A day of 0 or a negative day is left as it is.
		while (mDay > md)
		{
			mDay--;
		}
	}

	/**
	 * Converts the Julian day number into Gregorian day, month and year.
	 * */
	private final void convertToGregorian()
	{
		int d = mJulianDays;
		// Convert to Gregorian
		int W1 = d + 68569;
		int X1 = 4 * W1 / 146097;
		int Y1 = d + 68569 - (146097 * X1 + 3) / 4;
		int Z1 = 4000 * (Y1 + 1) / 1461001;
		int A1 = Y1 - 1461 * Z1 / 4 + 31;
		int M1 = 80 * A1 / 2447;
		mDay = A1 - 2447 * M1 / 80;
		int Y2 = M1 / 11;
		mMonth = M1 + 2 - 12 * Y2;
		// The formula uses Java integer division, which truncates, so it is only valid for
		// non-negative intermediate values.
		mYear = 100 * (X1 - 49) + Z1 + Y2;
	}

	/**
	 * Converts the class variables to a Julian day number.
	 * */
	private final int convertToJulianDays()
	{
		int m = mMonth;
		int y = mYear;
		if (m < 3)
		{
			// January and February are counted as months 13 and 14 of the previous year, so the
			// leap day falls at the end of the counted year.
			m += 12;
			y -= 1;
		}
		// Example: 2000-01-01 gives m = 13, y = 1999, and days = 1 + 306 + 729635 + 499 - 19 + 4 +
		// 1721119 = 2451545.
		int days = mDay + (153 * m - 457) / 5 + 365 * y + y / 4 - y / 100 + y
				/ 400 + 1721119;
		return (days);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Convenience Methods
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Depending on the locale settings the return of this value will change (this is the main reason day of week is not
	 * stored in the Date structure)
	 * */
	public final int getDayOfWeek()
	{
		if (mFirstDayOfWeek == Calendar.SUNDAY)
		{
			// Julian day 0 is a Monday, so adding 1 makes Sunday 0. With any other first day of
			// week, Monday is 0.
			return ((mJulianDays + 1) % 7);
		}
		// mFirstDayOfWeek is compared as a java.util.Calendar constant.
		return (mJulianDays % 7);
	}

	/**
	 * Returns the day of week with Sunday being 0 always needed for common day of week calculations. Can be used to
	 * determine if a date is a weekend date: ((dow = date.getDayOfWeekFromSunday()) == 0 || (dow == 6))
	 * */
	public final int getDayOfWeekFromSunday()
	{
		return ((mJulianDays + 1) % 7);
	}

	/**
	 * Figures out that number of days between the current date stored and the date 'd'
	 * */
	public final int getDaysBetween(Date d)
	{
		return (mJulianDays - d.mJulianDays);
	}

	/**
	 * Get number of days specifically in the current month (28 - 29,30,31)
	 * */
	public final int getDaysInMonth()
	{
		int md = MONTH_TOTALS[mMonth + 1] - MONTH_TOTALS[mMonth];
		if (mMonth == 2)
		{
			if (isLeapYear())
			{
				md++;
			}
		}
		return (md);
	}

	/**
	 * Get number of days specifically in the current month (29,30,31) with February always counted as 29 days without
	 * regard to the year being set.
	 * */
	public final int getMaxDaysInMonth()
	{
		int md = MONTH_TOTALS[mMonth + 1] - MONTH_TOTALS[mMonth];
		if (mMonth == 2)
		{
			md++;
		}
		return (md);
	}

	/**
	 * Get number of the week (in the month) the current date falls under (1 - 5). Weeks are counted as 7 days from the
	 * first of the month without regard to the first day of the week.
	 * */
	public final int getOrdinalDayOfMonth()
	{
		int curDay = mDay;
		// Example: day 14 gives 2 and day 15 gives 3, so days 29 to 31 count as week 5.
		int ordinal = curDay / 7;
		if ((curDay % 7) != 0)
		{
			ordinal++;
		}
		return (ordinal);
	}

	/**
	 * Gets first day of week caching the start of week day.
	 * */
	private final void initFirstDayOfWeek()
	{
		mFirstDayOfWeek = LocaleUtils.getFirstDayOfWeek();
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructor used to return the Date setup to the "current day" in the default time zone
	 * */
	public Date()
	{
		super();
		// The cache is filled before setToday, because the DST check reads the day of week.
		initFirstDayOfWeek();
		mTimeZone = TimeZone.getDefault();
		setToday();
	}

	/**
	 * Version of Date() used when application must set an initial TimeZone object
	 * 
	 * @param tz Time zone to select
	 * */
	public Date(TimeZone tz)
	{
		super();
		initFirstDayOfWeek();
		mTimeZone = tz;
		setToday();
	}

	/**
	 * Creates a new Date object that is set to 12:00 am (midnight) on the year year, month month, and the date
	 * specified by day (default time zone used).
	 * 
	 * @param year
	 *            year to specify
	 * @param month
	 *            month to select
	 * @param day
	 *            day of month to select
	 * */
	public Date(int year, int month, int day)
	{
		super();
		initFirstDayOfWeek();
		mTimeZone = TimeZone.getDefault();
		mYear = year;
		mDay = day;
		// Assign mYear and mDay first, since setMonth clamps the day and computes mJulianDays from
		// all three fields.
		setMonth(month);
		mTime = 0;
	}

	/**
	 * Creates a new Date object in the default time zone set to the given Unix time.
	 * 
	 * @param sGMT
	 *            Seconds since January 1 1970 GMT to set the initial date
	 * */
	public Date(int sGMT)
	{
		super();
		initFirstDayOfWeek();
		mTimeZone = TimeZone.getDefault();
		setUnixTimeGMT(sGMT);
	}

	/**
	 * Same as above but with the given time zone.
	 * 
	 * @param sGMT
	 *            Seconds since January 1 1970 GMT to set the initial date
	 * @param tz
	 *            TimeZone to set before setting time
	 * */
	public Date(int sGMT, TimeZone tz)
	{
		super();
		initFirstDayOfWeek();
		mTimeZone = tz;
		setUnixTimeGMT(sGMT);
	}

	/**
	 * Creates a new Date object that is set to the contents of Date d
	 * 
	 * @param d
	 *            Date to clone and set contents from (equivalent to calling the set() method on a new date with d
	 *            passed to it)
	 * */
	public Date(Date d)
	{
		super();
		// The locale cache is set first because set(d) does not copy mFirstDayOfWeek.
		initFirstDayOfWeek();
		set(d);
	}
}
