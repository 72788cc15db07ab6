/*
 * Turns a path or query string into a SecurityResource for JAX-RS methods, and rejects the request
 * with 403 when the current user may not view that resource. AbstractParam calls parse when the
 * param is built from a string. The other constructor wraps an already resolved resource and skips
 * parse.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ResourceParam extends AbstractParam<SecurityResource> {

    private static final String HEADER_ERROR_MESSAGE = "Error-Message";

    public ResourceParam(final SecurityResource value) {
        super(value);
    }

    public ResourceParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResource parse(final String param) throws Throwable {
        // The string is resolved through parseByIdThenName using the resource factory's
        // getResourceById, with the not-found message supplied here.
        SecurityResource result = parseByIdThenName(Function.identity(),
                FactoryLookup.getSecurityResourceFactory()::getResourceById, null,
                i18nMsg("No resource exists for given id"));

        // Verify user has access to this resource
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        SecurityPolicy policy = SecurityConfiguration.getInstance().getSecurityPolicy();
        try {
            // The view check runs only after a resource was resolved, so a 403 can only follow a
            // successful lookup.
            policy.assertUserCanViewResource(user, result);
        }
        catch (AirSecurityException e) {
            // The same text fills both the body and the Error-Message header, and it quotes the
            // raw parameter string rather than the resolved name.
            String message = "User '" + user.getName() + "' does not have access to resource '" + param + "'";
            Response response = Response
                .status(Response.Status.FORBIDDEN)
                .entity(message)
                .header(HEADER_ERROR_MESSAGE, message)
                .build();
            // Throwing with a built Response makes JAX-RS return exactly this 403.
            throw new WebApplicationException(response);
        }

        return result;
    }
}
