/*
 * Turns named calendar periods into epoch-millisecond bounds, and converts minute offsets into
 * fixed GMT time zones. Start and end dates share one pattern: a Calendar set to now in the given
 * zone is moved to the period's first or last day, then its time of day is set to the field
 * minimum (00:00:00.000) or maximum (23:59:59.999). The offset helpers build "GMT±hh:mm" strings
 * that feed both TimeZone and java.time ZoneId, so dates can be moved between browser offsets.
 */
package com.torrotix.ds.subsys.report.domain;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class DateRangeHelper {
    /*
     * Enums
     */
    public static enum DateRange {priorWeek, currentWeek, priorMonth, currentMonth, 
                                    /**
                                     * custom matches no branch in either bound method, so it
                                     * yields the start and end of the current day.
                                     */
                                    currentQuarter, priorQuarter, priorYear, currentYear, custom}
    
    /*
     * Public Methods
     */

    public static Long getStartDateForDateRange(final DateRange range, final TimeZone timeZone) {
        // The calendar starts at the current instant in timeZone, so all bounds are relative to
        // now in that zone.
        final Calendar cal = java.util.Calendar.getInstance(timeZone);
        return getStartDateForDateRange(range, cal);
    }
    
    /**
     * Package-private overload that takes a caller-supplied Calendar and changes it in place; its
     * current date is the reference point.
     */
    static Long getStartDateForDateRange(final DateRange range, final Calendar cal) {
        if (range.equals(DateRange.currentMonth)) {
            // For example, on 14 May this moves the date to 1 May, and the time truncation below
            // then makes it 1 May 00:00:00.000.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else if (range.equals(DateRange.currentWeek)) {
            // Moves to the locale's first day of the week within the current week.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        }
        else if (range.equals(DateRange.currentYear)) {
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        else if (range.equals(DateRange.currentQuarter)) {
            // Months are grouped into calendar quarters; from 14 May the start becomes 1 April.
            final int curMonth = cal.get(Calendar.MONTH);
            if (curMonth == Calendar.JANUARY || curMonth == Calendar.FEBRUARY || curMonth == Calendar.MARCH) {
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else if (curMonth == Calendar.APRIL || curMonth == Calendar.MAY || curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.APRIL);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else if (curMonth == Calendar.JULY || curMonth == Calendar.AUGUST || curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.JULY);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
        }
        else if(range.equals(DateRange.priorMonth)) {
            // add adjusts the day when needed, so 31 March becomes 28 or 29 February before being
            // set to day 1.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else if(range.equals(DateRange.priorWeek)) {
            // Goes back one week and then to that week's first day.
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        }
        else if(range.equals(DateRange.priorYear)) {
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        else if (range.equals(DateRange.priorQuarter)) {
            final int curMonth = cal.get(Calendar.MONTH);
            if (curMonth == Calendar.JANUARY || curMonth == Calendar.FEBRUARY || curMonth == Calendar.MARCH) {
                // Only the January–March branch also goes back a year, because the prior quarter
                // is then October–December of the previous year.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else if (curMonth == Calendar.APRIL || curMonth == Calendar.MAY || curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else if (curMonth == Calendar.JULY || curMonth == Calendar.AUGUST || curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.APRIL);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.JULY);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            }
        }

        // The time of day is reset for every range, including custom, so each start is midnight at
        // the start of the chosen day.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        
        return cal.getTimeInMillis();
    }

    public static Long getEndDateForDateRange(final DateRange range, final TimeZone timeZone) {
        final Calendar cal = java.util.Calendar.getInstance(timeZone);
        return getEndDateForDateRange(range, cal);
    }
    
    /**
     * Mirrors the start-date overload but moves to the last day of the period; it also changes the
     * given Calendar in place.
     */
    static Long getEndDateForDateRange(final DateRange range, final Calendar cal) {
        if (range.equals(DateRange.currentMonth)) {
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else if (range.equals(DateRange.currentWeek)) {
            // The day of week is set to the first day of the week plus six.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
        }
        else if (range.equals(DateRange.currentYear)) {
            // Month is set to its maximum (December) before the day, so the day maximum is
            // December's 31.
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else if (range.equals(DateRange.currentQuarter)) {
            final int curMonth = cal.get(Calendar.MONTH);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Less-than-or-equal tests work because Calendar month constants rise from JANUARY to
            // DECEMBER; from 14 May the end becomes 30 June.
            if (curMonth <= Calendar.MARCH) {
                cal.set(Calendar.MONTH, Calendar.MARCH);
            }
            else if (curMonth <= Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.JUNE);
            }
            else if (curMonth <= Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
            }
            else {
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
            }
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else if(range.equals(DateRange.priorMonth)) {
            // The month is moved first, so getActualMaximum gives that month's length: from 31
            // March it ends on the last day of February.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else if(range.equals(DateRange.priorWeek)) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
        }
        else if(range.equals(DateRange.priorYear)) {
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        }
        else if (range.equals(DateRange.priorQuarter)) {
            final int curMonth = cal.get(Calendar.MONTH);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            if (curMonth == Calendar.JANUARY || curMonth == Calendar.FEBRUARY || curMonth == Calendar.MARCH) {
                // The previous year's last day of year is 31 December, the end of the prior
                // October–December quarter.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            }
            else if (curMonth == Calendar.APRIL || curMonth == Calendar.MAY || curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.MARCH);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            else if (curMonth == Calendar.JULY || curMonth == Calendar.AUGUST || curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.JUNE);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }

        // Maximum time fields give 23:59:59.999, so each end bound covers the whole of its last
        // day.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        
        return cal.getTimeInMillis();
    }
    
    /**
     *
     * Converts offset to Java Time Zone ID String
     *
     * @param offset offset in minutes
     * @return TimeZone time zone for offset
     */
    public static TimeZone getTimeZoneForOffset(int offset) {
        // Returns a fixed-offset zone with no daylight-saving rules, named from the minute offset.
        final String timeZoneString = getTimeZoneStringForOffset(offset);
        return TimeZone.getTimeZone(timeZoneString);            
    }
    
    /**
     * Builds a "GMT±hh:mm" string from a minute offset: -330 gives hours -5 and minutes 30,
     * producing "GMT-05:30"; 60 gives "GMT+01:00".
     */
    private static String getTimeZoneStringForOffset(int offset) {
        // Integer division truncates toward zero, and the remainder's absolute value supplies the
        // minutes part.
        int hours = offset / 60; //since both are ints, you get an int
        int minutes = Math.abs(offset % 60);
        String hoursPad = "";
        String minutesPad = "";
        if(hours < 10 && hours > -10) {
            hoursPad = "0";
        }
        if(minutes <= 10) {
            minutesPad = "0";
        }
        
        String timeZoneString;
        if(hours < 0) {
            timeZoneString = "GMT-";
        } else {
            timeZoneString = "GMT+";
        }
        
        // The sign is written in the prefix, so the hour digits use the absolute value.
        timeZoneString += (hoursPad + Math.abs(hours) + ":" + minutesPad + minutes);
        
        return timeZoneString;
    }

    /**
     *
     * Shifts date so that its local time in the previous offset is kept in the new offset
     *
     * @param prevOffset previous offset in minutes
     * @param newOffset new offset in minutes
     * @param date date to convert
     * @return shifted date
     */
    public static Long accountForTimeZoneDifferenceForDates(int prevOffset, int newOffset, long date) {
        // The same offset strings are parsed by ZoneId.of, which accepts a "GMT" prefix followed
        // by an offset.
        ZoneId prevZone = ZoneId.of(getTimeZoneStringForOffset(prevOffset));
        ZoneId newZone = ZoneId.of(getTimeZoneStringForOffset(newOffset));
        ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(date), prevZone);
        // withZoneSameLocal keeps the wall-clock time and changes the instant: 09:00 at GMT-05:00
        // (14:00 UTC) becomes 09:00 at GMT+01:00 (08:00 UTC).
        return dateTime.withZoneSameLocal(newZone).toInstant().toEpochMilli();
    }
}
