/*
 * Reads a JSON request body as text and turns it into a list of add-server-pin requests through
 * BulkRequestJsonDeserializer, which does all parsing and validation.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Jersey MessageBodyReader that converts bulk agent requests in JSON to a list
 * of fully parsed request objects using injected dependencies and validating
 * values.
 *
 */
@Provider
@Consumes({ MediaType.APPLICATION_JSON })
public class AgentAddServerPinRequestListMessageBodyReader
extends ListMessageBodyReader<AgentAddServerPinRequest> {

    // This reader only supplies the body text; building and checking each request is left to the
    // deserializer.
    private final BulkRequestJsonDeserializer deserializer;

    // Jersey uses the no-argument constructor; the package-private one accepts a different
    // deserializer.
    public AgentAddServerPinRequestListMessageBodyReader() {
        this(new BulkRequestJsonDeserializer());
    }

    AgentAddServerPinRequestListMessageBodyReader(BulkRequestJsonDeserializer deserializer) {
        this.deserializer = Objects.requireNonNull(deserializer);
    }

    @Override
    public List<AgentAddServerPinRequest> readFrom(
            Class<List<AgentAddServerPinRequest>> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders,
            InputStream entityStream) throws IOException, WebApplicationException {
        // The whole stream is read into one string first, decoded according to the media type.
        String body = EntityStreamUtil.readString(entityStream, mediaType);
        return deserializer.deserializeAgentAddServerPinRequestList(body);
    }
}
