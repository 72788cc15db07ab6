/*
 * Maps SetAgentPropertiesMessage to and from JSON: a property cookie, a version string and a
 * string-to-string properties object. serialize writes the three values into the given root.
 * deserialize reads them with the JSONObject getters directly, so a missing version, cookie or
 * properties key throws JSONException instead of defaulting.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetAgentPropertiesMessage
        extends TypeSerializerBaseJSONObjectSingleType {
    
    private static final String PROPERTIES = "properties";
    
    private static final String VERSION = "version";
    
    private static final String PROPERTY_COOKIE = "propertyCookie";
    
    TypeSerializerSetAgentPropertiesMessage() {
        super(SetAgentPropertiesMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        SetAgentPropertiesMessage msg = (SetAgentPropertiesMessage) object;
        JSONObject o = (JSONObject) root;
        // The cookie is written before the version, but key order has no effect on reading, which
        // looks each value up by name.
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        o.put(VERSION, msg.getVersion());
        o.put(PROPERTIES, msg.getProperties());
        return o;
    }

    @Override
    public SetAgentPropertiesMessage deserialize(Class<?> type, Object root,
            SerializationContext context) throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetAgentPropertiesMessage msg = new SetAgentPropertiesMessage();
        msg.setVersion(o.getString(VERSION));
        msg.setPropertyCookie(o.getString(PROPERTY_COOKIE));
        // Builds a new HashMap, so the input's key order is not kept; for example
        // {"properties":{"a":"1","b":"2"}} gives the map {a=1, b=2}.
        Map<String,String> props = new HashMap<String,String>();
        JSONObject po = o.getJSONObject(PROPERTIES);
        Iterator<?> i = po.keys();
        while (i.hasNext()) {
            String k = i.next().toString();
            // Each value is read with getString, so every entry must be present under its key; an
            // empty properties object gives an empty map, not null.
            String v = po.getString(k);
            props.put(k, v);
        }
        msg.setProperties(props);
        return msg;
    }

}
