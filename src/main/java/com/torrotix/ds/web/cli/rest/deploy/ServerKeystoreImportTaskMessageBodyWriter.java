/*
 * A JAX-RS provider that writes ServerKeystoreImportTask results, such as those returned by the
 * prepare, get and cancel endpoints, as JSON. isWriteable selects it for the task type or any
 * subclass, and writeTo renders the task through the shared ServerKeystoreJsonSerializer before
 * writing the string to the response stream with the given media type. The chosen fields and their
 * layout are set by the serializer, not here.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask;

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
public class ServerKeystoreImportTaskMessageBodyWriter 
        implements MessageBodyWriter<ServerKeystoreImportTask> {
    private final ServerKeystoreJsonSerializer serializer;
    
    public ServerKeystoreImportTaskMessageBodyWriter() {
        this(ServerKeystoreJsonSerializer.INSTANCE);
    }
    
    ServerKeystoreImportTaskMessageBodyWriter(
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
        // isAssignableFrom matches ServerKeystoreImportTask and any subclass, so the runtime class
        // of a returned task is still accepted.
        return ServerKeystoreImportTask.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(
            ServerKeystoreImportTask task, 
            Class<?> type, 
            Type genericType, 
            Annotation[] annotations,
            MediaType mediaType, 
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException {
        String json = serializer.serializeServerKeystoreImportTask(task);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }

}
