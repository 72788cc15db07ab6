/*
 * Sends notifications when an application process finishes, using the notification scheme of the
 * request's application. handleEvent opens a transaction and loads the request as the system user.
 * It then runs as the request's user while it checks read access, picks the success or failure
 * entry type and builds the message context. The previous user is put back and the transaction
 * ended on every path, and errors are logged rather than passed to the caller.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ApplicationProcessCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessCompletedNotificationEventListener extends NotificationEventListener {
    
    private static final Logger log =
        Logger.getLogger(ApplicationProcessCompletedNotificationEventListener.class);
    
    
    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        // forceEnd in the outer finally is paired with this call, so the transaction closes even
        // when the cast or the lookup fails.
        txman.forceBegin();
        try {
            ApplicationProcessCompletedEvent processEvent = (ApplicationProcessCompletedEvent) event;
            
            // get the request and application
            ApplicationProcessRequest request;
            // The request is loaded as the system user, and the user is cleared right after,
            // before the request's own user takes over.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                request = processEvent.getApplicationProcessRequest();
            }
            finally {
                UserLookup.setUser(null);
            }
            SecurityUser currentUser = UserLookup.getUser();
            // From here on the code runs as the user who started the request, so the read check
            // and the context are evaluated with that user's access.
            UserLookup.setUser(request.getUser());
            
            // Any exception thrown here goes to the outer catch and is logged, so no notification
            // is sent.
            request.assertRead();
            
            Application application = request.getApplication();
            Environment environment = request.getEnvironment();
            try {
                NotificationEntry.NotificationEntryType matchType = null;
                // Only SUCCEEDED counts as success; every other result, including null, maps to
                // PROCESS_FAILURE.
                if (request.getResult() == ExecutionResult.SUCCEEDED) {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_SUCCESS;
                }
                else {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_FAILURE;
                }

                NotificationScheme notificationScheme = application.getNotificationScheme();
                // An application without a scheme sends nothing, and the event is dropped without
                // a log entry.
                if ((notificationScheme != null) && (matchType != null)) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    Map<String, Object> contextObject = generateContextAsUser(event, request.getUser());
                    notificationScheme.sendNotifications(matchType,
                            contextObject, getSpoolManager(), application, environment);
                }
            }
            finally {
                // Restores the user captured before the switch, even when building the context or
                // sending fails.
                UserLookup.setUser(currentUser);
            }
        }
        catch (Exception e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    
    /**
     * Must be called as the user associated with the ApplicationProcess
     */
    protected Map<String, Object> generateContextAsUser(Event event, SecurityUser user) throws Exception {
        return new ApplicationProcessCompletedContextGenerator().generateContext(event);
    }
    

    @Override
    public Criteria[] getCriteria() {
        return null;
    }


    @Override
    public String[] getEventTypes() {
        // Subscribes only to the type name that ApplicationProcessCompletedEvent writes, so the
        // event and this listener are linked through that constant.
        return new String[] {ApplicationProcessCompletedEvent.EVENT_TYPE};
    }
}
