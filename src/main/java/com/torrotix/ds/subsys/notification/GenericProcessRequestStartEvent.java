/*
 * Event raised when a generic process request starts; its JSON properties hold the type name and
 * the request id. getProcessRequest parses the stored id and loads the request from the process
 * request factory for the start notification listener.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.request.ProcessRequest;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GenericProcessRequestStartEvent extends Event {

    /**
     * Uses the same value as GenericProcessCompletedEvent's serialVersionUID.
     */
    private static final long serialVersionUID = 172301237103L;

    /** Name of this event type */
    public static final String EVENT_TYPE =
        "GenericProcessRequestStartEvent";

    private static final String PROCESS_REQUEST_ID = "processRequestId";

    public GenericProcessRequestStartEvent(UUID processRequestId) {
        JSONObject eventProperties = new JSONObject();

        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
            // Stored under the key that getProcessRequest reads back as a string and parses with
            // UUIDUtil.fromString.
            eventProperties.put(PROCESS_REQUEST_ID, processRequestId);
        }
        catch (JSONException e) {
            throw new RuntimeException("Error creating event JSON", e);
        }
        
        setProperties(eventProperties);
    }

    public ProcessRequest getProcessRequest() {
        // Parses and queries the factory on every call; nothing is cached on the event.
        UUID processRequestId = UUIDUtil.fromString(getString(PROCESS_REQUEST_ID));
        return FactoryLookup.getProcessRequestFactory().getProcessRequest(processRequestId);
    }
}
