/*
 * Hibernate-backed data access for ApplicationWebhook: it creates, updates and deletes webhooks
 * and queries them by application, template, environment and event type. All work uses the current
 * session from DatabaseFactory, so saves and deletes reach the database when the surrounding
 * transaction flushes. The exists check searches by the URL hash from AbstractWebhook.Hasher, the
 * same hash the entity stores, so both sides must keep one hashing rule.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.query.Query;

public class ApplicationWebhookFactory extends DatabaseFactory {

    public ApplicationWebhookFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Create and save a new ApplicationWebhook.
     */
    public ApplicationWebhook createApplicationWebhook(
            URL url, WebhookTemplate webhookTemplate, Application application, Set<Environment> environments) {
        // Stores the URL's toString form, which is the same form exists hashes, so a webhook
        // created here is found again by exists.
        ApplicationWebhook applicationWebhook = new ApplicationWebhook(url.toString(), webhookTemplate, application, environments);
        getSession().save(applicationWebhook);
        return applicationWebhook;
    }

    /**
     * Save the given webhook with the given values.
     * @param url             optional value to set
     * @param webhookTemplate optional value to set
     * @param environments    optional value to set
     * @return the updated webhook
     */
    public ApplicationWebhook saveApplicationWebhook(
            ApplicationWebhook webhook,
            URL url,
            WebhookTemplate webhookTemplate,
            Set<Environment> environments) {
        // A null argument leaves that field unchanged. Setting the URL also recomputes the stored
        // hash.
        if (url != null) {
            webhook.setUrl(url.toString());
        }
        if (webhookTemplate != null) {
            webhook.setWebhookTemplate(webhookTemplate);
        }
        if (environments != null) {
            webhook.setEnvironments(environments);
        }
        getSession().save(webhook);
        return webhook;
    }

    /**
     * @param applicationWebhook the webhook to remove
     */
    public void deleteApplicationWebhook(ApplicationWebhook applicationWebhook) {
        getSession().delete(applicationWebhook);
    }

    /**
     * Removes any webhook to environment mappings that reference this environment.
     * @param env the dependent environment
     */
    public void deleteMappingsForEnvironment(Environment env) {
        // Native SQL acts directly on the join table and does not update the environment sets of
        // webhooks already loaded in this session.
        Query<?> q = getSession().createNativeQuery("delete from ds_app_webhook_to_env " +
                "where environment_id = :envId");
        // The id is bound in its string form rather than as a UUID object.
        q.setParameter("envId", env.getId().toString());
        q.executeUpdate();
    }

    /**
     * @param app the dependent application
     * @return a list of webhooks for the given application
     */
    public List<ApplicationWebhook> getWebhooksForApplication(Application app) {
        // Compares the application association, which Hibernate matches by the application's id.
        String hql = "from ApplicationWebhook " +
                "where application = :app";
        Query<ApplicationWebhook> query = getSession().createQuery(hql, ApplicationWebhook.class);
        query.setParameter("app", app);
        return query.list();
    }

    /**
     * @param environment the environment the event was attached to
     * @param eventType  the type of event
     * @return list of webhooks matching the given filter parameters
     */
    public List<ApplicationWebhook> getWebhooksForEnvironmentAndEvent(
            Environment environment, WebhookTemplate.EventType eventType) {
        /*
         * Get webhooks for the given environment and event type.
         */
        String hql = "select aw from ApplicationWebhook aw " +
                "  inner join aw.webhookTemplate wt " +
                "   inner join aw.environments env" +
                " where " +
                "   wt.type = :type " +
                "  and env.id = :env";
        // The inner join on environments drops webhooks with an empty environment set, so such a
        // webhook is never returned for any environment's event. Because env.id is a single id,
        // each matching webhook appears once.
        Query<ApplicationWebhook> query = getSession().createQuery(hql, ApplicationWebhook.class);
        query.setParameter("type", eventType);
        query.setParameter("env", environment.getId());
        return query.list();
    }

    /**
     * @param webhookTemplate the template in use
     * @return a list of webhooks for the given webhookTemplate
     */
    public List<ApplicationWebhook> getWebhooksForTemplate(WebhookTemplate webhookTemplate) {
        // Matches on the template association, to find every webhook that depends on a given
        // template.
        String hql = "from ApplicationWebhook where webhookTemplate = :webhookTemplate";
        Query<ApplicationWebhook> query = getSession().createQuery(hql, ApplicationWebhook.class);
        query.setParameter("webhookTemplate", webhookTemplate);
        return query.list();
    }

    /**
     * @param uuid the UUID of the Webhook
     * @return the ApplicationWebhook resource with the given uuid
     */
    public ApplicationWebhook getWebhookById(UUID uuid) {
        // Uses the shared DatabaseFactory lookup, passing "ApplicationWebhook" as the type label.
        return getEntityForId(ApplicationWebhook.class, uuid, "ApplicationWebhook");
    }

    /**
     * @param url the webhook url
     * @param webhookTemplate the template being used
     * @return true if a webhook exists for the given values
     */
    public boolean exists(URL url, WebhookTemplate webhookTemplate, Application app) {
        // This must be the same string form createApplicationWebhook stores, or the hashes will
        // not match.
        String urlString = url.toString();
        // Selects a constant from Dummy behind an exists subquery, so at most one row comes back
        // and the database can stop at the first match. The URL is compared through urlHash, not
        // the url column.
        String hql = "select 1 from Dummy where " +
                " exists (" +
                "    select 1" +
                "    from ApplicationWebhook" +
                "    where " +
                "       urlHash = :hash and " +
                "       webhookTemplate = :template and " +
                "       application = :app" +
                ")";
        Query<?> query = getSession().createQuery(hql);
        query.setParameter("hash", new AbstractWebhook.Hasher().hash(urlString));
        query.setParameter("template", webhookTemplate);
        query.setParameter("app", app);
        // uniqueResultOptional is empty when no row is returned, which gives false.
        return query.uniqueResultOptional().isPresent();
    }
}
