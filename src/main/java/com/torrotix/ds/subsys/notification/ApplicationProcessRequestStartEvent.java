/*
 * Stores the identifier of an application process request that is starting, kept in the event's
 * JSON properties, and resolves it back to the request through the deploy runtime factory on
 * demand. The constructor writes the type name and the id. getApplicationProcessRequest reads the
 * id string, parses it and looks the request up.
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

public class ApplicationProcessRequestStartEvent extends Event {

    private static final long serialVersionUID = 172301237102L;
    
    public static final String EVENT_TYPE = "ApplicationProcessRequestStartEvent";
    
    /**
     * Both the constructor and getApplicationProcessRequest use this key, and it differs from the
     * key the completed-process event uses.
     */
    private static final String PROCESS_REQUEST_ID = "processRequestId";
    
    
    public ApplicationProcessRequestStartEvent(UUID processRequestId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
            eventProperties.put(PROCESS_REQUEST_ID, processRequestId);
        }
        catch (JSONException e) {
            // The checked JSONException is wrapped in an unchecked exception, so callers never
            // need to handle it.
            throw new RuntimeException("Error creating event JSON", e);
        }
        this.setProperties(eventProperties);
    }

    
    public ApplicationProcessRequest getApplicationProcessRequest() {
        UUID applicationProcessRequestId = UUIDUtil.fromString(getString(PROCESS_REQUEST_ID));
        ApplicationProcessRequest appProcReq =
            getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
        return appProcReq;
    }


    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
