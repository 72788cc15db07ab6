/*
 * Converts RelayFeatures to and from a JSON array of feature strings, one element per feature.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Type serializer for RelayFeatures instances.
 */
public class TypeSerializerRelayFeatures extends TypeSerializerBaseJSONArraySingleType {
    TypeSerializerRelayFeatures() {
        super(RelayFeatures.class);
    }

    @Override
    public JSONArray serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        RelayFeatures features = (RelayFeatures) object;
        // A new array is built and returned, and the root argument is ignored, unlike the
        // object-based serializers that fill in the root.
        JSONArray array = new JSONArray();
        for (String feature : features.iterable()) {
            array.put(feature);
        }
        return array;
    }

    @Override
    public RelayFeatures deserialize(
            Class<?> type,
            Object object,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        RelayFeatures features = new RelayFeatures();
        JSONArray json = (JSONArray) object;
        for (int i = 0; i < json.length(); i++) {
            // Each feature is trimmed before it is added, so " a " in the JSON becomes "a";
            // serialize writes features without trimming.
            features.addFeature(json.getString(i).trim());
        }
        return features;
    }
}
