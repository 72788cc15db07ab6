/*
 * Lets a JAX-RS provider turn a JSON request body into a list of AgentSetJavaHomeRequest objects.
 * It reads the whole entity stream as a string, using the media type passed to the reader, then
 * delegates to BulkRequestJsonDeserializer. The public no-argument constructor serves provider
 * instantiation, and the package-private one accepts another deserializer.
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
public class AgentSetJavaHomeRequestListMessageBodyReader extends ListMessageBodyReader<AgentSetJavaHomeRequest> {
    private final BulkRequestJsonDeserializer deserializer;

    public AgentSetJavaHomeRequestListMessageBodyReader() {
        this(new BulkRequestJsonDeserializer());
    }

    AgentSetJavaHomeRequestListMessageBodyReader(BulkRequestJsonDeserializer deserializer) {
        this.deserializer = Objects.requireNonNull(deserializer);
    }

    /**
     * Only the stream and media type are used; the other parameters are ignored, and building each
     * request is left to the deserializer.
     */
    @Override
    public List<AgentSetJavaHomeRequest> readFrom(Class<List<AgentSetJavaHomeRequest>> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
                    throws IOException, WebApplicationException {
        String json = EntityStreamUtil.readString(entityStream, mediaType);
        return deserializer.deserializeAgentSetJavaHomeRequestList(json);
    }
}
