/*
 * Persists a named set of notification rules and sends the emails for an event. For each rule
 * whose type equals the event, the send gathers the email addresses of matching users and merges
 * them per template. It then spools one templated message per template, addressed to all of that
 * template's recipients. The process-request overload resolves the request's `resource.id`
 * property into a `Resource` and sends for it. `NotificationFactory` adds and removes entries
 * through the protected methods so that this list and the database agree. Renaming checks
 * uniqueness through the same factory.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a set of notification rules, each of which maps resource mapped users to a template
 */
@Entity
@Table(name = "ds_notification_scheme",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"name"})})
public class NotificationScheme extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    private static final Logger log = Logger.getLogger(NotificationScheme.class);

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;

    @Column(name="description")
    @Length(max=255)
    private String description;

    // The entry side owns the relation through its `notificationScheme` field; this list is only
    // the inverse view.
    @OneToMany(mappedBy = "notificationScheme")
    private List<NotificationEntry> notificationEntries;

    /**
     * Constructor for Hibernate
     */
    protected NotificationScheme() {
    }

    // The entry list is created before `setName` runs so that a new scheme is usable even though
    // the name check queries the database.
    protected NotificationScheme(String name) {
        this.id = IDGenerator.createID();
        this.notificationEntries = new ArrayList<NotificationEntry>();
        this.setName(name);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Trimming first means surrounding spaces don't count toward the 1–255 length. Names that
        // differ only by padding are checked as the same name.
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name"); //$NON-NLS-1$
        Validate.checkStringForControlCharacters(name);

        NotificationScheme duplicateNameScheme = getNotificationFactory()
                .getNotificationSchemeForName(name);

        // make sure this name is not already taken by some other object
        if (duplicateNameScheme != null && !duplicateNameScheme.equals(this)) {
            // Because `equals` compares ids, setting a scheme's current name again passes; only
            // another scheme holding the name throws.
            throw new TranslatableException("A notification scheme with name %s already exists.",
                    name);
        }

        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Read-only view, so callers must go through the factory to add or remove entries.
    public List<NotificationEntry> getNotificationEntryList() {
        return Collections.unmodifiableList(notificationEntries);
    }

    // Skips an entry that is already listed, comparing entries by id.
    protected void addNotificationEntry(NotificationEntry notificationEntry) {
        if (!notificationEntries.contains(notificationEntry)) {
            notificationEntries.add(notificationEntry);
        }
    }

    protected void removeNotificationEntry(NotificationEntry notificationEntry) {
        notificationEntries.remove(notificationEntry);
    }

    // The `entities` varargs may be empty, in which case no addresses are found and nothing is
    // sent. For example, if rules A and B both use template T and match {a,b} and {b,c}, T gets
    // one message to a, b and c. A rule C with template U matching {c} yields a second message.
    public void sendNotifications(NotificationEntry.NotificationEntryType type, Map<String,Object> context,
                                  EmailSpoolManager emailSpoolManager,
                                  SecuredAbstractEntity... entities) throws NotificationException {
        Map<MultiSectionTemplate, Set<String>> template2addresses = new HashMap<>();

        for (NotificationEntry entry : notificationEntries) {
            // Identity comparison is enough for enum constants; rules of other types are ignored
            // entirely.
            if (entry.getType() == type) {
                // find email addresses of users who match the rule and group them by template
                Set<String> addresses = Arrays.stream(entities)
                        .map(entry::getMatchingUsers)
                        .flatMap(Set::stream)
                        .map(SecurityUser::getEmail)
                        .filter(e -> e != null && !e.isEmpty())
                        .collect(Collectors.toSet());

                // The template is resolved only when someone would receive it, so a rule naming a
                // missing template throws only when it has recipients.
                if (!addresses.isEmpty()) {
                    MultiSectionTemplate template = entry.getTemplate();
                    template2addresses.computeIfAbsent(template, (k) -> new HashSet<>())
                            .addAll(addresses);
                }
            }
        }

        for (Map.Entry<MultiSectionTemplate, Set<String>> e : template2addresses.entrySet()) {
            MultiSectionTemplate template = e.getKey();
            Set<String> addresses = e.getValue();

            if (log.isDebugEnabled()) {
                log.debug("Sending notification to addresses: " + addresses);
            }

            // The same context map is used for every template's message, and all recipients go on
            // the To line.
            TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
            addresses.forEach(email::addToRecipient);
            // If spooling one message throws `NotificationException`, the templates not yet
            // reached in the loop are not sent.
            emailSpoolManager.send(email);
        }
    }

    public void sendNotifications(NotificationEntry.NotificationEntryType type, Map<String,Object> context,
                                  EmailSpoolManager emailSpoolManager, ProcessRequest request) throws NotificationException {
        // Expects the request to carry a `resource.id` property holding a UUID string. The
        // resource is loaded from it and used as the only entity to match rules against.
        UUID resourceId = UUIDUtil.fromString(request.getPropValue("resource.id"));
        Resource restoredResource = getResourceFactory().getResourceForId(resourceId);

        sendNotifications(type, context, emailSpoolManager, restoredResource);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NotificationScheme) {
            NotificationScheme other = (NotificationScheme) obj;
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    // Mixes the class hash with the id hash, in step with `equals`, which compares ids.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }

    // Both helpers look up the factory on each call instead of holding a reference in the
    // persisted entity.
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
