/*
 * Sends PROCESS_STARTED webhooks when a generic process request starts. handleEvent casts the
 * event, takes the process from its request, and loads the ProcessWebhooks for that process and
 * the fixed event type. It generates the context from the event alone and creates the messages.
 * All of this runs in a forced transaction as the system user, and the original user is restored
 * and the transaction ended in finally.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.event.context.GenericProcessStartContextGenerator;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartEvent;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessRequestStartWebhookEventListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(GenericProcessRequestStartWebhookEventListener.class);

    /**
     * The event type is fixed because a start has no result to branch on.
     */
    private static final WebhookTemplate.EventType type = WebhookTemplate.EventType.PROCESS_STARTED;

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            GenericProcessRequestStartEvent genProcStartEvent = (GenericProcessRequestStartEvent) event;
            // The process comes from the event's request and is the only key for the webhook
            // lookup.
            SecuredPersistentProcess proc = genProcStartEvent.getProcessRequest().getProcess();

            List<ProcessWebhook> webhooks = FactoryLookup.getProcessWebhookFactory()
                    .getWebhooksForProcessAndEvent(proc, type);

            // No user is passed here, unlike the completed listener. generateContext declares
            // Exception, and the catch below handles it.
            Map<String, Object> webhookContext = generateContext(genProcStartEvent);

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            log.error("Error handling webhook Process Started event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            // Always ends the transaction, whether commit ran or not.
            txman.forceEnd();
        }
    }

    protected Map<String, Object> generateContext(Event event) throws Exception {
        return new GenericProcessStartContextGenerator().generateContext(event);
    }

    @Override
    public String[] getEventTypes() {
        // handleEvent casts to GenericProcessRequestStartEvent, so this name must identify that
        // class.
        return new String[] { "GenericProcessRequestStartEvent" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
