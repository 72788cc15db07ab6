/*
 * Reports a TranslatableException with the HTTP status that the exception itself carries, via
 * createSimpleResponse.
 */
package com.torrotix.ds.web.rest.mappers;

import static javax.ws.rs.core.Response.Status.fromStatusCode;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class TranslatableExceptionMapper
    extends UCDExceptionMapper<TranslatableException> {

    @Override
    protected Response generateResponse(TranslatableException e) {
        // fromStatusCode maps the int to a Response.Status and gives null for a code outside that
        // enum.
        return createSimpleResponse(fromStatusCode(e.getStatus()), e);
    }
}
