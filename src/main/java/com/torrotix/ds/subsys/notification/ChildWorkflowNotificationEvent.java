/*
 * Packs a child workflow notification into an event's JSON properties: the property context id as
 * text, a target URL, a message, and the execution status and result. The getters read each value
 * back. The status and result are rebuilt with valueOf, so the stored text must match an enum
 * constant name exactly; otherwise valueOf throws IllegalArgumentException, or
 * NullPointerException when the value is missing.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ChildWorkflowNotificationEvent extends Event {
    
    private static final long serialVersionUID = 412226793935606846L;
    
    public static final String EVENT_TYPE = "ChildWorkflowNotificationEvent";
    
    private static final String PROPERTY_CONTEXT_ID = "propertyContextId";
    private static final String URL = "url";
    private static final String MESSAGE = "message";
    private static final String STATUS = "status";
    private static final String RESULT = "result";
    
    public ChildWorkflowNotificationEvent(PropertyContext context, String url, String message,
            ExecutionStatus status, ExecutionResult result) {
    
        JSONObject properties = new JSONObject();
        try {
            properties.put("event_type_name", EVENT_TYPE);
            // The id is stored as a string so getPropertyContextId can parse it back; a null
            // context or id throws here, before anything is stored.
            properties.put(PROPERTY_CONTEXT_ID, context.getId().toString());
            properties.put(URL, url);
            properties.put(MESSAGE, message);
            properties.put(STATUS, status);
            properties.put(RESULT, result);
            
            // The properties are set only after every put has succeeded; otherwise the constructor
            // throws and the event gets no properties.
            this.setProperties(properties);
        }
        catch (JSONException e) {
            throw new RuntimeException("Error setting event properties", e);
        }
    }
    
    public UUID getPropertyContextId() {
        String propertyContextIdString = getString(PROPERTY_CONTEXT_ID);
        return UUIDUtil.fromString(propertyContextIdString);
    }
    
    public String getUrl() {
        return getString(URL);
    }
    
    public String getMessage() {
        return getString(MESSAGE);
    }
    
    public ExecutionStatus getStatus() {
        return ExecutionStatus.valueOf(getString(STATUS));
    }
    
    public ExecutionResult getResult() {
        return ExecutionResult.valueOf(getString(RESULT));
    }
}
