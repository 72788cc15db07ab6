/*
 * Reports a DuplicateNameException to the client as 400 Bad Request, with the body built by
 * createSimpleResponse from the exception.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Mapper for converting an @{link DuplicateNameException} to an HTTP error and returning to the client.
 *
 */
@Provider
public class DuplicateNameExceptionMapper
    extends UCDExceptionMapper<DuplicateNameException> {

    @Override
    protected Response generateResponse(DuplicateNameException e) {
        // A name clash is answered as a client input error, not as a server failure.
        return createSimpleResponse(Response.Status.BAD_REQUEST, e);
    }

}
