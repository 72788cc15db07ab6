/*
 * Builds an email subject and body from the Subject and Body sections of a MultiSectionTemplate,
 * filling each section with the context map passed to EmailMessage. The constructor looks up both
 * sections by name. getSubject and getBody each create a TemplateApplication for their section on
 * the first call and return that same one afterwards. The body also receives the properties the
 * template defines for its Body section. A lookup that returns null is reported only when the
 * matching getter is called, while a lookup that throws makes the constructor fail.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.Template;
import com.torrotix.air.notification.template.TemplateApplication;
import com.torrotix.air.notification.template.TemplateSectionNotFoundException;

import java.util.Map;

/**
 * An implementation of EmailMessage template.
 * Uses a MultiSectionTemplate to set the Subject and body
 * text of the mail.
 */
public class TemplatedEmailMessage extends EmailMessage {
    /** template supporting this message */
    private MultiSectionTemplate template = null;

    /** subject Template section of encased Template */
    private Template subjectTemplate = null;

    /** body Template section of encased Template */
    private Template bodyTemplate = null;

    /** subject application of the subject section */
    private TemplateApplication subject = null;

    /** body application of the body section */
    private TemplateApplication body = null;

    /**
     * Constructor.
     * @param template a MultiSectionTemplate {@link com.torrotix.air.notification.template.MultiSectionTemplate}
     * @param context custom context applied to the template sections
     * @throws IllegalArgumentException when no template is given
     * @throws NotificationException when the subject or body section cannot be looked up
     */
    public TemplatedEmailMessage(MultiSectionTemplate template,
            Map<String, Object> context) throws NotificationException {
        // The context is handed to EmailMessage, and both getters read it back through the
        // inherited context field.
        super(context);

        if (template == null) {
            throw new IllegalArgumentException("Template required for message.");
        }

        this.template = template;

        // initialize map of section templates by name
        try {
            // Both sections are resolved here. A TemplateSectionNotFoundException is wrapped in a
            // NotificationException, while a null result is left for the getters to report.
            this.subjectTemplate = template.getTemplateSectionByName("Subject");
            this.bodyTemplate = template.getTemplateSectionByName("Body");
        }
        catch (TemplateSectionNotFoundException e) {
            throw new NotificationException(e);
        }
    }

    /**
     * Get the subject of the email message.
     * {@link com.torrotix.air.notification.email.EmailMessage#getSubject()}
     * @throws NotificationException when the template has no Subject section
     */
    public TemplateApplication getSubject() throws NotificationException {
        // Built once and cached, so context entries changed after the first call do not reach the
        // subject.
        if (this.subject == null) {
            if (this.subjectTemplate == null) {
                throw new NotificationException("The template text did not include a Subject section marked by '## BEGIN SECTION Subject' "
                        + "and '## END SECTION Subject'.  Please add this section to your "
                        + "email notification template text.");
            }
            this.subject = new TemplateApplication(this.subjectTemplate);
            // A null context leaves the application with no context properties.
            if (context != null) {
                for (String propName : context.keySet()) {
                    this.subject.setProperty(propName, context.get(propName));
                }
            }
        }

        return this.subject;
    }

    /**
     * Get the body of the email message.
     * {@link com.torrotix.air.notification.email.EmailMessage#getBody()}
     * @throws NotificationException when the template has no Body section
     */
    public TemplateApplication getBody() throws NotificationException {
        // Cached just like the subject, so the context and template properties are applied only on
        // the first call.
        if (this.body == null) {
            if (this.bodyTemplate == null) {
                throw new NotificationException("The template text did not include a Body section marked by '## BEGIN SECTION Body' "
                        + "and '## END SECTION Body'.  Please add this section to your "
                        + "email notification template text.");
            }
            this.body = new TemplateApplication(this.bodyTemplate);
            if (context != null) {
                for (String propName : context.keySet()) {
                    this.body.setProperty(propName, context.get(propName));
                }
            }

            // Properties the template defines for the Body section are set after the context
            // entries, so when both use the same name, the template's value is the last one set.
            String[] propertyNameArray = this.template.getPropertyNameArray(this.bodyTemplate);
            for (int i = 0; i < propertyNameArray.length; i++) {
                String propName = propertyNameArray[i];
                this.body.setProperty(propName,
                        this.template.getProperty(this.bodyTemplate, propName));
            }
        }

        return this.body;
    }


    /**
     * Returns the underlying template.
     * @return the template
     */
    public MultiSectionTemplate getTemplate() {
        return this.template;
    }
}
