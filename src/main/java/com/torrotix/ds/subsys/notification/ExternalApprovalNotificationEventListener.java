/*
 * Sends notifications when an external approval finishes, through the notification scheme of the
 * application that owns the event's environment. handleEvent wraps the raw event, opens a forced
 * transaction and switches the current user to the system user. It then picks the completed or
 * failed entry type from the execution result and hands a context built from the event to the
 * scheme along with the spool manager. Nested finally blocks restore the caller's user and end the
 * transaction in that order. getEventTypes subscribes it to one event type name, and getCriteria
 * returns null.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.event.context.ExternalApprovalCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.task.domain.ExternalApprovalCompletedEvent;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import org.apache.log4j.Logger;

public class ExternalApprovalNotificationEventListener extends NotificationEventListener {
    
    private static final Logger log = Logger.getLogger(ExternalApprovalNotificationEventListener.class);

    /**
     * Package-private wrapper factory. handleEvent reads the result and environment only through
     * the object built here.
     */
    ExternalApprovalCompletedEvent getNotificationEvent(Event event) {
        return new ExternalApprovalCompletedEvent(event);
    }
    
    @Override
    public void handleEvent(Event event) {
        // transaction management
        
        ExternalApprovalCompletedEvent notificationEvent = getNotificationEvent(event);
        
        TxManager txman = UDTxManagerLookup.get();
        // Paired with forceEnd in the outer finally, so the transaction is ended even when
        // building or sending throws. This method never commits.
        txman.forceBegin();
        
        try {
            // Captured before the switch so the inner finally can put the caller's user back
            // instead of clearing it.
            SecurityUser user = UserLookup.getUser();
            
            // send as the system user, restoring the previous user afterwards
            UserLookup.setUser(UserLookup.getSystemUser());
            
            try {
                ExecutionResult result = notificationEvent.getResult();
                Environment environment = notificationEvent.getEnvironment();
                Application application = environment.getApplication();
                
                NotificationEntry.NotificationEntryType notificationType = 
                        NotificationEntry.NotificationEntryType.EXTERNAL_APPROVAL_COMPLETED;
                // Any result other than SUCCEEDED, including null, is treated as failure. For
                // example, FAULTED selects EXTERNAL_APPROVAL_FAILED.
                if (result != ExecutionResult.SUCCEEDED) {
                    notificationType = 
                            NotificationEntry.NotificationEntryType.EXTERNAL_APPROVAL_FAILED;
                }

                NotificationScheme notificationScheme = application.getNotificationScheme();

                // With no scheme on the application, nothing is sent and nothing is logged.
                if (notificationScheme != null) {

                    Map<String, Object> context = generateContext(event);
                    EmailSpoolManager spoolManager = getSpoolManager();
                    try {
                        notificationScheme.sendNotifications(
                                notificationType, context, spoolManager, application, environment);
                    }
                    catch (NotificationException e) {
                        // Only NotificationException is logged and swallowed here. Any runtime
                        // exception propagates to the caller after the user is restored and the
                        // transaction is ended.
                        log.error("Error sending notification on " + notificationType, e);
                    }
                }
            } finally {
                UserLookup.setUser(user);
            }
        } finally {
            txman.forceEnd();
        }
    }

    protected Map<String, Object> generateContext(Event event) {
        return new ExternalApprovalCompletedContextGenerator().generateContext(event);
    }
    
    @Override
    public String[] getEventTypes() {
        // Subscription key; it must match the type name under which the producer publishes the
        // event.
        return new String[] { "uDeploy.ExternalApprovalCompleted" };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
    
}
