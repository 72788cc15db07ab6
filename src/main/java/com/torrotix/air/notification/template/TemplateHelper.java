/*
 * Gives templates date, duration and number formatting through calls such as
 * "$helper.formatDate(...)". Every method catches any exception, logs it and returns a fallback,
 * so a bad argument never stops a render. Formatting methods fall back to null and duration
 * methods fall back to 0. The class holds no state, so any instance behaves the same.
 */
package com.torrotix.air.notification.template;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * These methods are in an object with accessible methods so they
 * can be called with "$helper.methodName()" in a template.
 */
public class TemplateHelper {
    
    private static final Logger log = Logger.getLogger(TemplateHelper.class.getName());

    /**
     * Returns a new instance on every call; with no fields, separate instances are
     * interchangeable.
     */
    public static TemplateHelper getInstance() {
        return new TemplateHelper();
    }

    /**
     * Return a String representing the specified date in the default date format.
     * use formatDate(date, datePattern) to get a different format.
     * @param date The Date to be formatted into a date String.
     * @return Return a String representing the specified date in the default date format.
     *  Will not throw an exception.
     */
    public String formatDate(Date date) {
        // The pattern gives an abbreviated weekday, day of month, abbreviated month, four-digit
        // year, 24-hour time and a numeric zone offset such as "+0000", in the default locale.
        return formatDate(date, "EEE, d MMM yyyy HH:mm:ss Z");
    }

    /**
     * Return a String representing the specified date in the specified date format.
     * @param date The Date to be formatted into a date String.
     * @param format Specifies the format of the return String along 
     *  with the default Locale information.
     * @return A String representing the specified date in the specified date format,
     *  or null if formatting fails. Will not throw an exception.
     */
    public String formatDate(Date date, String format) {
        String result = null;
        
        try {
            // SimpleDateFormat is created per call rather than shared; an invalid pattern or a
            // null date throws inside the try and results in null.
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            // Times are always shown in the JVM's default time zone.
            formatter.setTimeZone(TimeZone.getDefault());
            result = formatter.format(date);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }

    /**
     * Convert a time in milliseconds to seconds.
     * @param time The time in milliseconds
     * @return The duration in seconds, or 0 if time is not positive
     */
    public float duration(long time) {
        float result = 0;
        
        // Zero or negative input returns 0; 1500 milliseconds gives 1.5.
        if (time > 0l) {
            try {
                
                result = ((float) time) / 1000f;
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        
        return result;
    }
    
    /**
     * Compute the duration in seconds from stop - start. Start must not be null.
     * if stop is null then the current time is used as the stopping point.
     * @param start
     * @param stop
     * @return The duration between start and stop in fractional seconds. This will
     *  be a negative number if start is after stop.
     */
    public float duration(Date start, Date stop) {
        float result = 0;
        
        try {
            // This exception is caught below, so a null start only logs an error and returns 0.
            if (start == null) {
                throw new NullPointerException("start is null");
            }

            if (stop == null) {
                // A null stop means "now", which gives the time elapsed since start.
                stop = new Date();
            }
            
            long startTime = start.getTime();
            long stopTime = stop.getTime();
        
            // Start at 1000 ms and stop at 4500 ms gives 3500 / 1000 = 3.5 seconds; a reversed
            // pair gives -3.5.
            result = ((float) (stopTime - startTime)) / 1000f;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Use this for formatting numbers to a desired number of decimal places or
     * to make them appear with a specified grouping symbol.
     * @param number The float number to be formatted into a String.
     * @param format Is a String that matches the expected format for 
     *  displaying numbers in java.text.DecimalFormat. You can create create a String
     *  that will do any desired formatting.
     */
    public String formatNumber(float number, String format) {
        String result = null;
        try {
            // An invalid pattern throws IllegalArgumentException and results in null; the pattern
            // "#,##0.00" turns 1234.5 into "1,234.50" with the default locale's symbols.
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Use this for formatting numbers to a desired number of decimal places or
     * to make them appear with a specified grouping symbol.
     * @param number The double number to be formatted into a String.
     * @param format Is a String that matches the expected format for 
     *  displaying numbers in java.text.DecimalFormat. You can create create a String
     *  that will do any desired formatting.
     */
    public String formatNumber(double number, String format) {
        String result = null;
        try {
            // The double overload keeps the full precision of the value, unlike the float one.
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Use this for formatting numbers to a desired number of decimal places or
     * to make them appear with a specified grouping symbol.
     * @param number A String that must be parseable by Float.parseFloat(String).
     * @param format Is a String that matches the expected format for 
     *  displaying numbers in java.text.DecimalFormat.
     */
    public String formatNumber(String number, String format) {
        String result = null;
        
        try {
            // The string is parsed as a float and sent through the float overload; "abc" or null
            // throws inside the try and results in null.
            result = formatNumber(Float.parseFloat(number), format);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
}
