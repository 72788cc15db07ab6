/*
 * Persists one notification rule: an event type, the role whose members get mail, a resource type,
 * an optional resource role and the template to send. `getMatchingUsers` turns the rule into
 * recipients for a secured object. It reads that object's team mappings, keeps those whose
 * resource role matches the rule's, and collects the members of the rule's role from each
 * non-system team. Role, resource role, resource type and template are stored as ids or names and
 * resolved through factory lookups each time they are asked for. `NotificationScheme` owns the
 * entries and groups their recipients by template.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.SecurityResourceFactory;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a rule that maps users in one role on zero or one resources, to a notification template
 * that can send from the generic request object to all matching users.
 */
@Entity
@Table(name = "ds_notification_entry")
public class NotificationEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -9158496608386412787L;

    /**
     * The events a rule can fire for; `NotificationScheme.sendNotifications` picks entries whose
     * type equals the event being sent.
     */
    public enum NotificationEntryType {
        PROCESS_SUCCESS,
        PROCESS_FAILURE,
        APPROVAL_COMPLETED,
        APPROVAL_FAILED,
        EXTERNAL_APPROVAL_COMPLETED,
        EXTERNAL_APPROVAL_FAILED,
        PROCESS_STARTED,
        PROCESS_NOT_STARTED,
    };

    /**
     * Random UUID given at construction; `equals` and `hashCode` rest on it alone, so it must be
     * set before an entry is put in a hashed collection.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Stored by constant name, so renaming a constant breaks rows that already hold the old name.
     */
    @Column(name = "entry_type")
    @Enumerated(EnumType.STRING)
    private NotificationEntryType type;

    /** Parent notification scheme */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "notification_scheme_id", updatable = false)
    private NotificationScheme notificationScheme;

    /** Resource type to which group mapping is being made */
    @NotNull
    @Column(name = "resource_type_id")
    @Length(min = 1, max = 64)
    private String resourceTypeId;

    /**
     * Nullable, unlike the other ids; null means the rule matches only team mappings that carry no
     * resource role.
     */
    @Column(name = "resource_role_id")
    private String resourceRoleId;

    /** Role that will be notified */
    @NotNull
    @Column(name = "role_id")
    @Length(min = 1, max = 64)
    private String roleId;

    /** Template to fill and send */
    @NotNull
    @Column(name = "template_name")
    @Length(min = 1, max = 255)
    private String templateName;

    /**
     * Constructor for Hibernate
     */
    protected NotificationEntry() {
    }

    /**
     * Constructor for notification entries that apply to specific resources
     */
    protected NotificationEntry(NotificationScheme scheme, NotificationEntryType type,
            String resourceTypeId, String resourceRoleId, String roleId) {
        // `templateName` is not assigned here, so it stays null until `setTemplateName` is called.
        this.id = IDGenerator.createID();
        this.notificationScheme = scheme;
        this.type = type;
        this.resourceTypeId = resourceTypeId;
        this.resourceRoleId = resourceRoleId;
        this.roleId = roleId;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getResourceTypeId() {
        return this.resourceTypeId;
    }

    public void setResourceTypeId(String resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    /**
     * Resolved through the resource type factory on every call; nothing is cached on the entity.
     */
    public SecurityResourceType getResourceType() {
        return FactoryLookup.getResourceTypeFactory().getResourceTypeById(this.resourceTypeId);
    }

    public String getResourceRoleId() {
        return this.resourceRoleId;
    }

    public void setResourceRoleId(String resourceRoleId) {
        this.resourceRoleId = resourceRoleId;
    }

    /**
     * Returns null without querying when no resource role id is stored.
     */
    public SecurityResourceRole getResourceRole() {
        SecurityResourceRole result = null;
        if (this.resourceRoleId != null) {
            result = FactoryLookup.getResourceRoleFactory().getResourceRoleById(this.resourceRoleId);
        }
        return result;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Role getRole() {
        Role result = null;
        if (this.roleId != null) {
            result = FactoryLookup.getRoleFactory().getRoleById(this.roleId);
        }
        return result;
    }

    public String getTemplateName() {
        return this.templateName;
    }

    /**
     * Looks the template up by name in the configured loader each time and turns a missing
     * template into a `RuntimeException` rather than returning null.
     */
    public MultiSectionTemplate getTemplate() {
        TemplateLoader templateLoader = NotificationConfig.getInstance().getTemplateLoader();
        MultiSectionTemplate template = templateLoader.getMultiSectionTemplateByName(templateName);
        if (template == null) {
            throw new RuntimeException("No notification template exists with name " + templateName);
        }
        return template;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public NotificationScheme getNotificationScheme() {
        return this.notificationScheme;
    }

    public NotificationEntryType getType() {
        return this.type;
    }

    public void setType(NotificationEntryType type) {
        this.type = type;
    }

    /**
     * Returns a new set on every call; an empty set means the rule does not apply to this object
     * or that no one matched.
     */
    public HashSet<SecurityUser> getMatchingUsers(UDSecured secured) {
        HashSet<SecurityUser> users = new HashSet<>();
        SecurityResourceFactory resourceFactory = FactoryLookup.getSecurityResourceFactory();
        SecurityResource resource = secured.getSecurityResource();
        // Team mappings are loaded before the role and type checks, so they are fetched even when
        // the rule turns out not to apply.
        List<ResourceForTeam> mappings = resourceFactory.getResourceTeamMappings(resource);

        Role role = getRole();
        // A rule whose role id is null or does not resolve matches no one. The same holds when the
        // object's resource type differs from the rule's, for example a component rule checked
        // against an application.
        if (role != null && StringUtils.equals(secured.getResourceTypeId(), resourceTypeId)) {
            for (ResourceForTeam mapping : mappings) {
                // Null-safe comparison: a rule with no resource role matches mappings with a null
                // resource role. A rule with a resource role matches only mappings with an equal
                // one.
                if (ObjectUtils.equals(getResourceRole(), mapping.getResourceRole())) {
                    TeamSpace team = mapping.getTeamSpace();
                    // System teams are skipped, so their members are never notified by a rule.
                    if (!TeamSpace.isSystem(team)) {
                            // Adding to a `HashSet` removes duplicates when a user holds the role
                            // in several matching teams.
                            users.addAll(team.getUsersInRole(role));
                    }
                }
            }
        }
        return users;
    }

    /**
     * Identity is the id alone, so two loaded copies of the same row are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NotificationEntry) {
            NotificationEntry other = (NotificationEntry) obj;
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the class hash with the id hash. An entry with a null id would throw here and in
        // `equals`.
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Produces, for example, `NotificationEntry#<id> (PROCESS_FAILURE)`.
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getType() + ")";
    }
}
