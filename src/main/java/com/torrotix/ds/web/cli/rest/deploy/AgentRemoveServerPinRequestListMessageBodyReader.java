/*
 * Lets a JAX-RS provider turn a JSON request body into a list of AgentRemoveServerPinRequest
 * objects. It reads the whole entity stream into a string, using the media type passed to the
 * reader, and hands that string to BulkRequestJsonDeserializer. The public no-argument constructor
 * serves provider instantiation, and the package-private one lets a different deserializer be
 * supplied.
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

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class AgentRemoveServerPinRequestListMessageBodyReader extends ListMessageBodyReader<AgentRemoveServerPinRequest> {
    private final BulkRequestJsonDeserializer deserializer;

    public AgentRemoveServerPinRequestListMessageBodyReader() {
        this(new BulkRequestJsonDeserializer());
    }

    AgentRemoveServerPinRequestListMessageBodyReader(BulkRequestJsonDeserializer deserializer) {
        this.deserializer = Objects.requireNonNull(deserializer);
    }

    /**
     * Only the stream and media type are used; type, genericType, annotations and headers are
     * ignored. Parsing and validation of each entry belong to the deserializer.
     */
    @Override
    public List<AgentRemoveServerPinRequest> readFrom(Class<List<AgentRemoveServerPinRequest>> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        String json = EntityStreamUtil.readString(entityStream, mediaType);
        return deserializer.deserializeAgentRemoveServerPinRequestList(json);
    }
}
