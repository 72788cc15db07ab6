/*
 * JAX-RS parameter holding a UUID; a value that is not a UUID answers 400.
 */
package com.ibm.uclab.csrepl.rest;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class UUIDParam {
    private final UUID uuid;
    /**
     * Kept as given, untrimmed, for getOriginalParam.
     */
    private final String original;

    public UUIDParam(String value) {
        this.original = value;
        try {
            // Trimming accepts surrounding spaces; a null value fails on trim and also answers
            // 400.
            this.uuid = UUID.fromString(value.trim());
        }
        catch (IllegalArgumentException | NullPointerException e) {
            throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .header("X-Content-Type-Options", "nosniff")
                    .entity("Invalid UUID: " + value + "\r\n")
                    .build());
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getOriginalParam() {
        return original;
    }

    @Override
    public String toString() {
        // The canonical lowercase form, which can differ from getOriginalParam, for example for
        // uppercase input.
        return uuid.toString();
    }
}
