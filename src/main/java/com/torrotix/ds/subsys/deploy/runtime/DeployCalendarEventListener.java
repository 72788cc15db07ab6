/*
 * Listens for calendar events of type "Deployment" and acts on the request data each event
 * carries. handleEvent checks the properties in a fixed order. An application process request ID
 * is queued for external approval together with any encrypted secret properties, a component
 * request ID is only logged, and an application ID starts a new request from a recurring entry.
 * Each of the two working paths opens its own forced transaction and switches the current user for
 * its lookups. Both paths log any failure instead of rethrowing it, so it never reaches the caller
 * of handleEvent.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployCalendarEventListener implements EventListener {

    private static final Logger log = Logger.getLogger(DeployCalendarEventListener.class);
    
    public static final String EVENT_TYPE = "Deployment";
    
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final CalendarFactory calendarFactory;
    
    /**
     * Both factories are fetched once here and reused for every event.
     */
    public DeployCalendarEventListener() {
        
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        calendarFactory = FactoryLookup.getCalendarFactory();
    }
    
    @Override
    public Criteria[] getCriteria() {
        // we filter on the event type so no criteria are required
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[] {EVENT_TYPE};
    }

    @Override
    public void handleEvent(Event event) {
        
        String appRequestIdString = event.getString("activity.app.request.id");
        String compRequestIdString = event.getString("activity.comp.request.id");
        String applicationIdString = event.getString("applicationId");
        // The application request ID takes priority, so an event carrying both it and an
        // applicationId is handled as a scheduled app request, not a recurring one.
        if (appRequestIdString != null) {
            log.debug("Found an application process request ID: Submitting app request.");
            UUID requestId = UUIDUtil.fromString(appRequestIdString);
            SecurePropMap map = null;
            // Without the UCD_EXTERNAL_SECRETS property the map stays null, and the request is
            // queued with no external secrets.
            if (event.hasProperty("UCD_EXTERNAL_SECRETS")) {
               map = getExternalSecurePropsFromEntry(event.getString("UCD_EXTERNAL_SECRETS"));
            }
            queueAppRequest(requestId, map);
        } 
        else if (compRequestIdString != null) {
            log.warn("Calendar events for component process requests not supported as they cannot be scheduled");
        }
        else if (applicationIdString != null) {
            log.debug("Found original request data for a recurring app entry. Submitting.");
            UUID applicationId = UUIDUtil.fromString(applicationIdString);
            submitRecurringAppRequest(applicationId, event.getProperties());
        }
        else {
            log.error("Received a calendar event without a relevant request ID property.");
            log.debug(event.getProperties().toString());   
        }
    }

    /**
     * The value is first decrypted, then Base64-decoded, then read as a serialized SecurePropMap.
     * A missing class or an unreadable stream is logged and yields null, so queueAppRequest still
     * runs, only without secrets.
     */
    private SecurePropMap getExternalSecurePropsFromEntry(String value) {
    	try{
        value = CryptStringUtil.decrypt(value);
        byte[] bytes = Base64Codec.INSTANCE.decodeFromString(value);

        try (ByteArrayInputStream bias = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bias)) {
            return (SecurePropMap)ois.readObject();  
        }
        }
    	catch (ClassNotFoundException | IOException ex) {
    		log.error(ex, ex);
    		return null;
    	}
    }
    
    
    private void queueAppRequest(UUID requestId, SecurePropMap map) {
        
        ApplicationProcessRequest appRequest = null;
        
        // we need a transaction for the factory lookup
        // so that both nested transactions can share the
        // target database session
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // we need to resolve the user because it's currently used as the
            // user to execute the factory lookup so we can't use the normal
            // factory security for this operation. skip verification for our
            // internal factory lookup.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                appRequest = deployRuntimeFactory.getApplicationProcessRequest(requestId);
            }
            finally {
                UserLookup.setUser(null);
            }
            
            // now let's try to assert the security for this object with
            // the user on the request.
            UserLookup.setUser(appRequest.getUser());
            appRequest.assertRead();
            
            // both nested transactions are done so we can complete here
            txman.commit();
        }
        catch (Throwable e) {
            log.error(e, e);
        }
        finally {
            // forceEnd runs in every case and closes the transaction opened by forceBegin, whether
            // or not commit was reached.
            txman.forceEnd();
        }
        
        // Queueing happens only after the transaction has ended, and only when the lookup produced
        // a request. A lookup that threw before assigning leaves appRequest null, so nothing is
        // queued.
        if (appRequest != null) {
            DeployService.getInstance().queueExternalApproval(appRequest, map);
        }
    }
    
    
    /**
     * requestJson is the event's full property set. Only the scheduled date is added to it, and it
     * then becomes the body of a new process request.
     */
    private void submitRecurringAppRequest(UUID applicationId, JSONObject requestJson) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        
        try {
            // verify security with the preserved original user
            try {
                String userId = requestJson.getString("userId");
                UserLookup.setUserById(userId);
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
            
            // look up the original recurring entry
            String calendarEntryIdString = requestJson.getString("calEntryId");
            UUID calendarEntryId = UUIDUtil.fromString(calendarEntryIdString);
            RecurringEntry entry = calendarFactory.getRecurringEntryById(calendarEntryId);
            
            // add this date to the request data for the new entry
            requestJson.put("date", entry.getScheduledDate().getTime());
    
            // submit the request
            ApplicationParam appParam = new ApplicationParam(applicationId.toString());
            ApplicationResource.getInstance().submitProcessRequest(
                    appParam, requestJson, new Date());
            
            // we're done here
            txman.commit();
        }
        catch (Throwable t) {
            log.error(t, t);
        }
        finally {
            txman.forceEnd();
        }
    }

}
