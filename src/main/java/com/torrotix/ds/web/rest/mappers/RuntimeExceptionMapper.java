/*
 * Catch-all for RuntimeExceptions. A WebApplicationException keeps the Response it already
 * carries, and any other exception becomes a 500 whose body is the base class's response message.
 * Exceptions that the session-timeout check claims are declined, so another mapper handles them.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.spi.ExtendedExceptionMapper;

@Provider
public class RuntimeExceptionMapper
    extends UCDExceptionMapper<RuntimeException>
    implements ExtendedExceptionMapper<RuntimeException> {
    public RuntimeExceptionMapper() {
    }

    /**
     * Passes the supplied logger, DatabaseUtil and UDTxManagerReference straight to the base
     * constructor.
     */
    RuntimeExceptionMapper(Logger log,
                           DatabaseUtil dbUtil,
                           UDTxManagerReference txman) {
        super(log, dbUtil, txman);
    }

    @Override
    public Response generateResponse(RuntimeException e) {
        if (e instanceof WebApplicationException) {
            WebApplicationException internalException = (WebApplicationException)e;
            return internalException.getResponse();
        }
        return Response.serverError()
            .entity(getResponseMessage(e))
            .build();
    }

    /**
     * Jersey asks an ExtendedExceptionMapper whether it applies before using it. Returning false
     * here lets the session-timeout mapper take the exception instead.
     */
    @Override
    public boolean isMappable(RuntimeException exception) {
        return !isMappableBySessionTimeoutMapper(exception);
    }
}
