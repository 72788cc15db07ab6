/*
 * Something that happened, sent to the event services and passed to each listener whose event
 * types and criteria match. The content is a JSON object; its "event_type_name" entry names the
 * type, and an event without one is typed by its class's canonical name. Serializable so that
 * events can be queued and carried across threads.
 */
package com.torrotix.air.services.event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Event
implements Serializable {
    private static final long serialVersionUID = 1L;

    /** the property naming the event type */
    public static final String EVENT_TYPE_PROPERTY = "event_type_name";

    private transient JSONObject properties;

    public Event() {
        this.properties = new JSONObject();
    }

    public Event(JSONObject properties) {
        this.properties = properties == null ? new JSONObject() : properties;
    }

    /**
     * @return the event's type: the event_type_name property, else the class's canonical name
     */
    public String getType() {
        String result = properties.optString(EVENT_TYPE_PROPERTY, null);
        if (result == null || result.isEmpty()) {
            result = getClass().getCanonicalName();
        }
        return result;
    }

    /**
     * @return the event's content, never null; changes to it change the event
     */
    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties == null ? new JSONObject() : properties;
    }

    public boolean hasProperty(String name) {
        return properties.has(name) && !properties.isNull(name);
    }

    /**
     * @return the property as text, or null when absent
     */
    public String getString(String name) {
        if (!hasProperty(name)) {
            return null;
        }
        Object value = properties.opt(name);
        return value == null ? null : value.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(properties.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            properties = new JSONObject((String) in.readObject());
        }
        catch (JSONException e) {
            throw new IOException("Invalid event content", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", " + properties + "}";
    }
}
