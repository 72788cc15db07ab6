/*
 * A JAX-RS provider that renders ServerKeystoreInfo responses, from the GET endpoint and after a
 * completed import, as JSON. isWriteable accepts the class or a subclass, and writeTo turns the
 * snapshot into a string through the shared ServerKeystoreJsonSerializer, then writes it with the
 * response media type. The entry order in the output follows the list, which the resource sorts by
 * alias.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ServerKeystoreInfoMessageBodyWriter
        implements MessageBodyWriter<ServerKeystoreInfo> {
    private final ServerKeystoreJsonSerializer serializer;
    
    public ServerKeystoreInfoMessageBodyWriter() {
        this(ServerKeystoreJsonSerializer.INSTANCE);
    }
    
    ServerKeystoreInfoMessageBodyWriter(
            ServerKeystoreJsonSerializer serializer) {
        this.serializer = serializer;
        this.serializer.getClass();
    }

    @Override
    public boolean isWriteable(
            Class<?> type, 
            Type genericType, 
            Annotation[] annotations,
            MediaType mediaType
            ) {
        return ServerKeystoreInfo.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(
            ServerKeystoreInfo list, 
            Class<?> type, 
            Type genericType, 
            Annotation[] annotations,
            MediaType mediaType, 
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException {
        String json = serializer.serializeServerKeystoreInfo(list);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }

}
