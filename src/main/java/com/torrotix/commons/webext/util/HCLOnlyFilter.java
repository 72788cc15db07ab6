/*
 * A JAX-RS request filter that answers 404 for resource methods annotated with HCLOnly when
 * SystemConfiguration.isHCLServer() was false at construction. To clients, such endpoints then
 * look absent.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.wadl.annotation.HCLOnly;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class HCLOnlyFilter implements ContainerRequestFilter {

    /**
     * The JAX-RS runtime injects this and uses it to find the resource method matched for the
     * current request.
     */
    @Context
    ResourceInfo resourceInfo;

    private final boolean isHclServer;


    public HCLOnlyFilter() {
        this(SystemConfiguration.getInstance());
    }

    public HCLOnlyFilter(SystemConfiguration systemConfiguration) {
        // The flag is read once, so configuration changes after construction are not seen by this
        // filter.
        isHclServer = systemConfiguration.isHCLServer();
    }

    @Override public void filter(ContainerRequestContext requestContext) throws IOException {
        Method resourceMethod = resourceInfo.getResourceMethod();
        // Only the method's own annotation is checked, not one on its class. NOT_FOUND is used so
        // the endpoint appears not to exist.
        if (!isHclServer && hasAnnotation(resourceMethod, HCLOnly.class)) {
            requestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
        }
    }

    private boolean hasAnnotation(AnnotatedElement element, Class<? extends Annotation> annotationType) {
        Annotation annot = element.getAnnotation(annotationType);
        return annot != null;
    }
}
