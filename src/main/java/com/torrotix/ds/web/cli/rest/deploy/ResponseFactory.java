/*
 * Package-private helper that builds JAX-RS responses: a 200 JSON response, or exceptions carrying
 * a plain-text message body with status 403 or 400, or a bare 404.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Builds the REST responses and exceptions returned by the CLI resources.
 */
class ResponseFactory {
    
    /**
     * The class has no fields, so this single shared instance can serve every caller.
     */
    static final ResponseFactory INSTANCE = new ResponseFactory();
    
    Response createOkResponse(String json) {
        return Response.ok().type("application/json").entity(json).build();
    }
    
    WebApplicationException createForbiddenException(String message, Throwable cause) {
        return new WebApplicationException(cause, Response.status(Status.FORBIDDEN).type("text/plain")
            .entity(message).build());
    }
    
    WebApplicationException createBadRequestException(String message, Throwable cause) {
        return new WebApplicationException(cause, Response.status(Status.BAD_REQUEST).type("text/plain")
            .entity(message).build());
    }
    
    /**
     * Unlike the other builders, it carries no message or cause.
     */
    WebApplicationException createNotFoundException() {
        return new WebApplicationException(Status.NOT_FOUND);
    }
}
