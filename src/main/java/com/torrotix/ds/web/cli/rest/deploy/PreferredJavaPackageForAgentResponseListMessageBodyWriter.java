/*
 * JAX-RS writer that serializes a list of PreferredJavaPackageForAgentResponse objects into the
 * JSON response body. The whole list becomes one string through JavaPackageJsonSerializer. That
 * string is then written to the entity stream, encoded according to the media type.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PreferredJavaPackageForAgentResponseListMessageBodyWriter extends ListMessageBodyWriter<PreferredJavaPackageForAgentResponse> {

    private final JavaPackageJsonSerializer serializer;

    public PreferredJavaPackageForAgentResponseListMessageBodyWriter() {
        // Default uses the shared serializer INSTANCE; the package-private constructor accepts
        // another and rejects null.
        this(JavaPackageJsonSerializer.INSTANCE);
    }

    PreferredJavaPackageForAgentResponseListMessageBodyWriter(JavaPackageJsonSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    @Override
    public void writeTo(List<? extends PreferredJavaPackageForAgentResponse> list, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The entire JSON is built in memory before any bytes are written, so a serialization
        // failure leaves the output stream untouched.
        String json = serializer.serializePreferredJavaPackageForAgentResponseList(list);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }

}
