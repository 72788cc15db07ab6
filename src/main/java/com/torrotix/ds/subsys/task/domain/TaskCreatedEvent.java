/*
 * Builds and reads the JSON event that announces a new task. newEvent writes the event type, task
 * id and name into a JSON object. The constructor checks the type and reads the id and name back.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.services.event.Event;
import com.torrotix.commons.util.UUIDUtil;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TaskCreatedEvent {

    public static final String EVENT_TYPE =  "DeployServer.TaskCreated";
    
    public static final String TASK_ID_PROPERTY = "TaskId";
    public static final String NAME_PROPERTY = "Name";
    public static final String TYPE_PROPERTY = "Type";

    private final UUID taskId;

    private final String name;
    
    /**
     * Package-private and called only through Task.createEvent. The event_type_name key is what
     * the constructor later checks through getType.
     */
    static Event newEvent(Task task) throws JSONException {
        JSONObject json = new JSONObject();
        
        json.put("event_type_name", EVENT_TYPE);
        json.put(TASK_ID_PROPERTY, task.getId());
        json.put(NAME_PROPERTY, task.getName());

        return new Event(json);
    }

    /**
     * Rejects any event of another type with IllegalArgumentException before reading its fields.
     */
    public TaskCreatedEvent(Event event) {
        if (!EVENT_TYPE.equals(event.getType())) {
            throw new IllegalArgumentException(
                    "Event is not a TaskCreatedEvent. Expected type " 
                    + EVENT_TYPE 
                    + " and found " 
                    + event.getType());
        }
        
        // The id is read back as a string and parsed into a UUID.
        String taskIdString = event.getString(TASK_ID_PROPERTY);
        taskId = UUIDUtil.fromString(taskIdString);
        
        name = event.getString(NAME_PROPERTY);
        
    }

    public UUID getTaskId() {
        return taskId;
    }

    public String getName() {
        return name;
    }
}
