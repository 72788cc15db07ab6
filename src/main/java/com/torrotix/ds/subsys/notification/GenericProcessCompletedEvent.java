/*
 * Event raised when a generic process request completes; its JSON properties carry the event type
 * name and the request id. Consumers read the id back with getProcessRequestId, or load the full
 * ProcessRequest from the process request factory with getProcessRequest.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.request.ProcessRequest;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GenericProcessCompletedEvent extends Event  {

    private static final long serialVersionUID = 172301237103L;

    /** Name of this event type */
    public static final String EVENT_TYPE =
        "GenericProcessCompletedEvent";

    private static final String PROCESS_REQUEST_ID = "processRequestId";
    
    public GenericProcessCompletedEvent(UUID processRequestId) {
        JSONObject eventProperties = new JSONObject();

        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
            // Stored under the same key that getProcessRequestId reads as a string and parses with
            // UUIDUtil.fromString.
            eventProperties.put(PROCESS_REQUEST_ID, processRequestId);
        }
        catch (JSONException e) {
            // Rethrown unchecked so that creating the event never needs a checked-exception
            // handler.
            throw new RuntimeException("Error creating event JSON", e);
        }
        setProperties(eventProperties);
    }
    
    public ProcessRequest getProcessRequest() {
        UUID processRequestId = getProcessRequestId();
        // Each call queries the factory again; the event holds only the id, never the loaded
        // request.
        return FactoryLookup.getProcessRequestFactory().getProcessRequest(processRequestId);
    }
    
    public UUID getProcessRequestId() {
        return UUIDUtil.fromString(getString(PROCESS_REQUEST_ID));
    }
}
