/*
 * Emails each eligible user of a newly created task a personal link for responding to it.
 * handleEvent reads the task id from the event and loads the task inside a forced transaction as
 * the system user. It keeps eligible users that have an email address and chooses a template name
 * by task kind. For each recipient it creates a response token, adds a respondUrl to a copy of the
 * shared context and hands a templated email to the spool manager. A failure for one recipient is
 * logged and the loop moves on; the transaction commits after the loop, and other exceptions
 * propagate.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.event.context.TaskCreatedContextGenerator;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskCreatedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Will notify users when they have a task to respond to.
 */
public class TaskCreatedNotificationEventListener extends NotificationEventListener {
    private static final Logger log = Logger.getLogger(TaskCreatedNotificationEventListener.class);
    
    /**
     * Built once per listener and reused for every event it handles.
     */
    private final TaskCreatedContextGenerator taskCreatedContextGenerator;

    public TaskCreatedNotificationEventListener() {
        taskCreatedContextGenerator = new TaskCreatedContextGenerator();
    }

    /**
     * The field is assigned before the check, but the check still rejects null by throwing
     * NullPointerException, so construction fails.
     */
    public TaskCreatedNotificationEventListener(TaskCreatedContextGenerator taskCreatedContextGenerator) {
        this.taskCreatedContextGenerator = taskCreatedContextGenerator;
        Objects.requireNonNull(taskCreatedContextGenerator);
    }

    @Override
    public void handleEvent(Event event) {
        // Wraps the raw event so the task id can be read from it.
        final TaskCreatedEvent taskEvent = new TaskCreatedEvent(event);
        
        if (log.isDebugEnabled()) {
            log.debug("Handling event " + event);
        }
        // transaction management
        final TxManager txman = UDTxManagerLookup.get();
        // Committed only if no exception escapes the body; forceEnd in the outer finally always
        // ends it.
        txman.forceBegin();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                final Task task = getTaskFactory().getTaskForId(taskEvent.getTaskId());
                
                // The result may contain users without an email; they are filtered out below.
                final List<SecurityUser> users = task.getEligibleUsers(false);
                
                // With no eligible users, nothing is sent, but the transaction is still committed.
                if (users.isEmpty()) {
                    log.warn("Received a task created event and found no users to complete it: "
                            + taskEvent.getTaskId());
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Sending notification to users: " + users);
                    }
                    
                    // Generated once and used as the shared base that each recipient's copy starts
                    // from.
                    final Map<String, Object> context = taskCreatedContextGenerator.generateContext(event);
                    
                    // ensure one copy of the email is sent to all users that need it
                    final Set<SecurityUser> recipients = new HashSet<>();
                    
                    for (final SecurityUser user : users) {
                        // Users with a null or empty email are dropped. The set removes duplicates
                        // by SecurityUser equality, so a user listed twice gets one email.
                        if (!StringUtil.isEmpty(user.getEmail())) {
                            recipients.add(user);
                        }
                    }
                    
                    if (log.isDebugEnabled()) {
                        final Set<String> emails = recipients.stream()
                                .map(SecurityUser::getEmail)
                                .collect(Collectors.toSet());
                        
                        log.debug("Sending notification to: " + emails);
                    }
                    
                    // When every eligible user lacks an email, nothing is sent and nothing beyond
                    // debug output is logged.
                    if (!recipients.isEmpty()) {
                        // The template that will be used, chosen by the kind of task.
                        String templateName;

                        // ComponentTask is checked first, so a task that is also an
                        // ApplicationTask or ApprovalTask uses the component template name.
                        if (task instanceof ComponentTask) {
                            ComponentTask componentTask = (ComponentTask) task;
                            templateName = componentTask.getNotificationTemplateName();
                        }
                        else if(task instanceof ApplicationTask){
                            final ApplicationTask applicationTask = (ApplicationTask) task;
                            templateName = applicationTask.getNotificationTemplateName();
                        }
                        else if(task instanceof ApprovalTask){
                            final ApprovalTask approvalTask = (ApprovalTask) task;
                            templateName = approvalTask.getNotificationTemplateName();
                            // Only approval tasks fall back to a default name ("ApprovalCreated");
                            // the other kinds may end up with no name.
                            if (templateName == null) {

                                templateName = "ApprovalCreated";
                            }
                        }
                        else{
                            // Any other task kind reads the "templateName" property from its prop
                            // sheet.
                            PropSheet propSheet = task.getPropSheet();
                            templateName = propSheet.getPropValue("templateName");
                        }

                        // A null or empty name skips all sending, and the transaction is still
                        // committed.
                        if(StringUtils.isEmpty(templateName)){
                            log.trace("Not sending notifications because no notification template selected for this task");
                            // Ok, if no template selected to send notifications don't create one for them.

                        }
                        else {
                            // Load the template by name
                            final TemplateLoader templateLoader = NotificationConfig.getInstance()
                                    .getTemplateLoader();
                            // Looked up once by name and shared by every recipient's email.
                            final MultiSectionTemplate template =
                                    templateLoader.getMultiSectionTemplateByName(templateName);

                            // Each recipient is handled independently; an exception for one is
                            // caught inside the lambda, so the rest still receive mail.
                            recipients.forEach(recipient -> {
                                // create copy of the context so we can put a link in for this user
                                final Map<String, Object> userContext = new HashMap<>(context);

                                try {
                                    // create a response token for each user so the task can be
                                    // accessed by an external token only
                                    final String tokenString = FactoryLookup.getTaskResponseTokenFactory()
                                            .create(task.getId(), recipient.getId()).getToken();

                                    // With external URL X and token T this gives "X/token/T", a
                                    // link usable only by this recipient.
                                    userContext.put("respondUrl", String.format("%s/token/%s",
                                            SystemConfiguration.getInstance().getExternalUserURL(),
                                            tokenString));

                                    final TemplatedEmailMessage email =
                                            new TemplatedEmailMessage(template, userContext);

                                    // One recipient per email, so no user sees another user's
                                    // token.
                                    email.addToRecipient(recipient.getEmail());

                                    if (log.isDebugEnabled()) {
                                        log.debug("Sending email to spooler: " + email);
                                    }

                                    getSpoolManager().send(email);
                                }
                                catch (final Exception e) {
                                    // The log names the recipient and address. The token created
                                    // for this user may already exist even though the email was
                                    // not queued.
                                    log.error(String.format("Could not send email to %s(%s)",
                                            recipient.getName(), recipient.getEmail()), e);
                                }
                            });
                        }
                    }
                }
                
                // Also commits the response tokens created for recipients in the loop above.
                txman.commit();
            } finally {
                // Clears the user to null instead of restoring any earlier one.
                UserLookup.setUser(null);
            }
        } finally {
            txman.forceEnd();
        }
        
        // Not reached when an exception escapes the transaction block, because this method has no
        // catch.
        if (log.isDebugEnabled()) {
            log.debug("Handled event " + event);
        }
    }
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }
    
    @Override
    public String[] getEventTypes() {
        return new String[] {"DeployServer.TaskCreated"};
    }
    
    /**
     * Resolved through FactoryLookup on each call rather than held in a field.
     */
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
