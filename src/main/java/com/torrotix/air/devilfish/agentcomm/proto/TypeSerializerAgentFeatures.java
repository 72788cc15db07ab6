/*
 * Converts AgentFeatures to and from a JSON array with one string per feature name.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class TypeSerializerAgentFeatures extends TypeSerializerBaseJSONArraySingleType {

    TypeSerializerAgentFeatures() {
        super(AgentFeatures.class);
    }

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) throws JSONException {
        AgentFeatures features = (AgentFeatures)object;
        JSONArray array = new JSONArray();
        for (String feature : features.iterable()) {
            array.put(feature);
        }
        return array;
    }

    @Override
    public AgentFeatures deserialize(Class<?> type, Object object, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        AgentFeatures features = new AgentFeatures();
        JSONArray json = (JSONArray)object;
        for (int i = 0; i < json.length(); i++) {
            // Names are trimmed when read but not when written, so " x " from a peer is stored as
            // "x".
            features.addFeature(json.getString(i).trim());
        }
        return features;
    }
}
