/*
 * Base for serializers whose wire root is a JSON object: creates an empty JSONObject for writing
 * and parses incoming text into one, leaving the type-specific methods to subclasses.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@SuppressWarnings("serial")
abstract class TypeSerializerBaseJSONObject extends TypeSerializerCommon<JSONObject> {
    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        return new JSONObject(json);
    }

    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }
}
