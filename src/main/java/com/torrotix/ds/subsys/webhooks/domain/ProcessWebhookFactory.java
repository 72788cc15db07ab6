/*
 * Hibernate-backed data access for ProcessWebhook: it creates and deletes webhooks and queries
 * them by process, event type and URL. A process is matched by its stored UUID rather than by an
 * association. The existence check uses the URL hash from AbstractWebhook.Hasher, as
 * ApplicationWebhookFactory does. Changes go through the current session and reach the database on
 * flush.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.hibernate.query.Query;

public class ProcessWebhookFactory extends DatabaseFactory {

    public ProcessWebhookFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Create and save a new ProcessWebhook.
     */
    public ProcessWebhook createProcessWebhook(
            URL url, WebhookTemplate webhookTemplate, SecuredPersistentProcess process) {
        // Stores url.toString(), the same form that exists later hashes.
        ProcessWebhook processWebhook = new ProcessWebhook(url.toString(), webhookTemplate, process);
        getSession().save(processWebhook);
        return processWebhook;
    }

    /**
     * @param processWebhook the webhook to remove
     */
    public void deleteProcessWebhook(ProcessWebhook processWebhook) {
        getSession().delete(processWebhook);
    }

    /**
     * @param process the dependent process
     * @return a list of webhooks for the given process
     */
    public List<ProcessWebhook> getWebhooksForProcess(SecuredPersistentProcess process) {
        String hql = "from ProcessWebhook " +
                "where processId = :proc";
        Query<ProcessWebhook> query = getSession().createQuery(hql, ProcessWebhook.class);
        // Binds the process's UUID, because processId is a plain column and not an association.
        query.setParameter("proc", process.getId());
        return query.list();
    }

    /**
     * @param process the dependent process
     * @param eventType the type of event
     * @return list of webhooks matching the given filter parameters
     */
    public List<ProcessWebhook> getWebhooksForProcessAndEvent(
            SecuredPersistentProcess process, WebhookTemplate.EventType eventType) {
        /*
         * Get webhooks for the given process and event type.
         */
        String hql = "select pw from ProcessWebhook pw " +
                "  inner join pw.webhookTemplate wt " +
                "   where pw.processId = :proc and wt.type = :type and pw.webhookTemplate = wt";
        // The extra condition pw.webhookTemplate = wt repeats the join and does not change which
        // rows come back.
        Query<ProcessWebhook> query = getSession().createQuery(hql, ProcessWebhook.class);
        query.setParameter("proc", process.getId());
        query.setParameter("type", eventType);
        return query.list();
    }

    /**
     * @param uuid the UUID of the Webhook
     * @return the ProcessWebhook resource with the given uuid
     */
    public ProcessWebhook getWebhookById(UUID uuid) {
        // Uses the shared DatabaseFactory lookup, passing "Webhook" as the type label.
        return getEntityForId(ProcessWebhook.class, uuid, "Webhook");
    }

    /**
     * @param url the webhook url
     * @param webhookTemplate the template being used
     * @return true if a webhook exists for the given values
     */
    public boolean exists(URL url, WebhookTemplate webhookTemplate, SecuredPersistentProcess process) {
        String urlString = url.toString();
        // Uses the same exists-over-Dummy pattern as the application factory, filtered by urlHash,
        // template and process id, so at most one row is returned.
        String hql = "select 1 from Dummy where " +
                " exists (" +
                "    select 1" +
                "    from ProcessWebhook" +
                "    where " +
                "       urlHash = :hash and " +
                "       webhookTemplate = :template and " +
                "       processId = :procId" +
                ")";
        Query<?> query = getSession().createQuery(hql);
        query.setParameter("hash", new AbstractWebhook.Hasher().hash(urlString));
        query.setParameter("template", webhookTemplate);
        query.setParameter("procId", process.getId());
        // True when the subquery matched at least one row.
        return query.uniqueResultOptional().isPresent();
    }
}
