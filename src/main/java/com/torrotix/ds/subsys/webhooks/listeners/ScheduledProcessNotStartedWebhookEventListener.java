/*
 * Queues webhook messages when a scheduled application process request did not start, for every
 * webhook registered on that request's environment for the SCHEDULED_PROCESS_NOT_STARTED event
 * type. handleEvent opens a forced transaction and switches the current user to the system user.
 * It then looks up the webhooks, builds the message context and passes both to the inherited
 * createWebhookMessages before committing. Any exception is only logged, and the finally block
 * always restores the caller's user and ends the transaction.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ScheduledProcessNotStartedContextGenerator;
import com.torrotix.ds.subsys.notification.ScheduledProcessNotStartedEvent;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledProcessNotStartedWebhookEventListener
        extends AbstractWebhookListener {

    private final static Logger log = Logger.getLogger(ScheduledProcessNotStartedWebhookEventListener.class);

    private final static WebhookTemplate.EventType type = WebhookTemplate.EventType.SCHEDULED_PROCESS_NOT_STARTED;

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the finally block; commit is reached only when
        // every step before it succeeds.
        txman.forceBegin();
        // The caller's user is kept here so the finally block can put it back after the lookups
        // run as the system user.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            // The cast expects only the event type named in getEventTypes; any other event raises
            // ClassCastException, which the catch block logs.
            ScheduledProcessNotStartedEvent processEvent = (ScheduledProcessNotStartedEvent) event;
            ApplicationProcessRequest request = processEvent.getApplicationProcessRequest();

            Environment env = request.getEnvironment();
            List<ApplicationWebhook> webhooks = FactoryLookup.getApplicationWebhookFactory()
                    .getWebhooksForEnvironmentAndEvent(env, type);

            Map <String, Object> webhookContext = generateContext(event);

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch (Exception e) {
            log.error("Error handling webhook Process Started event", e);
        }
        finally {
            UserLookup.setUser(user);
            txman.forceEnd();
        }
    }

    /**
     * Overridable; a new ScheduledProcessNotStartedContextGenerator is created on every call.
     */
    protected Map<String,Object> generateContext(Event event) {
        return new ScheduledProcessNotStartedContextGenerator().generateContext(event);
    }

    @Override
    public String[] getEventTypes() {
        // Exactly one event type name is returned, the one the cast in handleEvent expects.
        String[] types = new String[1];
        types[0] = "ScheduledProcessNotStartedEvent";
        return types;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
