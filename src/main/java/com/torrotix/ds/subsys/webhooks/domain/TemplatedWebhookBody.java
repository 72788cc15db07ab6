/*
 * Renders a webhook template body with Apache Velocity. The text is wrapped in the notification
 * Template and TemplateSection types. Each render builds a fresh Velocity engine and context,
 * fills the context from the caller's property map and then from the section's own properties, and
 * evaluates the template text into a string. Any failure during rendering is rethrown as
 * IOException with the original cause attached.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.air.notification.template.Template;
import com.torrotix.air.notification.template.TemplateSection;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Objects;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public class TemplatedWebhookBody {

    private TemplateSection messageTemplateSection;
    private Template messageTemplate;
    private Map<String, Object> propertyMap;

    public TemplatedWebhookBody(WebhookTemplate webhookTemplate, Map<String, Object> propertyMap) {
        this(webhookTemplate.getBody(), propertyMap);
    }

    public TemplatedWebhookBody(String bodyText, Map<String, Object> propertyMap) {
        // The map is kept by reference and read only at render time, so later changes to it appear
        // in the output.
        this.propertyMap = Objects.requireNonNull(propertyMap);
        this.messageTemplate = new Template(bodyText);
        this.messageTemplateSection = new TemplateSection(this.messageTemplate);
    }

    /**
     * Catches every exception, including Velocity's runtime exceptions, so callers only have to
     * handle IOException.
     */
    public String getResolvedTemplateBody() throws IOException {
        StringWriter writer = new StringWriter();
        try {
            writeResolvedTemplateBody(writer);
        } catch (Exception e) {
            IOException ioe = new IOException("error writing templated webhook message");
            ioe.initCause(e);
            throw ioe;
        }

        return writer.toString();
    }

    public String getContentType() {
        return this.messageTemplate.getContentType();
    }

    /**
     * Package-private, and a new engine is built on each call. Configuration: public fields are
     * readable through PublicFieldUberspect; no macro library file is loaded; invalid, null and
     * tested references are handled quietly; hyphens are allowed in identifiers; whitespace and
     * macros behave in Velocity 1.x compatible mode; empty values are not treated as false in #if.
     */
    VelocityEngine initializeVelocityEngine() {
        VelocityEngine velocity = new VelocityEngine();
        velocity.addProperty("introspector.uberspect.class", "org.apache.velocity.tools.generic.introspection" +
                ".PublicFieldUberspect");
        velocity.setProperty("velocimacro.library.path", "");
        velocity.setProperty("introspector.conversion_handler.class", "none");
        velocity.setProperty("parser.space_gobbling", "bc");
        velocity.setProperty("directive.if.empty_check", "false");
        velocity.setProperty("parser.allow_hyphen_in_identifiers", "true");
        velocity.setProperty("velocimacro.enable_bc_mode", "true");
        velocity.setProperty("event_handler.invalid_references.quiet", "true");
        velocity.setProperty("event_handler.invalid_references.null", "true");
        velocity.setProperty("event_handler.invalid_references.tested", "true");
        velocity.init();

        return velocity;
    }

    private void writeResolvedTemplateBody(Writer writer) throws Exception {
        VelocityEngine velocity = initializeVelocityEngine();
        Context context = buildContext();
        // Evaluates the raw template text rather than a file, with an empty log tag.
        velocity.evaluate(context, writer, "", messageTemplate.getTemplateText());
    }

    private VelocityContext buildContext() {
        VelocityContext context = new VelocityContext();
        for (String propName : propertyMap.keySet()) {
            context.put(propName, propertyMap.get(propName));
        }

        // Section properties are put after the caller's map, so when both use the same name the
        // section's value wins.
        for (String propName : messageTemplateSection.getPropertyNameArray()) {
            context.put(propName, messageTemplateSection.getProperty(propName));
        }

        return context;
    }
}
