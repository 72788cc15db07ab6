/*
 * Thrown when a calendar change cannot be made: a blackout over scheduled entries, a blackout that
 * is not in the calendar, or an entry that has already fired.
 */
package com.torrotix.ds.subsys.calendar;

public class CalendarException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalendarException(String message) {
        super(message);
    }

    public CalendarException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalendarException(Throwable cause) {
        super(cause);
    }
}
