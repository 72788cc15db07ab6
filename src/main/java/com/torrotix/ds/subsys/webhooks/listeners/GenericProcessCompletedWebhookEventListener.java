/*
 * Sends webhooks when a generic process, not an application process, finishes. handleEvent casts
 * the event and takes the process request and its process. It picks success or failure from the
 * request result. It then loads the ProcessWebhooks attached to that process, not to an
 * environment, and sends them with a context generated as the requesting user. The forced
 * transaction, the system-user switch and the cleanup in finally follow the other listeners.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.event.context.GenericProcessCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.GenericProcessCompletedEvent;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessCompletedWebhookEventListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(GenericProcessCompletedWebhookEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            GenericProcessCompletedEvent genProcCompEvent = (GenericProcessCompletedEvent) event;
            ProcessRequest procReq = genProcCompEvent.getProcessRequest();
            // The process itself is the key for the webhook lookup below, so webhooks follow the
            // process and not an environment.
            SecuredPersistentProcess proc = procReq.getProcess();

            WebhookTemplate.EventType type = WebhookTemplate.EventType.PROCESS_SUCCESS;
            // Only FAULTED sends the PROCESS_FAILURE webhooks; every other result sends
            // PROCESS_SUCCESS.
            if (procReq.getResult() == ExecutionResult.FAULTED) {
                type = WebhookTemplate.EventType.PROCESS_FAILURE;
            }

            // These are ProcessWebhook rows, the same kind whose references make
            // WebhookTemplateFactory.isInUse block a template delete.
            List<ProcessWebhook> webhooks = FactoryLookup.getProcessWebhookFactory()
                    .getWebhooksForProcessAndEvent(proc, type);

            // The context uses the user who made the request, not the system user.
            Map<String, Object> webhookContext = generateContextAsUser(event, procReq.getUser());

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            // Failures are logged and swallowed, and commit is skipped.
            log.error("Error handling Webhook Approval Completed event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            txman.forceEnd();
        }
    }

    /**
     * Protected so that a subclass can replace context generation for this event and user.
     */
    protected Map<String, Object> generateContextAsUser(Event event, SecurityUser user) throws Exception {
        return new GenericProcessCompletedContextGenerator()
                .generateContextAsUser(event, user);
    }

    @Override
    public String[] getEventTypes() {
        // This name must match the event class that handleEvent casts to.
        return new String[] { "GenericProcessCompletedEvent" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
