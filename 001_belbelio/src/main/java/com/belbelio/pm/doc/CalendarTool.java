/*
 * Date helper for templates that holds a locale used by every formatting method. It supplies the
 * current time, exposes Calendar field numbers through getters, and formats dates or compact
 * timestamps with a pattern.
 */
package com.belbelio.pm.doc;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarTool {

  public static final String VELOCITY_KEY = "calendar";

  private Locale _locale;

  public CalendarTool(Locale locale) {
    _locale = locale;
  }

  /**
   * The new calendar uses the default time zone and default locale, not the held locale.
   */
  public Calendar getNow() {
    return new GregorianCalendar();
  }

  /**
   * Returns the Calendar field number for the year, not a year value, so a template can pass it to
   * Calendar.get.
   */
  public int getYEAR() {
    return Calendar.YEAR;
  }

  public int getMONTH() {
    return Calendar.MONTH;
  }

  public int getDAY_OF_MONTH() {
    return Calendar.DAY_OF_MONTH;
  }

  public String format(Calendar calendar, String pattern) {
    return format(calendar.getTime(), pattern);
  }

  public String format(Date date, String pattern) {
    DateFormat format =
        (pattern == null) ? DateFormat.getDateInstance(DateFormat.MEDIUM, _locale)
            : new SimpleDateFormat(pattern, _locale);
    return format.format(date);
  }

  public String formatIsoDateTime(String dateString, String pattern) throws ParseException {
    // Parses only the compact fourteen-digit form, year down to second, in the default time zone.
    Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(dateString);
    return new SimpleDateFormat(pattern, _locale).format(date);
  }


}
