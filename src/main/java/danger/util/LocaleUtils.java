package danger.util;

import danger.app.ResourceDatabase;
import danger.internal.LocaleResources;

/**
 *
 * This class gathers system strings dealing with locales
 */
public class LocaleUtils implements LocaleResources {
  
  // Month names
  
  public static final String[] getLongMonths() {
    // Each call builds a new array, so callers may change it. Index 0 holds the first month.
    String[] longMonths = {
      ResourceDatabase.getSysString(-2015),
      ResourceDatabase.getSysString(-2016),
      ResourceDatabase.getSysString(-2017),
      ResourceDatabase.getSysString(-2018),
      ResourceDatabase.getSysString(-2019),
      ResourceDatabase.getSysString(-2020),
      ResourceDatabase.getSysString(-2021),
      ResourceDatabase.getSysString(-2022),
      ResourceDatabase.getSysString(-2023),
      ResourceDatabase.getSysString(-2024),
      ResourceDatabase.getSysString(-2025),
      ResourceDatabase.getSysString(-2026)
    };
    return longMonths;
  }
  
  public static final String[] getShortMonths() {
    String[] shortMonths = {
      ResourceDatabase.getSysString(-2027),
      ResourceDatabase.getSysString(-2028),
      ResourceDatabase.getSysString(-2029),
      ResourceDatabase.getSysString(-2030),
      ResourceDatabase.getSysString(-2031),
      ResourceDatabase.getSysString(-2032),
      ResourceDatabase.getSysString(-2033),
      ResourceDatabase.getSysString(-2034),
      ResourceDatabase.getSysString(-2035),
      ResourceDatabase.getSysString(-2036),
      ResourceDatabase.getSysString(-2037),
      ResourceDatabase.getSysString(-2038)
    };
    return shortMonths;
  }
  
  // Weekdays
  
  /** Sunday comes first */
  public static final String[] getLongDays() {
    // Index 0 takes the last ID of the block (-2007). IDs -2001..-2006 fill indices 1..6.
    String[] longDays = {
      ResourceDatabase.getSysString(-2007),
      ResourceDatabase.getSysString(-2001),
      ResourceDatabase.getSysString(-2002),
      ResourceDatabase.getSysString(-2003),
      ResourceDatabase.getSysString(-2004),
      ResourceDatabase.getSysString(-2005),
      ResourceDatabase.getSysString(-2006)
    };
    return longDays;
  }
  
  /** Sunday comes first */
  public static final String[] getShortDays() {
    // Same layout as getLongDays: -2014 goes first, then -2008..-2013.
    String[] shortDays = {
      ResourceDatabase.getSysString(-2014),
      ResourceDatabase.getSysString(-2008),
      ResourceDatabase.getSysString(-2009),
      ResourceDatabase.getSysString(-2010),
      ResourceDatabase.getSysString(-2011),
      ResourceDatabase.getSysString(-2012),
      ResourceDatabase.getSysString(-2013)
    };
    return shortDays;
  }
  
  /** AM/PM strings */
  public static final String[] getAMPM() {
    String[] ampm = {
      ResourceDatabase.getSysString(-2039),
      ResourceDatabase.getSysString(-2040)
    };
    return ampm;
  }
  
  /** Era strings (BC, AD) */
  public static final String[] getEras() {
    String[] eras = {
      ResourceDatabase.getSysString(-2041),
      ResourceDatabase.getSysString(-2042)
    };
    return eras;
  }
  
  /** First day of week. It is either Sunday or Monday (any other value will
    * result in having Sunday as first day) */
  public static final int getFirstDayOfWeek() {
    String sdow = ResourceDatabase.getSysString(-2053);
    int dow = StringUtils.toInt(sdow);
    // Any parsed value other than 1 or 2 falls back to 1.
    if (dow != 1 && dow != 2) {
      dow = 1;
    }
    return dow;
  }
  
  // short date format
  public static final String getShortDateFormat() {
    return ResourceDatabase.getSysString(-2050);
  }
  
  // short time format
  public static final String getShortTimeFormat() {
    return ResourceDatabase.getSysString(-2046);
  }
  
  /**
   * Returns the language portion from a ISO Locale string
   */
  public static final String getLanguageFromString(String str) {
    // Needs at least 2 chars, or substring throws. "en_US" gives "en".
    return str.substring(0, 2); // ISO
  }

  /**
   * Returns the country portion from a ISO Locale string
   * @return The country, or "" if there is not any specified 
   */
  public static final String getRegionFromString(String str) {
    // Skips the separator at index 2 whatever it is. "en_US" gives "US", and "en" gives "".
    if (str.length() >= 5) 
      return str.substring(3, 5); // ISO
    else
      return "";
  }

  /**
   * Returns the variant portion from a ISO Locale string
   * @return The variant, or "" if there is not any specified 
   */
  public static final String getVariantFromString(String str) {
    // The separator at index 5 is kept. "en_US_POSIX" gives "_POSIX".
    if (str.length() > 5) 
      return str.substring(5);
    else
      return "";
  }
}
