/*
 * JAX-RS reader that turns a JSON request body into the list of
 * PreferredJavaPackageForAgentRequest objects that a bulk endpoint receives. It reads the whole
 * entity stream into a string, decoding it according to the media type. It then gives that string
 * to a BulkRequestJsonDeserializer.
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
public class PreferredJavaPackageForAgentRequestListMessageBodyReader extends ListMessageBodyReader<PreferredJavaPackageForAgentRequest> {

    private final BulkRequestJsonDeserializer deserializer;

    /**
     * Public no-argument constructor for provider instantiation; the package-private one accepts
     * another deserializer and rejects null.
     */
    public PreferredJavaPackageForAgentRequestListMessageBodyReader() {
        this(new BulkRequestJsonDeserializer());
    }

    PreferredJavaPackageForAgentRequestListMessageBodyReader(BulkRequestJsonDeserializer deserializer) {
        this.deserializer = Objects.requireNonNull(deserializer);
    }

    @Override
    public List<PreferredJavaPackageForAgentRequest> readFrom(Class<List<PreferredJavaPackageForAgentRequest>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // The whole body is held in memory before parsing starts.
        String json = EntityStreamUtil.readString(entityStream, mediaType);
        return deserializer.deserializePreferredJavaPackageForAgentRequestList(json);
    }

}
