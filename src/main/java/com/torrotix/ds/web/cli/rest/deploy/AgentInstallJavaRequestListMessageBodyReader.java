/*
 * JAX-RS provider that turns a JSON request body into a list of AgentInstallJavaRequest objects.
 * It reads the whole entity stream into a string and hands it to BulkRequestJsonDeserializer,
 * which builds the requests.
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
@Consumes({ MediaType.APPLICATION_JSON })
public class AgentInstallJavaRequestListMessageBodyReader
        extends ListMessageBodyReader<AgentInstallJavaRequest> {

    private final BulkRequestJsonDeserializer deserializer;

    // The public no-argument constructor lets the JAX-RS runtime create the provider, using a
    // fresh deserializer.
    public AgentInstallJavaRequestListMessageBodyReader() {
        this(new BulkRequestJsonDeserializer());
    }

    // Same-package code can supply a different deserializer; null is rejected at once.
    AgentInstallJavaRequestListMessageBodyReader(BulkRequestJsonDeserializer deserializer) {
        this.deserializer = Objects.requireNonNull(deserializer);
    }

    @Override
    public List<AgentInstallJavaRequest> readFrom(
            Class<List<AgentInstallJavaRequest>> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders,
            InputStream entityStream)
            throws IOException, WebApplicationException {
        // The media type goes to readString together with the stream, and the whole body is held
        // in memory before parsing starts.
        String json = EntityStreamUtil.readString(entityStream, mediaType);
        return deserializer.deserializeAgentInstallJavaRequestList(json);
    }
}
