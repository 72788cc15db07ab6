/*
 * Holds a non-negative length of time in milliseconds and renders it in two ways. toString gives
 * zero-padded hours:minutes:seconds built from three private helpers, while getLeastUnit spells
 * out days, hours, minutes and seconds. Every unit constant derives from SECOND, so all arithmetic
 * stays in milliseconds. The shown constructor sets start and end to null, so their getters return
 * null.
 */
package com.torrotix.commons.util;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * A generic class for having durations.
 */
public class Duration {
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    
    /**
     * Shared by all instances, and DecimalFormat is not thread-safe, which is why its use below is
     * synchronized. The "000" pattern pads millis to three digits, so 5 ms prints as "005".
     */
    private static final DecimalFormat msFormat = new DecimalFormat("000");

    private final Date start;
    private final Date end;
    private final long duration;
    
    public Duration(long duration) {
        // The sign is dropped, so -1500 and 1500 give equal durations.
        this.duration = Math.abs(duration);
        start = null;
        end = null;
    }

    /**
     * @exclude
     * @return
     */
    public Date getStart() {
        // A clone is returned so callers cannot change this object's Date.
        return start == null ? null : (Date) start.clone();
    }

    /**
     * @exclude
     * @return
     */
    public Date getEnd() {
        return end == null ? null : (Date) end.clone();
    }
    
    public long getMillis() {
        return duration;
    }

    @Override
    public String toString() {
        String result = null;
        // Hours are not folded into days, so 90,061,000 ms prints as "25:01:01".
        result = getHours() + ":";
        result += getMinutes() + ":";
        result += getSeconds();
        return result;
    }
    
    public String getLeastUnit() {
        return getLeastUnit(false, true);
    }
    
    /**
     * @param abbreviated   set to true if units should be abbreviated (d, h, m, s).
     * @param showMillis   set to true if millis should be included in the output.
     * @return
     */
    public String getLeastUnit(boolean abbreviated, boolean showMillis) {
        long tmpDuration = duration;
        StringBuilder sb = new StringBuilder();
        // A unit is used once the duration reaches its size, so exactly 86,400,000 ms prints as "1
        // days 0.000 seconds ".
        if (tmpDuration >= DAY) {
            sb.append(tmpDuration / DAY);
            if (abbreviated) {
                sb.append(" d ");
            }
            else {
                
                sb.append(" days ");
            }
            tmpDuration %= DAY;
        }
        if (tmpDuration >= HOUR) {
            sb.append(tmpDuration / HOUR);
            if (abbreviated) {
                sb.append(" h ");
            }
            else {
                sb.append(" hours ");
            }
            tmpDuration %= HOUR;
        }
        if (tmpDuration >= MINUTE) {
            sb.append(tmpDuration / MINUTE);
            if (abbreviated) {
                sb.append(" m ");
            }
            else {
                sb.append(" minutes ");
            }
            tmpDuration %= MINUTE;
        }
        // Seconds are always printed, even when zero, and every unit keeps a trailing space:
        // 3,723,456 ms gives "1 hours 2 minutes 3.456 seconds ".
        sb.append(tmpDuration / SECOND);
        tmpDuration %= SECOND;
        if (showMillis) {
            sb.append(".");
            synchronized (msFormat) {
                sb.append(msFormat.format(tmpDuration));
            }
        }
        if (abbreviated) {
            sb.append(" s ");
        }
        else {
        
            sb.append(" seconds ");
        }
        return sb.toString();
    }

    private String getHours() {
        String result = null;
        // Padding adds at most one zero, so 100 hours or more prints at full width.
        result = String.valueOf(duration / HOUR);
        if (result.length() == 1)
            result = "0" + result;
        return result;
    }

    private String getMinutes() {
        String result = null;
        result = String.valueOf((duration % HOUR) / MINUTE);
        if (result.length() == 1)
            result = "0" + result;
        return result;
    }

    private String getSeconds() {
        String result = null;
        // Taking the remainder by MINUTE before dividing by SECOND keeps the value in 0 to 59.
        result = String.valueOf((duration % MINUTE) / SECOND);
        if (result.length() == 1)
            result = "0" + result;
        return result;
    }
}
