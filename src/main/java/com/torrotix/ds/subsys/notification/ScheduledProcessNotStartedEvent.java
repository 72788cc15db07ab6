/*
 * Event for a scheduled application process request that did not start. The request id is kept
 * only in a Java field; the JSON properties hold just the type name. getApplicationProcessRequest
 * loads the request from the deploy runtime factory using that field.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ScheduledProcessNotStartedEvent extends Event {

	private static final long serialVersionUID = 7496573260578870741L;

	public static final String EVENT_TYPE = "ScheduledProcessNotStartedEvent";
	
	/**
	 * Never written to the JSON properties; getApplicationProcessRequest reads only this field.
	 */
	private UUID requestId;
	
	public ScheduledProcessNotStartedEvent(UUID requestId) {
		this.requestId = requestId;

        JSONObject eventProperties = new JSONObject();

        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException e) {
            // Rethrown unchecked so that constructing the event needs no checked-exception
            // handling.
            throw new RuntimeException("Error creating event JSON", e);
        }

        setProperties(eventProperties);
	}

	public ApplicationProcessRequest getApplicationProcessRequest() {
		return FactoryLookup.getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
	}
	
}
