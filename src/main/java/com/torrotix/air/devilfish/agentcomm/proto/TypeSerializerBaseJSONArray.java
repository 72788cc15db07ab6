/*
 * Base for serializers whose wire root is a JSON array: creates an empty JSONArray for writing and
 * parses incoming text into one, leaving the type-specific methods to subclasses.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

@SuppressWarnings("serial")
abstract class TypeSerializerBaseJSONArray extends TypeSerializerCommon<JSONArray> {
    @Override
    public JSONArray parseSerializationRoot(String json) throws JSONException {
        return new JSONArray(json);
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }
}
