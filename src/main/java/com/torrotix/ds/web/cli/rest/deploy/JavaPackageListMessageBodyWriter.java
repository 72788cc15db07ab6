/*
 * Writes a list of Java packages as a JSON array to the HTTP response, so endpoints such as
 * getJavaPackages can return List<JavaPackage> directly. ListMessageBodyWriter decides which lists
 * this provider accepts, and JavaPackageJsonSerializer builds the text.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.EntityStreamUtil;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;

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
public class JavaPackageListMessageBodyWriter extends ListMessageBodyWriter<JavaPackage> {

    private final JavaPackageJsonSerializer serializer;

    public JavaPackageListMessageBodyWriter() {
        this(JavaPackageJsonSerializer.INSTANCE);
    }

    JavaPackageListMessageBodyWriter(JavaPackageJsonSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    @Override
    public void writeTo(
            List<? extends JavaPackage> list,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream)
    throws IOException, WebApplicationException {
        // The whole array is built in memory as one string before anything is written to the
        // stream, and it is encoded according to the response media type.
        String json = serializer.serializeJavaPackageList(list);
        EntityStreamUtil.writeString(json, mediaType, entityStream);
    }
}
