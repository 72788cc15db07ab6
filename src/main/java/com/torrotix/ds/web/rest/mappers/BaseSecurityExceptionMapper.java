/*
 * Gives every security-related mapper that extends it one shared 403 Forbidden response, built by
 * createSimpleResponse from the thrown exception. Subclasses only bind the exception type.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;

/**
 * Base mapper for converting an exception that must be reported as a #403 status.
 *
 * @param <T> The exception type.
 */
public abstract class BaseSecurityExceptionMapper<T extends Throwable>
    extends UCDExceptionMapper<T> {

    @Override
    protected Response generateResponse(T e) {
        return createSimpleResponse(Response.Status.FORBIDDEN, e);
    }

}
