/*
 * Sends webhooks when an approval completes. handleEvent wraps the raw event and reloads the
 * Approval by id inside a forced transaction, running as the system user. It chooses
 * APPROVAL_FAILED or APPROVAL_COMPLETED from the approval's state and finds the environment
 * through the deploy runtime factory. It then sends the matching application webhooks with a
 * context built from the event alone. The previous user is restored and the transaction ended in
 * every case.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.event.context.ApprovalCompletedContextGenerator;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApprovalCompletedWebhookEventListener extends AbstractWebhookListener {
    private static final Logger log = Logger.getLogger(ApprovalCompletedWebhookEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        SecurityUser oldUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // The event is wrapped rather than cast. The Approval is read fresh from the task
            // factory by the id the wrapper exposes.
            ApprovalCompletedEvent approvalEvent = new ApprovalCompletedEvent(event);
            Approval approval = FactoryLookup.getTaskFactory().getApprovalForId(approvalEvent.getApprovalId());

            WebhookTemplate.EventType type = WebhookTemplate.EventType.APPROVAL_COMPLETED;
            // The failure branch depends only on isFailed; any other approval sends
            // APPROVAL_COMPLETED webhooks.
            if (approval.isFailed()) {
                type = WebhookTemplate.EventType.APPROVAL_FAILED;
            }

            // The environment is resolved by the approval itself with help from the deploy runtime
            // factory, not read from the event.
            Environment env = approval.getEnvironment(FactoryLookup.getDeployRuntimeFactory());

            List<ApplicationWebhook> webhooks = FactoryLookup.getApplicationWebhookFactory()
                    .getWebhooksForEnvironmentAndEvent(env, type);

            // Unlike the process listeners, no user is passed here, so the context depends only on
            // the event.
            Map<String, Object> webhookContext = generateContext(event);

            createWebhookMessages(webhooks, webhookContext);

            txman.commit();
        }
        catch(Exception e) {
            log.error("Error handling Webhook Approval Completed event", e);
        }
        finally {
            UserLookup.setUser(oldUser);
            // Ends the transaction even when an exception skipped commit.
            txman.forceEnd();
        }
    }

    protected Map<String, Object> generateContext(Event event) {
        return new ApprovalCompletedContextGenerator().generateContext(event);
    }

    @Override
    public String[] getEventTypes() {
        // This name must match the events that ApprovalCompletedEvent can wrap.
        return new String[] { "uDeploy.ApprovalCompleted" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
