/*
 * Second half of the YAML support (see YamlTranslatingRequestFilter): for requests marked as
 * wanting YAML, a JSON answer is sent as YAML. The filter part changes the Content-Type; the
 * writer-interceptor part lets the entity be written as JSON into a buffer and writes its YAML
 * translation instead.
 */
package com.torrotix.commons.web.filter.yaml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class YamlTranslatingResponseFilter implements ContainerResponseFilter, WriterInterceptor {

    /** Set on the response when its JSON entity must be written as YAML. */
    static final String TRANSLATE_PROPERTY = YamlTranslatingResponseFilter.class.getName() + ".translate";

    private final YamlTranslationHelper helper;

    public YamlTranslatingResponseFilter() {
        this(new YamlTranslationHelper());
    }

    YamlTranslatingResponseFilter(YamlTranslationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        if (!Boolean.TRUE.equals(request.getProperty(YamlTranslatingRequestFilter.YAML_RESPONSE_PROPERTY))) {
            return;
        }
        MediaType type = response.getMediaType();
        if (response.hasEntity() && type != null && MediaType.APPLICATION_JSON_TYPE.isCompatible(type)) {
            request.setProperty(TRANSLATE_PROPERTY, Boolean.TRUE);
            response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE,
                    YamlTranslationHelper.YAML_TYPE.withCharset(StandardCharsets.UTF_8.name()));
        }
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        if (!Boolean.TRUE.equals(context.getProperty(TRANSLATE_PROPERTY))) {
            context.proceed();
            return;
        }
        OutputStream original = context.getOutputStream();
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // the entity's JSON writer is chosen for the JSON type; the header already says YAML
        context.setMediaType(MediaType.APPLICATION_JSON_TYPE);
        context.setOutputStream(json);
        try {
            context.proceed();
        }
        finally {
            context.setOutputStream(original);
        }
        String yaml = helper.translateJsonToYaml(new String(json.toByteArray(), StandardCharsets.UTF_8));
        context.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE,
                YamlTranslationHelper.YAML_TYPE.withCharset(StandardCharsets.UTF_8.name()));
        original.write(yaml.getBytes(StandardCharsets.UTF_8));
    }
}
