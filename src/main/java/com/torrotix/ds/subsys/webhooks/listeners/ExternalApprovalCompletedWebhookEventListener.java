/*
 * Sends webhooks when an external approval completes. handleEvent wraps the raw event, picks a
 * completed or failed event type from its result, and reads the environment straight from the
 * wrapper. It then sends the matching application webhooks with a context generated from the event
 * alone. Like the other listeners, it runs in a forced transaction as the system user. Errors are
 * logged, and the previous user is always restored and the transaction ended.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.event.context.ExternalApprovalCompletedContextGenerator;
import com.torrotix.ds.subsys.task.domain.ExternalApprovalCompletedEvent;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExternalApprovalCompletedWebhookEventListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(ExternalApprovalCompletedWebhookEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // The wrapper supplies both the result and the environment, so no approval entity is
            // loaded.
            ExternalApprovalCompletedEvent eapEvent = new ExternalApprovalCompletedEvent(event);

            WebhookTemplate.EventType type = WebhookTemplate.EventType.EXTERNAL_APPROVAL_COMPLETED;
            // This test is stricter than in the process listeners: every result other than
            // SUCCEEDED counts as a failure. For example, a FAULTED result sends the
            // EXTERNAL_APPROVAL_FAILED webhooks.
            if (eapEvent.getResult() != ExecutionResult.SUCCEEDED) {
                type = WebhookTemplate.EventType.EXTERNAL_APPROVAL_FAILED;
            }

            Environment env = eapEvent.getEnvironment();

            List<ApplicationWebhook> webhooks = FactoryLookup.getApplicationWebhookFactory()
                    .getWebhooksForEnvironmentAndEvent(env, type);

            // The context is built from the event only, with no user argument.
            Map<String, Object> webhookContext = generateContext(event);

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            // Any exception is logged and swallowed. Because commit sits inside the try, it is
            // skipped when this block runs.
            log.error("Error handling Webhook Approval Completed event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            txman.forceEnd();
        }
    }

    protected Map<String, Object> generateContext(Event event) {
        return new ExternalApprovalCompletedContextGenerator().generateContext(event);
    }

    @Override
    public String[] getEventTypes() {
        // This name must match the events that ExternalApprovalCompletedEvent can wrap.
        return new String[] { "uDeploy.ExternalApprovalCompleted" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
