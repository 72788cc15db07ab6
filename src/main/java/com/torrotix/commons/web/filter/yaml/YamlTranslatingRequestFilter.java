/*
 * Lets REST clients speak YAML to resources that consume and produce JSON. A request body sent as
 * YAML is translated to JSON and its Content-Type changed to application/json. A request that
 * accepts YAML but not JSON gets its Accept header changed to JSON, and is marked so that
 * YamlTranslatingResponseFilter turns the JSON answer back into YAML. Runs before resource
 * matching, so the resources see an ordinary JSON request.
 */
package com.torrotix.commons.web.filter.yaml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

import com.torrotix.commons.util.IO;

@Provider
@PreMatching
@Priority(Priorities.HEADER_DECORATOR)
public class YamlTranslatingRequestFilter implements ContainerRequestFilter {

    private static final Logger log = Logger.getLogger(YamlTranslatingRequestFilter.class);

    /** Request property set when the answer is to be translated to YAML. */
    public static final String YAML_RESPONSE_PROPERTY = YamlTranslatingRequestFilter.class.getName() + ".yamlResponse";

    private final YamlTranslationHelper helper;

    public YamlTranslatingRequestFilter() {
        this(new YamlTranslationHelper());
    }

    YamlTranslatingRequestFilter(YamlTranslationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void filter(ContainerRequestContext request) throws IOException {
        MediaType contentType = request.getMediaType();
        if (contentType != null && helper.isYaml(contentType) && request.hasEntity()) {
            translateBody(request, contentType);
        }
        if (wantsYaml(request.getAcceptableMediaTypes())) {
            request.setProperty(YAML_RESPONSE_PROPERTY, Boolean.TRUE);
            request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
        }
    }

    private void translateBody(ContainerRequestContext request, MediaType contentType) throws IOException {
        String charsetName = contentType.getParameters().get(MediaType.CHARSET_PARAMETER);
        Charset charset = charsetName != null && Charset.isSupported(charsetName)
                ? Charset.forName(charsetName) : StandardCharsets.UTF_8;
        String yaml;
        try (InputStream in = request.getEntityStream()) {
            yaml = IO.readText(in, charset);
        }
        String json;
        try {
            json = helper.translateYamlToJson(yaml);
        }
        catch (IOException e) {
            log.debug("Refusing YAML request body", e);
            throw new WebApplicationException(e.getMessage(), e,
                    Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE)
                            .entity(e.getMessage()).build());
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        request.setEntityStream(new ByteArrayInputStream(bytes));
        request.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON + ";charset=UTF-8");
        request.getHeaders().putSingle(HttpHeaders.CONTENT_LENGTH, String.valueOf(bytes.length));
    }

    /**
     * True if the most preferred acceptable type that names YAML or JSON is YAML. The list comes
     * sorted by preference.
     */
    private boolean wantsYaml(List<MediaType> acceptable) {
        for (MediaType type : acceptable) {
            if (helper.isYaml(type)) {
                return true;
            }
            if (type.isWildcardType() || MediaType.APPLICATION_JSON_TYPE.isCompatible(type)) {
                return false;
            }
        }
        return false;
    }
}
