/*
 * Sends PROCESS_STARTED notifications when a generic process request begins. handleEvent opens a
 * forced transaction, switches to the system user, casts the event to
 * GenericProcessRequestStartEvent and loads its request. If the request's process has a
 * notification scheme, it sends through it using the context from generateContext. It commits
 * after sending, then clears the user and ends the transaction in finally blocks. Exceptions are
 * logged and never rethrown.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.event.context.GenericProcessStartContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessRequestStartNotificationEventListener extends NotificationEventListener {

    private static final Logger log = Logger.getLogger(GenericProcessRequestStartNotificationEventListener.class);
    
    @Override
    public void handleEvent(Event event) {
        // transaction management
        
        TxManager txman = UDTxManagerLookup.get();
        // Committed only on the success path below; forceEnd in the last finally always ends it.
        txman.forceBegin();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                GenericProcessRequestStartEvent processEvent = (GenericProcessRequestStartEvent) event;
                ProcessRequest request = processEvent.getProcessRequest();
                
                // A fixed type, so the null check on matchType below never prevents sending.
                NotificationEntry.NotificationEntryType matchType = NotificationEntry.NotificationEntryType.PROCESS_STARTED;
                    

                NotificationScheme notificationScheme = request.getProcess().getNotificationScheme();
                
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    
                    // Protected, so a subclass can supply a different context without changing the
                    // rest of the handler.
                    Map<String, Object> context = generateContext(event);
                    
                    notificationScheme.sendNotifications(
                            matchType, context, getSpoolManager(), request);
                }
                
                // Skipped if sending throws; forceEnd then runs without a commit.
                txman.commit();
            } finally {
                // Sets the user to null instead of restoring any user set before the call.
                UserLookup.setUser(null);
            }
        } catch (Exception e) {
            // Catches everything, including a ClassCastException from the cast, so the dispatcher
            // never sees a failure.
            log.error("Error sending workflow notification", e);
        } finally {
            txman.forceEnd();
        }
    }
    
    protected Map<String, Object> generateContext(Event event) {
        return new GenericProcessStartContextGenerator().generateContext(event);
    }

    @Override
    public String[] getEventTypes() {
        return new String[]{GenericProcessRequestStartEvent.EVENT_TYPE};
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

}
