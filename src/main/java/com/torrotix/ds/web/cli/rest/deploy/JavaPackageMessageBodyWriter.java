/*
 * Writes a single Java package as a JSON object to the HTTP response, so endpoints can return
 * JavaPackage values directly. JavaPackageJsonSerializer builds the text, and EntityStreamUtil
 * writes it using the response media type.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JavaPackageMessageBodyWriter implements MessageBodyWriter<JavaPackage> {

    private final JavaPackageJsonSerializer serializer;

    public JavaPackageMessageBodyWriter() {
        this(JavaPackageJsonSerializer.INSTANCE);
    }

    JavaPackageMessageBodyWriter(JavaPackageJsonSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    @Override
    public boolean isWriteable(
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType) {
        // Accepts JavaPackage and any subtype, ignoring the generic type, the annotations and the
        // media type. The JSON restriction comes only from @Produces.
        return JavaPackage.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(
            JavaPackage pkg,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream)
    throws IOException, WebApplicationException {
        // Produces the same per-package JSON as the list writer and the upload response, because
        // all of them use one serializer.
        String json = serializer.serializeJavaPackage(pkg);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }
}
