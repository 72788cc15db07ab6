/*
 * Converts ServerFeatures to and from a JSON array of feature name strings. serialize walks the
 * features' iterable and appends each name in that order. deserialize reads the array back into a
 * new ServerFeatures and trims each name.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ServerFeatures;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Carries server features as a JSON array of strings.
 */
public class TypeSerializerServerFeatures extends TypeSerializerBaseJSONArraySingleType {

    /**
     * Package-private; hands ServerFeatures.class to the base constructor.
     */
    TypeSerializerServerFeatures() {
        super(ServerFeatures.class);
    }

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) throws JSONException {
        // Any other type fails this cast with a ClassCastException; root and context are not used.
        ServerFeatures features = (ServerFeatures)object;
        JSONArray array = new JSONArray();
        for (String feature : features.iterable()) {
            array.put(feature);
        }
        return array;
    }

    @Override
    public ServerFeatures deserialize(Class<?> type, Object object, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        ServerFeatures features = new ServerFeatures();
        // An empty array yields a ServerFeatures to which nothing was added.
        JSONArray json = (JSONArray)object;
        for (int i = 0; i < json.length(); i++) {
            // Names are trimmed on read, as for agent and relay features.
            features.addFeature(json.getString(i).trim());
        }
        return features;
    }
}
