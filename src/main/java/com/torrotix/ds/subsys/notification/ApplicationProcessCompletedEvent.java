/*
 * Stores the identifier of a finished application process request in an event's JSON properties
 * and turns it back into the request when a listener needs it. The constructor writes the type
 * name and the id. getApplicationProcessRequestId reads the id back as a string and parses it, and
 * getApplicationProcessRequest passes that id to the deploy runtime factory, which is looked up at
 * call time.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationProcessCompletedEvent extends Event {

    private static final long serialVersionUID = 172301237102L;
    
    public static final String EVENT_TYPE = "ApplicationProcessCompletedEvent";
    
    /**
     * The constructor stores the id under this key and the getter reads it back from the same key,
     * so the two must stay in step.
     */
    private static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    
    
    public ApplicationProcessCompletedEvent(UUID applicationProcessRequestId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
            eventProperties.put(APPLICATION_PROCESS_REQUEST_ID, applicationProcessRequestId);
        }
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped in an unchecked exception and the
            // constructor needs no throws clause.
            throw new RuntimeException("Error creating event JSON", e);
        }
        this.setProperties(eventProperties);
    }

    
    public ApplicationProcessRequest getApplicationProcessRequest() {
        UUID applicationProcessRequestId = getApplicationProcessRequestId();
        ApplicationProcessRequest appProcReq =
            getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
        return appProcReq;
    }

    public UUID getApplicationProcessRequestId() {
        // The value that getString returns goes straight to UUIDUtil.fromString, so a missing or
        // malformed id surfaces here and not in the constructor.
        return UUIDUtil.fromString(getString(APPLICATION_PROCESS_REQUEST_ID));
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
