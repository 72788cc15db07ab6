/*
 * JAX-RS provider that writes a plain list of AgentJavaHomeListMember objects as a JSON body,
 * rather than a list of wrapped responses. AgentJsonSerializer builds the JSON string, then
 * EntityStreamUtil writes it to the output stream together with the media type.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;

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
public class AgentJavaHomeListMemberMessageBodyWriter
        extends ListMessageBodyWriter<AgentJavaHomeListMember> {

    private final AgentJsonSerializer agentJsonSerializer;

    // No-argument constructor for the JAX-RS runtime, using a fresh serializer.
    public AgentJavaHomeListMemberMessageBodyWriter() {
        this(new AgentJsonSerializer());
    }

    // Same-package code can supply the serializer; null is rejected at once.
    AgentJavaHomeListMemberMessageBodyWriter(AgentJsonSerializer agentJsonSerializer) {
        this.agentJsonSerializer = Objects.requireNonNull(agentJsonSerializer);
    }

    @Override
    public void writeTo(
            List<? extends AgentJavaHomeListMember> values,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream)
            throws IOException, WebApplicationException {
        // The whole JSON text is built before anything is written, so a serializer failure leaves
        // the output stream untouched.
        String json = agentJsonSerializer.serializeAgentJavaHomeListMemberList(values);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }
}
