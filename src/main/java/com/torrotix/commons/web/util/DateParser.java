/*
 * Parses the date values of table filters into epoch milliseconds, the form the entities keep their
 * dates in. Accepts a plain number of milliseconds, an ISO-8601 instant or date-time with offset
 * (2024-05-01T10:15:30Z, 2024-05-01T12:15:30+02:00), a local date-time or a date (both read in the
 * server's time zone, a date as its start of day).
 */
package com.torrotix.commons.web.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

public class DateParser {

    private final ZoneId zone;

    public DateParser() {
        this(ZoneId.systemDefault());
    }

    public DateParser(ZoneId zone) {
        this.zone = zone;
    }

    /**
     * @return the epoch milliseconds of the value
     * @throws IllegalArgumentException if the value is null or in none of the accepted forms
     */
    public Long parseDate(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No date given");
        }
        String text = value.trim();
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        try {
            return Instant.parse(text).toEpochMilli();
        }
        catch (DateTimeParseException e) {
            // next form
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e) {
            // next form
        }
        try {
            return LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e) {
            // next form
        }
        try {
            return LocalDate.parse(text).atStartOfDay(zone).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Unrecognized date: " + value, e);
        }
    }
}
