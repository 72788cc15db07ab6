/*
 * JAX-RS provider that writes a list of AgentGetJavaHomesResponse objects as a JSON body.
 * AgentJsonSerializer builds the whole JSON string, then EntityStreamUtil writes it to the output
 * stream together with the media type.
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
@Produces({ MediaType.APPLICATION_JSON })
public class AgentGetJavaHomesResponseListMessageBodyWriter
        extends ListMessageBodyWriter<AgentGetJavaHomesResponse> {

    private final AgentJsonSerializer serializer;

    // No-argument constructor for the JAX-RS runtime, using a fresh serializer.
    public AgentGetJavaHomesResponseListMessageBodyWriter() {
        this(new AgentJsonSerializer());
    }

    // Same-package code can supply the serializer; null is rejected at once.
    AgentGetJavaHomesResponseListMessageBodyWriter(AgentJsonSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    @Override
    public void writeTo(
            List<? extends AgentGetJavaHomesResponse> values,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream)
            throws IOException, WebApplicationException {
        // The full JSON text is built in memory before any byte is written, so a serializer
        // failure leaves the output stream untouched.
        String json = serializer.serializeAgentGetJavaHomesResponseList(values);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }
}
