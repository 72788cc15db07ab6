/*
 * Queues webhook messages when a task is created, choosing webhooks by where the task's request
 * lives. If the request has an environment, environment-scoped application webhooks are used;
 * otherwise webhooks are looked up by the generic request's process. The no-argument constructor
 * pulls every collaborator from FactoryLookup, while the other constructor takes them directly and
 * rejects nulls. handleEvent opens a forced transaction and runs the lookup, context building,
 * message creation and commit as the system user. Any exception is logged, and the transaction is
 * always ended in the finally block.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.event.context.TaskCreatedContextGenerator;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskCreatedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.webhooks.domain.AbstractWebhook;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessageFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class TaskCreatedWebhookEventListener
        extends AbstractWebhookListener {

    private final static Logger log = Logger.getLogger(TaskCreatedWebhookEventListener.class);

    private final TaskFactory taskFactory;
    private final ApplicationWebhookFactory appWebhookFactory;
    private final ProcessWebhookFactory processWebhookFactory;

    private final TaskCreatedContextGenerator taskCreatedContextGenerator;

    private final WebhookTemplate.EventType type = WebhookTemplate.EventType.TASK_CREATED;

    /**
     * Default wiring: each factory comes from FactoryLookup, plus a fresh
     * TaskCreatedContextGenerator.
     */
    public TaskCreatedWebhookEventListener() {
        this(FactoryLookup.getWebhookMessageFactory(),
                FactoryLookup.getTaskFactory(),
                FactoryLookup.getApplicationWebhookFactory(),
                FactoryLookup.getProcessWebhookFactory(),
                new TaskCreatedContextGenerator());
    }

    public TaskCreatedWebhookEventListener(WebhookMessageFactory webhookMessageFactory,
            TaskFactory taskFactory, ApplicationWebhookFactory appWebhookFactory,
            ProcessWebhookFactory processWebhookFactory, TaskCreatedContextGenerator taskCreatedContextGenerator) {

        // The message factory is handed to AbstractWebhookListener instead of being stored in a
        // field here.
        super(webhookMessageFactory);

        // requireNonNull makes a missing dependency fail with NullPointerException at construction
        // rather than later, while an event is being handled.
        this.taskFactory = Objects.requireNonNull(taskFactory);
        this.appWebhookFactory = Objects.requireNonNull(appWebhookFactory);
        this.processWebhookFactory = Objects.requireNonNull(processWebhookFactory);
        this.taskCreatedContextGenerator = Objects.requireNonNull(taskCreatedContextGenerator);
    }

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        try {
            // Everything from the task lookup through the commit runs as the system user.
            UserLookup.doAsSystemUser(() -> {
                // The raw event is wrapped only to read the task id; if getTaskForId returns null,
                // the next line throws and the catch block logs it.
                TaskCreatedEvent taskEvent = new TaskCreatedEvent(event);
                Task task = taskFactory.getTaskForId(taskEvent.getTaskId());

                Environment env = task.getRequestEnvironment();
                List <? extends AbstractWebhook> webhooks;

                // Environment-scoped webhooks win whenever the request has an environment; both
                // branches yield AbstractWebhook subtypes, hence the wildcard list type.
                if (env != null) {
                    webhooks = appWebhookFactory.getWebhooksForEnvironmentAndEvent(
                            env, type);
                }
                else {
                    SecuredPersistentProcess proc = task.getGenericProcessRequest().getProcess();
                    webhooks = processWebhookFactory.getWebhooksForProcessAndEvent(
                            proc, type);
                }

                // The context is generated from the raw event, not from the wrapped taskEvent.
                Map <String, Object> webhookContext = taskCreatedContextGenerator.generateContext(event);

                createWebhookMessages(webhooks, webhookContext);

                // The commit sits inside the lambda, so it is skipped whenever any earlier step
                // throws.
                txman.commit();
            });
        }
        catch (Exception e) {
            log.error("Error handling webhook Task Created event", e);
        }
        finally {
            // Runs on both the success and failure paths, closing the transaction opened by
            // forceBegin.
            txman.forceEnd();
        }
    }

    @Override
    public String[] getEventTypes() {
        String[] types = new String[1];
        // The single event type name this listener reports.
        types[0] = "DeployServer.TaskCreated";
        return types;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
