/*
 * Turns any exception from a CLI REST call into a plain-text response whose status depends on the
 * exception type. Exceptions that the session-timeout check claims are declined, so another mapper
 * handles them: Jersey first asks isMappable, then generateResponse picks the status and pairs it
 * with getResponseMessage.
 */
package com.torrotix.ds.web.cli.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import java.util.ConcurrentModificationException;

import javax.persistence.OptimisticLockException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.spi.ExtendedExceptionMapper;
import org.hibernate.StaleObjectStateException;

@Provider
public class CLIExceptionMapper extends UCDExceptionMapper<Exception> implements ExtendedExceptionMapper<Exception> {

    public CLIExceptionMapper() {
        super();
    }

    /**
     * Package-private so the logger, database utility and transaction manager can be passed in
     * directly instead of going through the no-argument base constructor.
     */
    CLIExceptionMapper(Logger log, DatabaseUtil dbUtil, UDTxManagerReference txman) {
        super(log, dbUtil, txman);
    }

    @Override
    protected Response generateResponse(Exception e) {
        int status;
        // Concurrent-edit failures, whether from collections, JPA or Hibernate versioning, all map
        // to 409 Conflict.
        if ((e instanceof ConcurrentModificationException)
                || (e instanceof OptimisticLockException)
                || (e instanceof StaleObjectStateException)) {
            status = Response.Status.CONFLICT.getStatusCode(); // 409
        }
        // TranslatableException may contain Status
        else if (e instanceof WebApplicationException) {
            WebApplicationException wae = (WebApplicationException) e;
            // Keeps the status the exception already carries in its own response.
            status = wae.getResponse().getStatusInfo().getStatusCode();
        } else if (e instanceof TranslatableException) {
            TranslatableException te = (TranslatableException) e;
            status = te.getStatus();
        }
        else {
            // Anything not matched above is treated as a client error.
            status = Response.Status.BAD_REQUEST.getStatusCode(); // 400
        }
        return Response.status(status).entity(getResponseMessage(e)).type(MediaType.TEXT_PLAIN).build();
    }

    @Override
    public boolean isMappable(Exception exception) {
        // Returning false when the session-timeout mapper applies makes Jersey skip this mapper
        // for that exception.
        return !isMappableBySessionTimeoutMapper(exception);
    }

}
