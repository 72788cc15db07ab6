/*
 * A named, secured template that holds the body text for webhook requests and the event type it
 * answers. setName trims the name, checks its length and control characters, and keeps names
 * unique both through a database constraint and a lookup in WebhookTemplateFactory. The other
 * setters call assertFieldEdit before assigning. Webhooks compare templates by name, while equals
 * and hashCode use only the id.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_webhook_template",
        uniqueConstraints = @UniqueConstraint(columnNames = {"name"})
)
public class WebhookTemplate extends SecuredAbstractEntity {

    /**
     * Events that can trigger webhooks.
     */
    public enum EventType {
        /**
         * Stored by constant name through EnumType.STRING, so renaming a constant stops existing
         * rows from loading, while adding a constant does not.
         */
        PROCESS_SUCCESS,
        PROCESS_FAILURE,
        PROCESS_STARTED,
        APPROVAL_COMPLETED,
        APPROVAL_FAILED,
        EXTERNAL_APPROVAL_COMPLETED,
        EXTERNAL_APPROVAL_FAILED,
        SCHEDULED_PROCESS_NOT_STARTED,
        TASK_CREATED,
    }

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @Column(name = "body")
    @Type(type = "text")
    private String body;

    @NotNull
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private EventType type;

    protected WebhookTemplate() {
    }

    // setName runs the uniqueness lookup, so construction needs a reachable
    // WebhookTemplateFactory. Description may be null.
    public WebhookTemplate(String name, String description, String body, EventType type, SecurityResource resource) {
        super(resource);
        this.id = IDGenerator.createID();
        this.body = Objects.requireNonNull(body);
        this.type = Objects.requireNonNull(type);
        setName(Objects.requireNonNull(name));
        this.description = description;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public EventType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getBody() {
        return body;
    }

    public void setName(String name) {
        // The name is trimmed first, so surrounding spaces are never stored and a blank name
        // becomes null before the checks.
        name = StringUtil.trimToNull(name);
        // try to set name if we have a name change
        if (assertFieldEdit(this.name, name)) {
            Validate.checkStringLength(name, 1, 255, "name");
            Validate.checkStringForControlCharacters(name);

            // A match on this template itself, compared by id, is allowed; any other template with
            // the name causes a rejection.
            WebhookTemplate duplicateName = getWebhookTemplateFactory().getWebhookTemplateForName(name);
            if (duplicateName != null && !duplicateName.equals(this)) {
                throw new TranslatableException("A WebhookTemplate with name %s already exists.", name);
            }

            this.name = name;
        }
    }

    public void setType(EventType type) {
        // assertFieldEdit's return value is not used here, so the new value is always assigned
        // once that call returns.
        assertFieldEdit(this.type, type);
        this.type = type;
    }

    public void setDescription(String description) {
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    public void setBody(String body) {
        assertFieldEdit(this.body, body);
        this.body = body;
    }


    // Equality rests on the id alone, so the same template loaded twice compares equal; getId must
    // not be null.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof WebhookTemplate) {
            WebhookTemplate other = (WebhookTemplate) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    // Fetched statically on each call, so the entity holds no factory field that Hibernate would
    // need to persist.
    private WebhookTemplateFactory getWebhookTemplateFactory() {
        return FactoryLookup.getWebhookTemplateFactory();
    }
}
