/*
 * Sends approval notifications when an approval completes. It chooses an approval-completed or
 * approval-failed entry, and resolves the environment and application from whichever process
 * request the approval belongs to. The whole handler runs inside a forced transaction as the
 * system user; the previous user is restored afterwards, and the transaction is committed only
 * when nothing escaped. Only NotificationException from sending is caught, so any other failure
 * propagates to the caller once the user is restored and the transaction ended.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ApprovalCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ApprovalCompletedNotificationEventListener extends NotificationEventListener {
    
    private static final Logger log =
            Logger.getLogger(UDeployServer.class);
    
    /**
     * Looked up once when the listener is built and reused for every event.
     */
    private final DeployRuntimeFactory deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    
    
    @Override
    public void handleEvent(Event event) {
        // The generic event is converted before the transaction starts, so a failure here happens
        // outside it.
        ApprovalCompletedEvent approvalEvent = new ApprovalCompletedEvent(event);
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The current user is saved first so the finally block can restore it after the
            // system-user work.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                UUID approvalId = approvalEvent.getApprovalId();
    
                Approval approval = getTaskFactory().getApprovalForId(approvalId);
                    
                NotificationEntry.NotificationEntryType notificationType = NotificationEntry.NotificationEntryType.APPROVAL_COMPLETED;
                // Failure takes precedence; an approval that has not failed keeps
                // APPROVAL_COMPLETED.
                if (approval.isFailed()) {
                    notificationType = NotificationEntry.NotificationEntryType.APPROVAL_FAILED;
                }
                
                UUID appRequestId = approval.getApplicationProcessRequestId();
                UUID compRequestId = approval.getComponentProcessRequestId();
                
                Environment environment;
                // The application request is checked first, so when both ids are set the component
                // request is ignored.
                if (appRequestId != null) {
                    ApplicationProcessRequest appRequest = deployRuntimeFactory.getApplicationProcessRequest(appRequestId);
                    environment = appRequest.getEnvironment();
                }
                else if (compRequestId != null) {
                    ComponentProcessRequest compRequest = deployRuntimeFactory.getComponentProcessRequest(compRequestId);
                    environment = compRequest.getEnvironment();
                }
                else {
                    // This exception is not caught in this method, so it skips the commit and
                    // leaves handleEvent once the user is restored and the transaction ended.
                    throw new RuntimeException("Neither an application process request nor a component process request were given for an approval activity.");
                }
                
                // The application comes from the environment, so both request branches reach it
                // the same way.
                Application application = environment.getApplication();
                
                NotificationScheme notificationScheme = application.getNotificationScheme();
                if (notificationScheme != null) {
                    Map<String, Object> context = generateContext(event);

                    EmailSpoolManager spoolManager = getSpoolManager();
                    
                    // A NotificationException is only logged, so the transaction is still
                    // committed afterwards.
                    try {
                        notificationScheme.sendNotifications(notificationType, 
                                context, spoolManager, application, environment);
                    }
                    catch (NotificationException e) {
                        log.error("Error sending notification on " + notificationType, e);
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }
            // Reached only when the block above finishes without an uncaught exception; forceEnd
            // then closes the transaction either way.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    
    protected Map<String, Object> generateContext(Event event) {
        return new ApprovalCompletedContextGenerator().generateContext(event);
    }

    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    
    @Override
    public String[] getEventTypes() {
        // Listens for this literal type name rather than for a constant on an event class.
        return new String[] {"uDeploy.ApprovalCompleted"};
    }
    
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
