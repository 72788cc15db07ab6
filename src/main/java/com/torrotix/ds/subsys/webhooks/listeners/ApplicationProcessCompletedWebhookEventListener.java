/*
 * Sends webhooks when an application process finishes. handleEvent runs in its own forced
 * transaction as the system user. It picks a success or failure event type from the request result
 * and loads the application webhooks for the request's environment and that type. It then builds
 * the template context as the user who made the request and passes both to createWebhookMessages.
 * The finally block always restores the thread's previous user and ends the transaction.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ApplicationProcessCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.ApplicationProcessCompletedEvent;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessCompletedWebhookEventListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(ApplicationProcessCompletedWebhookEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin opens the transaction used by the lookups. commit runs only after every
        // message has been created, and forceEnd always closes the transaction.
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        // oldUser is captured before the system user is set, so the finally block can restore the
        // original user even after an error.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            ApplicationProcessCompletedEvent appProcCompEvent = (ApplicationProcessCompletedEvent) event;
            ApplicationProcessRequest appProcReq = appProcCompEvent.getApplicationProcessRequest();

            WebhookTemplate.EventType type = WebhookTemplate.EventType.PROCESS_SUCCESS;
            // Only FAULTED counts as a failure. Any other result value sends the PROCESS_SUCCESS
            // webhooks.
            if (appProcReq.getResult() == ExecutionResult.FAULTED) {
                type = WebhookTemplate.EventType.PROCESS_FAILURE;
            }

            Environment env = appProcReq.getEnvironment();

            List<ApplicationWebhook> webhooks = FactoryLookup.getApplicationWebhookFactory()
                    .getWebhooksForEnvironmentAndEvent(env, type);

            // The context is generated for the request's user, not for the system user set above.
            Map<String, Object> webhookContext = generateContextAsUser(event, appProcReq.getUser());

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            // Any exception, including a ClassCastException if another event type arrives, is
            // logged and swallowed. commit is then skipped, and forceEnd closes the transaction.
            log.error("Error handling Webhook Approval Completed event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            txman.forceEnd();
        }
    }

    /**
     * Protected so that a subclass can supply a different context for the same event and user.
     */
    protected Map<String, Object> generateContextAsUser(Event event, SecurityUser user) throws Exception {
        return new ApplicationProcessCompletedContextGenerator().generateContextAsUser(event, user);
    }

    @Override
    public String[] getEventTypes() {
        // handleEvent casts to ApplicationProcessCompletedEvent, so this name must identify that
        // event class.
        return new String[] { "ApplicationProcessCompletedEvent" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
