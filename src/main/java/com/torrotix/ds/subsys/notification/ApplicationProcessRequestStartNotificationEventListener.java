/*
 * Sends process-started notifications through the scheme of the application that a starting
 * request belongs to. handleEvent follows the same steps as the completed-process listener. It
 * opens a transaction and loads the request as the system user. It then runs as the request's user
 * while it checks read access and builds the context, and afterwards restores the previous user
 * and ends the transaction. Unlike that listener, the entry type is always PROCESS_STARTED, and
 * the user is passed on to the context generator.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ApplicationProcessRequestStartContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessRequestStartNotificationEventListener extends NotificationEventListener {
    
    private final static Logger log =
        Logger.getLogger(ApplicationProcessRequestStartNotificationEventListener.class);
    
    
    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        // Paired with forceEnd in the outer finally, so the transaction closes on every path.
        txman.forceBegin();
        try {
            ApplicationProcessRequestStartEvent processEvent = (ApplicationProcessRequestStartEvent) event;
            
            // get the request and application
            ApplicationProcessRequest request;
            // The request is loaded as the system user, and the user is cleared as soon as the
            // lookup ends.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                request = processEvent.getApplicationProcessRequest();
            }
            finally {
                UserLookup.setUser(null);
            }
            SecurityUser currentUser = UserLookup.getUser();
            // The read check and the context building below run as the user who started the
            // request.
            UserLookup.setUser(request.getUser());
            
            request.assertRead();
            
            Application application = request.getApplication();
            Environment environment = request.getEnvironment();
            try {
                NotificationEntry.NotificationEntryType matchType = NotificationEntry.NotificationEntryType.PROCESS_STARTED;

                NotificationScheme notificationScheme = application.getNotificationScheme();
                // Nothing is sent when the application has no notification scheme.
                if ((notificationScheme != null) && (matchType != null)) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    Map<String, Object> contextObject = generateContextAsUser(event, request.getUser());
                    notificationScheme.sendNotifications(matchType,
                            contextObject, getSpoolManager(), application, environment);
                }
            }
            finally {
                // Puts back the user captured before the switch, whether or not sending failed.
                UserLookup.setUser(currentUser);
            }
        }
        catch (Exception e) {
            // Every exception, including a failed cast of the event, is logged here and not
            // rethrown.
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
        // Passes both the event and the request's user on to the generator.
        return new ApplicationProcessRequestStartContextGenerator().generateContextAsUser(event, user);
    }
    

    @Override
    public Criteria[] getCriteria() {
        return null;
    }


    @Override
    public String[] getEventTypes() {
        return new String[] {ApplicationProcessRequestStartEvent.EVENT_TYPE};
    }
}
