/*
 * Declares fifty-four int constants, running without gaps from -2000 down to -2053, named for
 * locale text and formats: the locale name, weekday and month names in full and short form, AM and
 * PM markers, era labels, time and date pattern keys and the first weekday. As interface fields
 * they are implicitly public, static and final compile-time constants, so a class implementing the
 * interface can use them unqualified.
 */
package danger.internal;

public interface LocaleResources {

public static final int ID_LOCALE_NAME			= -2000;
/**
 * Weekdays run from Monday to Sunday, and each short form sits seven below its full form, so
 * ID_MONDAY is -2001 and ID_MONDAY_SHORT is -2008.
 */
public static final int ID_MONDAY			= -2001;
public static final int ID_TUESDAY			= -2002;
public static final int ID_WEDNESDAY			= -2003;
public static final int ID_THURSDAY			= -2004;
public static final int ID_FRIDAY			= -2005;
public static final int ID_SATURDAY			= -2006;
public static final int ID_SUNDAY			= -2007;
public static final int ID_MONDAY_SHORT			= -2008;
public static final int ID_TUESDAY_SHORT		= -2009;
public static final int ID_WEDNESDAY_SHORT		= -2010;
public static final int ID_THURSDAY_SHORT		= -2011;
public static final int ID_FRIDAY_SHORT			= -2012;
public static final int ID_SATURDAY_SHORT		= -2013;
public static final int ID_SUNDAY_SHORT			= -2014;
/**
 * Months follow the same layout with a stride of twelve, so ID_JANUARY is -2015 and
 * ID_JANUARY_SHORT is -2027.
 */
public static final int ID_JANUARY			= -2015;
public static final int ID_FEBRUARY			= -2016;
public static final int ID_MARCH			= -2017;
public static final int ID_APRIL			= -2018;
public static final int ID_MAY				= -2019;
public static final int ID_JUNE				= -2020;
public static final int ID_JULY				= -2021;
public static final int ID_AUGUST			= -2022;
public static final int ID_SEPTEMBER			= -2023;
public static final int ID_OCTOBER			= -2024;
public static final int ID_NOVEMBER			= -2025;
public static final int ID_DECEMBER			= -2026;
public static final int ID_JANUARY_SHORT		= -2027;
public static final int ID_FEBRUARY_SHORT		= -2028;
public static final int ID_MARCH_SHORT			= -2029;
public static final int ID_APRIL_SHORT			= -2030;
public static final int ID_MAY_SHORT			= -2031;
public static final int ID_JUNE_SHORT			= -2032;
public static final int ID_JULY_SHORT			= -2033;
public static final int ID_AUGUST_SHORT			= -2034;
public static final int ID_SEPTEMBER_SHORT		= -2035;
public static final int ID_OCTOBER_SHORT		= -2036;
public static final int ID_NOVEMBER_SHORT		= -2037;
public static final int ID_DECEMBER_SHORT		= -2038;
public static final int ID_AM				= -2039;
public static final int ID_PM				= -2040;
public static final int ID_ERA_BEFORE1			= -2041;
public static final int ID_ERA_AFTER0			= -2042;
public static final int ID_FULL_TIME			= -2043;
public static final int ID_LONG_TIME			= -2044;
public static final int ID_MEDIUM_TIME			= -2045;
public static final int ID_SHORT_TIME			= -2046;
public static final int ID_FULL_DATE			= -2047;
public static final int ID_LONG_DATE			= -2048;
public static final int ID_MEDIUM_DATE			= -2049;
public static final int ID_SHORT_DATE			= -2050;
public static final int ID_DATE_TIME_PATTERN		= -2051;
public static final int ID_MENU_CLOCK_PATTERN		= -2052;
/**
 * Every value here is distinct, so a new constant needs an unused number; -2054 continues the
 * sequence.
 */
public static final int ID_FIRST_DAY_OF_WEEK		= -2053;

}
