/*
 * Maps the exceptions picked out by isMappableBySessionTimeoutMapper to a 503 Service Unavailable
 * response with a fixed message. Each one is logged at info level with the session's timeout, its
 * age in seconds, the current user's id and name, and the session timeout's note. The no-argument
 * constructor passes a null logger, a new DatabaseUtil and the shared transaction manager and user
 * lookup instances to the other constructor. That package-private constructor lets other
 * collaborators be supplied instead.
 */
package com.torrotix.ds.web.mappers.timeout;

import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.web.util.UCDExceptionMapper;
import com.torrotix.persistence.hibernate.SessionTimeout;
import com.torrotix.security.SecurityUser;

import java.util.Objects;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.spi.ExtendedExceptionMapper;

@Provider
public class SessionTimeoutExceptionMapper extends UCDExceptionMapper<Exception> implements ExtendedExceptionMapper<Exception> {
    /**
     * Turns the session age in nanoseconds into fractional seconds; it is a double so the division
     * keeps the fraction, e.g. 1_500_000_000 ns logs as 1.500000000.
     */
    private static final double NANOS_PER_SEC_DOUBLE = 1_000_000_000.0;

    private final UserLookupWrapper userLookup;

    public SessionTimeoutExceptionMapper() {
        this(null, new DatabaseUtil(), UDTxManagerReference.INSTANCE, UserLookupWrapper.INSTANCE);
    }
    
    SessionTimeoutExceptionMapper(final Logger log, final DatabaseUtil dbUtil, final UDTxManagerReference txman, final UserLookupWrapper userLookup) {
        super(log, dbUtil, txman);
        // A missing user lookup fails here with NullPointerException instead of later, inside
        // logException.
        this.userLookup = Objects.requireNonNull(userLookup);
    }
    
    @Override
    public boolean isMappable(Exception exception) {
        return isMappableBySessionTimeoutMapper(exception);
    }

    @Override
    protected void logException(Exception exception) {
        Logger log = getLog();

        SessionTimeout sessionTimeout = getSessionTimeout();
        long ageNanos = sessionTimeout.getSessionAgeNanos();
        long timeoutSecs = sessionTimeout.getTimeoutSecs();
        String note = sessionTimeout.getNote();
        
        SecurityUser user = userLookup.getUser();
        
        // The age is printed with nine decimals to keep nanosecond precision, and the prefix comes
        // from getMessage, so it is always "API timed out" and never the exception's own text.
        log.info(String.format("%s: timeout=%d age=%.9f user=[%s:%s] api=[%s]", 
                getMessage(exception), timeoutSecs, ageNanos / NANOS_PER_SEC_DOUBLE, 
                        user.getId(), user.getName(), note));
        // The exception's own message and stack trace go only to debug, so the info line stays a
        // one-line summary.
        if (log.isDebugEnabled()) {
            log.debug("API timeout exception: " + exception.getMessage(), exception);
        }
    }

    @Override
    protected Response generateResponse(Exception exception) {
        // A timeout is reported as 503 Service Unavailable.
        return createSimpleResponse(Response.Status.SERVICE_UNAVAILABLE, exception);
    }

    @Override
    protected String getMessage(Exception exception) {
        return "API timed out";
    }
}
