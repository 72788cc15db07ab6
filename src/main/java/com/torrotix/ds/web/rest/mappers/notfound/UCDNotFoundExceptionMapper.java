/*
 * Turns a JAX-RS NotFoundException into the response the exception already carries, and builds a
 * message that joins the exception text, the request URI and the current user's name. The URI
 * comes from the injected UriInfo; when that is absent, a placeholder is used instead.
 */
package com.torrotix.ds.web.rest.mappers.notfound;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.util.UCDExceptionMapper;
import com.torrotix.security.SecurityUser;

import java.util.Objects;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
public class UCDNotFoundExceptionMapper extends UCDExceptionMapper<NotFoundException> {

    @Context
    private UriInfo uriInfo;

    @Override
    protected Response generateResponse(NotFoundException throwable) {
        // The exception's own response is returned unchanged, so its status and entity reach the
        // client exactly as built.
        return throwable.getResponse();
    }

    @Override
    protected String getMessage(NotFoundException exception) {
        SecurityUser user = UserLookup.getUser();
        // A null exception message is replaced by "HTTP 404 Not Found", so the first field is
        // never the word null.
        return String.format("%s - %s - User %s", Objects.toString(exception.getMessage(), "HTTP 404 Not Found"),
                getPath(), user.getName());
    }

    /**
     * @see UriInfo#getRequestUri()
     */
    private String getPath() {
        String path = "[unknown path]";
        if (this.uriInfo != null) {
            path = Objects.toString(this.uriInfo.getRequestUri(), path);
        }
        return path;
    }
}
