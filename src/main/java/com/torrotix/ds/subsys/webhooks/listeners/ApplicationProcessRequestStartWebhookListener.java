/*
 * Sends PROCESS_STARTED webhooks when an application process request starts. handleEvent opens a
 * forced transaction and switches the thread to the system user. It finds the application webhooks
 * for the request's environment and generates the context as the requesting user. It then creates
 * the messages and commits. Failures are logged and not rethrown, and the finally block always
 * restores the previous user and ends the transaction.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ApplicationProcessRequestStartContextGenerator;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartEvent;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessRequestStartWebhookListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(ApplicationProcessRequestStartWebhookListener.class);

    /**
     * The event type is fixed because a start has no result to branch on.
     */
    private static final WebhookTemplate.EventType type = WebhookTemplate.EventType.PROCESS_STARTED;

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        // oldUser is captured first so that the finally block can put it back.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            ApplicationProcessRequestStartEvent appProcStartEvent = (ApplicationProcessRequestStartEvent) event;
            ApplicationProcessRequest request = appProcStartEvent.getApplicationProcessRequest();

            Environment env = request.getEnvironment();

            List<ApplicationWebhook> webhooks = FactoryLookup.getApplicationWebhookFactory()
                    .getWebhooksForEnvironmentAndEvent(env, type);

            // The context is built for the user who made the request, not for the system user
            // active during the lookups.
            Map<String, Object> webhookContext = generateContextAsUser(event, request.getUser());

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            // Reached on any failure, including a failed cast. commit has not run yet, so nothing
            // from this handler is committed.
            log.error("Error handling webhook Process Started event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            // forceEnd always runs, so no transaction stays open on this thread.
            txman.forceEnd();
        }
    }

    protected Map<String, Object> generateContextAsUser(Event event, SecurityUser user) throws Exception {
        return new ApplicationProcessRequestStartContextGenerator().generateContextAsUser(event, user);
    }

    @Override
    public String[] getEventTypes() {
        // This name must match the event class that handleEvent casts to.
        return new String[] { "ApplicationProcessRequestStartEvent" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
