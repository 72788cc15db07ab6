/*
 * Shared helpers for the JSON serializers. Typed get and opt readers delegate to one JettisonUtils
 * instance, and two string checks are used on both sides of a round trip. Every reader goes
 * through getJettisonUtils(), so overriding that method redirects all of them. The two checks
 * apply the same rule and differ only in exception type: MessageDeserializationException when
 * reading and IllegalArgumentException when writing.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.commons.util.json.JettisonUtils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

abstract class TypeSerializerCommon<T> implements TypeSerializer<T> {
    /**
     * Every serializer instance holds the same JettisonUtils.INSTANCE.
     */
    private final JettisonUtils jettisonUtils = JettisonUtils.INSTANCE;

    protected String optString(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().optString(o, key);
    }

    protected boolean optBoolean(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().optBoolean(o, key);
    }

    protected int optInt(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().optInt(o, key);
    }

    protected boolean getBoolean(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getBoolean(o, key);
    }

    protected String getString(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getString(o, key);
    }

    protected JSONArray getArray(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getArray(o, key);
    }

    protected JSONObject getObject(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getObject(o, key);
    }

    protected JSONObject optObject(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().optObject(o, key);
    }

    protected JSONArray optArray(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().optArray(o, key);
    }

    protected String getString(JSONArray a, int i) throws JSONException {
        return getJettisonUtils().getString(a, i);
    }

    protected int getInt(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getInt(o, key);
    }

    protected long getLong(JSONObject o, String key) throws JSONException {
        return getJettisonUtils().getLong(o, key);
    }

    protected JettisonUtils getJettisonUtils() {
        return jettisonUtils;
    }

    /**
     * The label must be non-null. The input must also be non-null, because its length is read
     * before anything else.
     */
    protected void checkDeserializedString(String label, String input) throws MessageDeserializationException {
        if (label == null) {
            throw new NullPointerException();
        }
        int len = input.length();
        // Empty input is rejected before any index is read, so the charAt calls below never see
        // length 0.
        if (len == 0) {
            throw new MessageDeserializationException(label + " empty");
        }
        // Any character at or below the space character (space, tab, newline and the other control
        // codes) counts as whitespace at either end. Only the ends are checked, so "a b" passes
        // while " ab" and "ab\n" fail.
        if ((input.charAt(0) <= ' ') || (input.charAt(len - 1) <= ' ')) {
            throw new MessageDeserializationException(label + " contains spurious whitespace");
        }
    }

    protected void checkSerializedString(String label, String input) {
        if (label == null) {
            throw new NullPointerException();
        }
        int len = input.length();
        if (len == 0) {
            throw new IllegalArgumentException(label + " is empty");
        }
        // The same end-of-string test as on the read side, so a value that is accepted when
        // written is also accepted when read back.
        if ((input.charAt(0) <= ' ') || (input.charAt(len - 1) <= ' ')) {
            throw new IllegalArgumentException(label + " contains spurious whitespace");
        }
    }
}
