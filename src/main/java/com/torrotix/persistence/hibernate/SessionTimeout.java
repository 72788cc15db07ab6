/*
 * Tracks a time budget measured from construction on a Clock. It turns the remaining budget into
 * whole seconds, rounded up, and applies it to a Hibernate Criteria or a JPA Query before it runs,
 * throwing QueryTimeoutException once the budget is spent. The budget is set afterwards through
 * setTimeoutSecs, and until it is positive the apply methods leave queries untouched. No method
 * synchronizes, so an instance is meant to be used by one caller at a time.
 */
package com.torrotix.persistence.hibernate;

import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.NanoTimeClock;

import java.util.concurrent.TimeUnit;

import javax.persistence.Query;
import javax.persistence.QueryTimeoutException;

import org.hibernate.Criteria;

/**
 * Helper to apply timeout to Hibernate criteria.
 */
public class SessionTimeout
{
    // 
    // Static
    // 
    
    /**
     * The query timeout JPA2 hint name.
     */
    private static final String JPA_QUERY_TIMEOUT_HINT = "javax.persistence.query.timeout";
    
    /**
     * Value of 1e9 as a double.
     */
    private static final double NANOS_PER_SEC_DOUBLE = 1e9;

    /**
     * Maximum timeout second value, so that the timeout in milliseconds fits in an int.
     */
    public static final int MAX_TIMEOUT_SECS = 2147483;
    
    // 
    // Instance
    // 
    
    /**
     * Clock source.
     */
    private final Clock clock;
    
    /**
     * Time when this object was created.
     */
    private final long sessionStartNanos;
    
    /**
     * Timeout when above this value.  Zero is never set.
     */
    private long timeoutNanos;
    
    /**
     * Optional note.
     */
    private String note;
    
    SessionTimeout()
    {
        this(NanoTimeClock.INSTANCE);
    }
    
    protected SessionTimeout(Clock clock)
    {
        super();
        
        this.clock = clock;
        
        // Fails fast with NullPointerException when no clock is given.
        clock.getClass();
        // The start time is captured once, and every age and remaining-time value is measured from
        // it.
        sessionStartNanos = nowNanos();
    }
    
    /**
     * @return optional note.
     */
    public String getNote()
    {
        return note;
    }
    
    /**
     * @param note optional note.
     */
    public void setNote(String note)
    {
        this.note = note;
    }
    
    /**
     * @return time when this object was created.
     */
    public long getSessionStartNanos()
    {
        return sessionStartNanos;
    }
    
    /**
     * @return current session age in (nanoseconds).
     */
    public long getSessionAgeNanos()
    {
        // Only the difference between two clock readings is used, so the clock's absolute origin
        // does not matter.
        return nowNanos() - getSessionStartNanos();
    }
    
    /**
     * @return timeout seconds (zero is never timeout).
     */
    public int getTimeoutSecs()
    {
        // Round trip: setTimeoutSecs(5) stores 5e9 ns, and this returns 5.
        return convertNanosToSecsRoundingUp(timeoutNanos);
    }

    /**
     * @param secs timeout seconds (zero is never timeout).
     */
    public void setTimeoutSecs(int secs)
    {
        // The cap makes the JPA hint's seconds-to-milliseconds conversion fit in an int: 2147483 *
        // 1000 = 2,147,483,000. A negative value passes this check but leaves isTimeoutSet false,
        // which behaves as no timeout.
        if (secs > MAX_TIMEOUT_SECS) {
            throw new IllegalArgumentException("timeout too large: " + MAX_TIMEOUT_SECS);
        }
        timeoutNanos = TimeUnit.SECONDS.toNanos(secs);
    }
    
    /**
     * Applies the remaining session timeout to the given criteria.
     * 
     * @param c null or criteria to which to apply timeout.
     * 
     * @return the c argument for chaining.
     * 
     * @throws QueryTimeoutException if timed out.
     */
    public Criteria applyTimeout(Criteria c)
    {
        if (c != null) {
            if (isTimeoutSet()) {
                // Criteria takes its timeout in seconds, and the checked call throws first if the
                // budget is already spent.
                c.setTimeout(getCheckedRemainingTimeoutSecs());
            }
        }
        
        return c;
    }

    /**
     * Sets the timeout hint from the remaining session timeout on the given query.
     * 
     * @param q query to which to apply timeout.
     * 
     * @return the q argument for chaining.
     * 
     * @throws QueryTimeoutException if timed out.
     */
    public <T extends Query> T applyTimeout(T q)
    {
        if (q != null) {
            if (isTimeoutSet()) {
                int timeout = getCheckedRemainingTimeoutSecs();
                // The JPA hint is in milliseconds, so 3 remaining seconds become 3000. The value
                // fits in an int because it never exceeds the configured seconds, and those are
                // capped at MAX_TIMEOUT_SECS.
                q.setHint(JPA_QUERY_TIMEOUT_HINT, (int)TimeUnit.SECONDS.toMillis(timeout)); 
            }
        }
        
        return q;
    }
    
    /**
     * Checks for timeout.
     * 
     * @throws QueryTimeoutException if timed out.
     */
    public void checkTimeout()
    {
        if (isTimeoutSet()) {
            // The result is discarded, and the call is made only for the exception it throws once
            // time is up.
            getCheckedRemainingTimeoutSecs();
        }
    }
    
    /**
     * @return true when timeout is set.
     */
    public boolean isTimeoutSet()
    {
        return timeoutNanos > 0;
    }
    
    /**
     * @return remaining time until timeout (rounds up).
     * 
     * @throws IllegalStateException when timeout not set.
     */
    public int getRemainingTimeoutSecs()
    {
        if (!isTimeoutSet()) {
            throw new IllegalStateException("timeout not set");
        }
        
        long ageNanos = getSessionAgeNanos();
        
        // Once the age reaches the budget this returns 0, and the checked variant turns that into
        // a QueryTimeoutException.
        if (ageNanos >= timeoutNanos) {
            return 0;
        }
        else {
            long remainingNanos = timeoutNanos - ageNanos;
            return convertNanosToSecsRoundingUp(remainingNanos);
         }
    }
    
    private int convertNanosToSecsRoundingUp(long nanos)
    {
        // Rounding up means any remaining time, even 1 ns, gives at least one second, and 2.3e9 ns
        // gives 3. A zero is therefore returned only when no time is left.
        return (int)Math.ceil(nanos / NANOS_PER_SEC_DOUBLE);
    }
    
    /**
     * @return current remaining timeout (seconds).
     * 
     * @throws QueryTimeoutException if timed out.
     */
    private int getCheckedRemainingTimeoutSecs()
    {
        int remainingSecs = getRemainingTimeoutSecs();
                
        // Zero comes only from an exhausted budget, because any positive remainder rounds up to at
        // least 1.
        if (remainingSecs <= 0) {
            throw new QueryTimeoutException("session timed out");
        }
        
        return remainingSecs;
    }
    
    /**
     * @return nanoseconds to compare with time when this object was created.
     */
    private long nowNanos()
    {
        return clock.nowNanos();
    }
}
