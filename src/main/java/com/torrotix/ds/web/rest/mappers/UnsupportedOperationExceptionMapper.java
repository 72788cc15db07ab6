/*
 * Reports an UnsupportedOperationException as 400 Bad Request, with a body built by
 * createSimpleResponse.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Mapper for converting an {@link UnsupportedOperationException} to an HTTP error and returning to the client.
 *
 */
@Provider
public class UnsupportedOperationExceptionMapper
    extends UCDExceptionMapper<UnsupportedOperationException> {

    @Override
    protected Response generateResponse(UnsupportedOperationException e) {
        // A request for an operation that is not supported is answered as a client error rather
        // than as a 500.
        return createSimpleResponse(Response.Status.BAD_REQUEST, e);
    }

}
