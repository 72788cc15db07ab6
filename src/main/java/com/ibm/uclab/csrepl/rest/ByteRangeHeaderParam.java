/*
 * JAX-RS parameter for an HTTP Range header: the byte ranges it lists, in order. A header that is
 * not a valid bytes range list answers 400.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ByteRangeHeaderParam {
    private final String header;
    private final List<ByteRange> ranges;

    public ByteRangeHeaderParam(String header) {
        this.header = header;
        try {
            this.ranges = Collections.unmodifiableList(ByteRange.parseHeader(header));
        }
        catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .header("X-Content-Type-Options", "nosniff")
                    .entity("Invalid Range header: " + header + "\r\n")
                    .build());
        }
    }

    public List<ByteRange> getRanges() {
        return ranges;
    }

    @Override
    public String toString() {
        return header;
    }
}
