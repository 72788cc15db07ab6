/*
 * Builds and reads the event announcing that an approval completed. newEvent writes a JSON payload
 * holding the type name and the approval ID. The constructor checks a received event's type and
 * parses the ID back, so both sides depend on the same type string and property name.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.services.event.Event;
import com.torrotix.commons.util.UUIDUtil;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The Approval completed event.
 */
public class ApprovalCompletedEvent {
    
    /** The event type. */
    public static final String EVENT_TYPE = "uDeploy.ApprovalCompleted";
    
    /** The property holding the approval ID. */
    public static final String APPROVAL_ID_PROPERTY = "approvalId";

    /** The ID of the completed approval. */
    private final UUID approvalId;
    
    
    /**
     * @param approval The completed approval.
     * @return A new approval completed event for the given approval.
     * @throws JSONException If the JSON events cannot be created.
     */
    public static Event newEvent(Approval approval) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_type_name", EVENT_TYPE);
        json.put(APPROVAL_ID_PROPERTY, approval.getId());
        
        return new Event(json);
    }

    /**
     * Constructor that parses the given event to extract parameters.
     * @param e The event to parse.
     */
    public ApprovalCompletedEvent(Event e) {
        // Any other event type is rejected with IllegalArgumentException naming both the expected
        // and the actual type.
        if (!EVENT_TYPE.equals(e.getType())) {
            throw new IllegalArgumentException("Event is not an "
                    + ApprovalCompletedEvent.class.getSimpleName() + ". Expected type " + EVENT_TYPE
                    + " and found " + e.getType());
        }
        
        String approvalId = e.getString(
                APPROVAL_ID_PROPERTY);
        // The ID comes back as a string and is parsed into a UUID.
        this.approvalId = UUIDUtil.fromString(approvalId);
    }
    
    public UUID getApprovalId() {
        return approvalId;
    }
}
