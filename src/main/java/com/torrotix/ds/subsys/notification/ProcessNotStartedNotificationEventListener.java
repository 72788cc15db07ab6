/*
 * Sends PROCESS_NOT_STARTED notifications for a scheduled application process request that did not
 * start. handleEvent opens a forced transaction, switches to the system user, casts the event to
 * ScheduledProcessNotStartedEvent and delegates to generateNotification. It commits only if that
 * returns normally. generateNotification loads the request and sends through its application's
 * notification scheme, passing the request's environment and a context from generateContext;
 * without a scheme it only logs at debug. Any exception is logged, the user is cleared to null,
 * and the transaction is always ended.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.event.context.ScheduledProcessNotStartedContextGenerator;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;

import org.apache.log4j.Logger;

public class ProcessNotStartedNotificationEventListener extends NotificationEventListener {

    private static final Logger log = Logger.getLogger(ProcessNotStartedNotificationEventListener.class);
    
    @Override
    public void handleEvent(Event event) {
        // transaction management
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // A different event type throws ClassCastException here, which the outer catch
                // logs.
                ScheduledProcessNotStartedEvent processEvent = (ScheduledProcessNotStartedEvent) event;
                generateNotification(processEvent);
                // Not reached if generateNotification throws, so a failed send leaves forceEnd to
                // end the transaction without a commit.
                txman.commit();
            } finally {
                // Clears the user rather than restoring one set before this call.
                UserLookup.setUser(null);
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
     * NotificationException from sendNotifications is not caught here; it propagates to the catch
     * in handleEvent.
     */
    private void generateNotification(ScheduledProcessNotStartedEvent event)
    		throws NotificationException {
    	
    	// The request is loaded through the id held by the event object itself.
    	ApplicationProcessRequest request = event.getApplicationProcessRequest();
    	
    	NotificationEntry.NotificationEntryType matchType = null;
    	matchType = NotificationEntry.NotificationEntryType.PROCESS_NOT_STARTED;

    	Environment environment = request.getEnvironment();
    	// Both the environment and the application come from the request; only the application's
    	// scheme is consulted, and the environment is passed along to it.
    	Application application = request.getApplication();
    	NotificationScheme notificationScheme = application.getNotificationScheme();

    	if (notificationScheme != null) {
    		// The guard skips building the message string when debug logging is off.
    		if (log.isDebugEnabled()) {
    			log.debug("Using scheme " + notificationScheme + " for event " + event);
    		}

    		Map<String, Object> context = generateContext(event);

    		notificationScheme.sendNotifications(matchType, context, getSpoolManager(),
    				application, environment);
    	}
    	else {
    		// A missing scheme is not an error here; it leaves only this debug line.
    		if (log.isDebugEnabled()) {
    			log.debug("Notification was not sent. Check configuration.");
    		}
    	}
    }
    
    /**
     * Protected, so a subclass can replace the context while keeping the send logic.
     */
    protected Map<String, Object> generateContext(Event event) {
    	return new ScheduledProcessNotStartedContextGenerator().generateContext(event);
    }

	@Override
	public Criteria[] getCriteria() {
		return null;
	}

	@Override
	public String[] getEventTypes() {
		// Uses the same constant the event writes as its event_type_name.
		return new String[] { ScheduledProcessNotStartedEvent.EVENT_TYPE };
	}
    
}
