/*
 * Sends process success or failure notifications when a generic process request completes.
 * handleEvent opens a forced transaction, runs as the system user and casts the event to
 * GenericProcessCompletedEvent to load its ProcessRequest. It maps the request result to an entry
 * type and sends through the notification scheme of the request's process, with a context built
 * from the event. Every exception is logged and not rethrown, the current user is cleared
 * afterwards, and the transaction is ended without an explicit commit.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.event.context.GenericProcessCompletedContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessCompletedNotificationEventListener extends NotificationEventListener {

    private static final Logger log = Logger.getLogger(GenericProcessCompletedNotificationEventListener.class);
    
    @Override
    public void handleEvent(Event event) {
        // transaction management
        
        TxManager txman = UDTxManagerLookup.get();
        // Ended in the last finally. There is no commit call in this method.
        txman.forceBegin();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // The cast throws ClassCastException for any other event type; the outer catch
                // logs that like any other failure.
                GenericProcessCompletedEvent processEvent = (GenericProcessCompletedEvent) event;
                ProcessRequest request = processEvent.getProcessRequest();
                
                NotificationEntry.NotificationEntryType matchType = null;
                // Only FAULTED counts as failure; every other result, including null, selects
                // PROCESS_SUCCESS.
                if (request.getResult() == ExecutionResult.FAULTED) {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_FAILURE;
                }
                else {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_SUCCESS;
                }
                
                NotificationScheme notificationScheme = request.getProcess().getNotificationScheme();
                
                // matchType is always set by the branch above, so only a missing scheme skips
                // sending.
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    
                    Map<String, Object> context =
                        new GenericProcessCompletedContextGenerator().generateContext(event);
                    
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), request);
                }
            } finally {
                // Clears the user to null rather than restoring whoever was set before this
                // handler ran.
                UserLookup.setUser(null);
            }
        } catch (Exception e) {
            // The catch-all means no failure ever reaches the event dispatcher; it appears only in
            // this log.
            log.error("Error sending workflow notification", e);
        } finally {
            txman.forceEnd();
        }
    }
    
    @Override
    public String[] getEventTypes() {
        // Same constant the event writes as its event_type_name, so the two stay in step.
        return new String[] { GenericProcessCompletedEvent.EVENT_TYPE };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

}
