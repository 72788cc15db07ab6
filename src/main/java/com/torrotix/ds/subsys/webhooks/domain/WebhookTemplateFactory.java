/*
 * Keeps webhook templates in the database and reports their security resources for team mapping,
 * using the session and entity helpers inherited from DatabaseFactory. To create a template it
 * either builds a new security resource with default teams or takes a parent resource from the
 * caller, then saves the entity. Updates load the template by UUID and overwrite only the fields
 * passed as non-null. A delete is refused while any ProcessWebhook still references the template,
 * which isInUse checks with an exists query. The two SecurableFactory methods pass the work to
 * retrievers built for the ds_webhook_template name.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.TypedQuery;

import org.hibernate.query.Query;

public class WebhookTemplateFactory extends DatabaseFactory implements SecurableFactory {
    public WebhookTemplateFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public List<WebhookTemplate> getWebhookTemplates() {
        return generateCriteria(WebhookTemplate.class).list();
    }

    public WebhookTemplate createNewWebhookTemplate(String uniqueName, String description, String templateString, WebhookTemplate.EventType eventType) {
        // The security resource is made first because the template is built with it as its parent.
        // Callers that already hold a parent resource use the overload below instead.
        SecurityResource parentSecurityResource = createResourceForSecuredWithDefaultTeams(WebhookTemplate.class, uniqueName);
        return createNewWebhookTemplate(uniqueName, description, templateString, eventType, parentSecurityResource);
    }

    public WebhookTemplate createNewWebhookTemplate(String uniqueName, String description, String templateString, WebhookTemplate.EventType eventType, SecurityResource parentSecurityResource) {
        WebhookTemplate webhookTemplate = new WebhookTemplate(uniqueName, description, templateString, eventType, parentSecurityResource);

        // Only saves into the current session. No transaction is begun or committed here, so that
        // is left to the caller.
        getSession().save(webhookTemplate);

        return webhookTemplate;
    }

    /**
     * This is a partial update: a null argument keeps the stored value. An empty string is not
     * null, so it does overwrite. For example, description "" with every other argument null
     * clears only the description. The template is looked up by id before any field changes.
     */
    public WebhookTemplate saveWebhookTemplate(UUID uuid, String uniqueName, String description, String templateString, WebhookTemplate.EventType eventType) {
        WebhookTemplate webhookTemplate = getWebhookTemplateById(uuid);

        if (uniqueName != null) {
            webhookTemplate.setName(uniqueName);
        }

        if (description != null) {
            webhookTemplate.setDescription(description);
        }

        if (templateString != null) {
            webhookTemplate.setBody(templateString);
        }

        if (eventType != null) {
            webhookTemplate.setType(eventType);
        }

        getSession().save(webhookTemplate);

        return webhookTemplate;
    }

    public void deleteWebhookTemplate(WebhookTemplate webhookTemplate) {
        // The check runs before the delete, so a template that some ProcessWebhook still points at
        // is never removed. Throwing TranslatableException skips the delete.
        if (isInUse(webhookTemplate)) {
            throw new TranslatableException("Cannot delete webhook template while in use.");
        }
        getSession().delete(webhookTemplate);
    }

    public boolean isInUse(WebhookTemplate webhookTemplate) {
        // The query selects a constant under exists, so it only asks whether a referencing
        // ProcessWebhook exists. It does not ask how many there are or which ones.
        String queryString = "select 1 "
                + " from Dummy "
                + " where exists ("
                + "    select pw.id"
                + "    from ProcessWebhook pw"
                + "    where pw.webhookTemplate = :webhookTemplate"
                + " )";
        Query<Integer> query = getSession().createQuery(queryString, Integer.class);

        query.setParameter("webhookTemplate", webhookTemplate);

        // A null result means the where clause matched nothing. Any value means at least one
        // ProcessWebhook references the template.
        Integer inUse = HBCompatUtil.uniqueResult((TypedQuery<Integer>) query);
        return inUse != null;
    }

    public WebhookTemplate getWebhookTemplateById (UUID uuid) {
        return getEntityForId(WebhookTemplate.class, uuid, "Webhook Template");
    }

    public WebhookTemplate getWebhookTemplateForName(String name) {
        // The cast narrows the inherited name lookup's result to WebhookTemplate.
        return (WebhookTemplate) getEntityForName(WebhookTemplate.class, name);
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // A new retriever is built on every call. The result groups each mapped resource with the
        // set of roles held on it.
        DBMappedSecurityResourceRetriever retriever =
                new DBMappedSecurityResourceRetriever("ds_webhook_template");
        return retriever.retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam teamParam, ResourceRoleParam resourceRoleParam, String nameFilterString) {
        // The team, role and name filter are passed through unchanged, and all filtering happens
        // in the retriever.
        DBUnmappedSecurityResourceRetriever retriever =
                new DBUnmappedSecurityResourceRetriever("ds_webhook_template");
        return retriever.retrieveUnmappedSecurityResources(teamParam, resourceRoleParam, nameFilterString);
    }
}
