/*
 * Static checks for REST request handlers that turn a missing or unresolved value into a
 * WebApplicationException carrying an HTTP 400 response whose body is a plain message naming the
 * field. Callers throw at the first failed check, so later checks never run.
 */
package com.torrotix.ds.web.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class Validation {

    /**
     * Asserts that a required request field was provided.
     *
     * @param  object     the value provided.
     * @param  fieldName  the name of the field.
     */
    public static void require(Object object, String fieldName) {
        // Only null counts as missing; an empty string or empty collection passes.
        if (object == null) {
            throw createBadRequest("The required field \"" + fieldName +
                                   "\" was not provided in the request.");
        }
    }

    /**
     * Asserts that a value was resolved.
     *
     * @param  object     the value.
     * @param  fieldName  the name of the field.
     * @param  value      the value given by the user.
     */
    public static void assertResolved(Object object, String fieldName,
                                      Object value) {
        if (object == null) {
            // The user's value is concatenated as given, so a null value prints as "null" inside
            // the parentheses.
            throw createBadRequest("The value given for \"" + fieldName +
                                   "\" (" + value + ") could not be " +
                                   "resolved.");
        }
    }

    /**
     * Creates a bad request exception for throwing.
     *
     * @param  message  the entity of the response.
     */
    public static WebApplicationException createBadRequest(String message) {
        // The message becomes the response entity. The exception is returned, not thrown, so the
        // two checks above and any other caller must throw it themselves.
        return new WebApplicationException(
            Response.status(Response.Status.BAD_REQUEST)
                .entity(message)
                .build());
    }
}
