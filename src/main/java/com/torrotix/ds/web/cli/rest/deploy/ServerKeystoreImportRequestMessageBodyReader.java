/*
 * A JAX-RS provider that turns a JSON request body into a ServerKeystoreImportRequest, the
 * parameter of the prepare endpoint. The runtime asks isReadable first, and only on a match calls
 * readFrom, which buffers the whole entity into a string and hands it to the shared
 * ServerKeystoreJsonSerializer. Parsing rules and errors for malformed JSON are left entirely to
 * that serializer.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class ServerKeystoreImportRequestMessageBodyReader
        implements MessageBodyReader<ServerKeystoreImportRequest> {
    private final ServerKeystoreJsonSerializer serializer;
    
    public ServerKeystoreImportRequestMessageBodyReader() {
        this(ServerKeystoreJsonSerializer.INSTANCE);
    }
    
    ServerKeystoreImportRequestMessageBodyReader(
            ServerKeystoreJsonSerializer serializer) {
        this.serializer = serializer;
        this.serializer.getClass();
    }

    @Override
    public boolean isReadable(
            Class<?> type, 
            Type genericType, 
            Annotation[] annotations, 
            MediaType mediaType) {
        // Exact class equality, so subclasses are not accepted, unlike the writers'
        // isAssignableFrom checks.
        return ServerKeystoreImportRequest.class.equals(type);
    }

    @Override
    public ServerKeystoreImportRequest readFrom(
            Class<ServerKeystoreImportRequest> type, 
            Type genericType,
            Annotation[] annotations, 
            MediaType mediaType, 
            MultivaluedMap<String, String> httpHeaders,
            InputStream entityStream) throws IOException, WebApplicationException {
        // The media type is passed along with the stream when converting the body to a string.
        String json = EntityStreamUtil.readString(entityStream, mediaType);
        return serializer.deserializeServerKeystoreImportRequest(json);
    }

}
