/*
 * Converts an AgentCommandMessage to and from one flat JSON object, writing header fields (ID,
 * agent, state, version, outcome, streaming flag) and then the command body into the same root.
 * serialize and deserialize each handle the header and pass the body to serializeBody or
 * deserializeBody, which use the map, set and token helpers below. Both directions reject an empty
 * plugin ID, plugin version, step name or work directory name. Empty maps, empty sets and a null
 * token are written as null and are read back as empty collections and a null token.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentCommandMessage extends TypeSerializerBaseJSONObjectSingleType {

    /**
     * These constants are the JSON keys used by both directions, so renaming one string changes
     * the key on the wire for writing and reading at once.
     */
    private static final String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "propNamesToKeepEnvVarsIn";

    private static final String SECURE_VALUES = "secureValues";

    private static final String ENV_PROPS = "envProps";

    private static final String OUTPUT_PROPS = "outputProps";

    private static final String PROPS = "props";

    private static final String IMPERSONATION_TOKEN = "impersonationToken";

    private static final String WORK_DIR_NAME = "workDirName";

    private static final String STEP_NAME = "stepName";

    private static final String PLUGIN_VER = "pluginVer";

    private static final String PLUGIN_ID = "pluginId";

    private static final String LOG_STREAMING_MODE = "logStreamingMode";

    private static final String OUTCOME = "outcome";

    private static final String STATE_VERSION = "stateVersion";

    private static final String STATE = "state";

    private static final String AGENT_ID = "agentId";

    private static final String ID = "id";

    private static final String POST_PROC_BODY = "postProcBody";

    private static final String DISABLE_PROPERTY_FILE_ENCRYPTION = "disablePropertyFileEncryption";

    private static final String PLUGIN_HASH = "pluginHash";

    TypeSerializerAgentCommandMessage() {
        super(AgentCommandMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        // The caller's root object is filled in place and returned, not replaced by a new object.
        JSONObject o = (JSONObject)root;
        AgentCommandMessage cmd = (AgentCommandMessage)object;
        o.put(ID, cmd.getId().toString());
        o.put(AGENT_ID, cmd.getAgentId().getId());
        // State and outcome are written with name() and parsed with valueOf, so the text must
        // equal a constant's name exactly.
        o.put(STATE, cmd.getState().name());
        o.put(STATE_VERSION, cmd.getStateVersion());
        o.put(OUTCOME, cmd.getOutcome().name());
        o.put(LOG_STREAMING_MODE, cmd.isLogStreamingMode());
        // The body is written after the header, so if a required body field is empty,
        // serializeBody throws after the header keys are already in the root.
        serializeBody(cmd, o);
        return o;
    }

    @Override
    public AgentCommandMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        AgentCommandMessage cmd = new AgentCommandMessage();
        JSONObject o = (JSONObject)root;
        cmd.setId(UUIDUtil.fromString(getString(o, ID)));
        cmd.setAgentId(new AgentId(getString(o, AGENT_ID)));
        // valueOf throws IllegalArgumentException for any name that is not a constant, including a
        // differently cased one.
        cmd.setState(CommandState.valueOf(getString(o, STATE)));
        cmd.setStateVersion(getInt(o, STATE_VERSION));
        cmd.setOutcome(CommandOutcome.valueOf(getString(o, OUTCOME)));
        cmd.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        deserializeBody(cmd, o);
        return cmd;
    }

    private void serializeBody(AgentCommandMessage msg, JSONObject body) throws JSONException {
        // The four required strings are checked before any body key is written;
        // StringUtils.isEmpty treats null and "" the same, so either one raises RuntimeException.
        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new RuntimeException("pluginId invalid");
        }
        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new RuntimeException("pluginVer invalid");
        }
        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new RuntimeException("stepName invalid");
        }
        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new RuntimeException("workDirName invalid");
        }
        body.put(PLUGIN_ID, msg.getPluginId());
        body.put(PLUGIN_VER, msg.getPluginVer());
        body.put(STEP_NAME, msg.getStepName());
        body.put(WORK_DIR_NAME, msg.getWorkDirName());
        // The post-processing body and the plugin hash are written without checks and read back
        // with optString, so they are optional on the wire.
        body.put(POST_PROC_BODY, msg.getPostProcBody());
        body.put(IMPERSONATION_TOKEN, serializeToken(msg.getImpersonationToken()));
        // serializeMap turns a null or empty map into null; for example, props {} is sent as null
        // and deserializeMap returns an empty HashMap for it, not null.
        body.put(PROPS, serializeMap(msg.getProps()));
        body.put(OUTPUT_PROPS, serializeMap(msg.getOutputProps()));
        body.put(ENV_PROPS, serializeMap(msg.getEnvProps()));
        // The arrays follow HashSet iteration order, so element order is not fixed between runs.
        body.put(SECURE_VALUES, serializeSet(msg.getSecureValues()));
        body.put(PROP_NAMES_TO_KEEP_ENV_VARS_IN, serializeSet(msg.getPropNamesToKeepEnvVarsIn()));
        body.put(DISABLE_PROPERTY_FILE_ENCRYPTION, msg.isDisablePropertyFileEncryption());
        body.put(PLUGIN_HASH, msg.getPluginHash());
    }

    private void deserializeBody(AgentCommandMessage msg, JSONObject body)
            throws JSONException, MessageDeserializationException {
        // All fields are read first and the four required ones are checked afterwards, so a
        // present but empty value such as pluginId "" is reported as
        // MessageDeserializationException, not the RuntimeException used when sending.
        msg.setPluginId(getString(body, PLUGIN_ID));
        msg.setPluginVer(getString(body, PLUGIN_VER));
        msg.setStepName(getString(body, STEP_NAME));
        msg.setWorkDirName(getString(body, WORK_DIR_NAME));
        msg.setPostProcBody(optString(body, POST_PROC_BODY));
        // optJSONObject and optJSONArray return null when the key is missing or holds another
        // type, and the helpers below turn that null into a null token or an empty collection.
        msg.setImpersonationToken(deserializeToken(body.optJSONObject(IMPERSONATION_TOKEN)));
        msg.setProps(deserializeMap(body.optJSONObject(PROPS)));
        msg.setOutputProps(deserializeMap(body.optJSONObject(OUTPUT_PROPS)));
        msg.setEnvProps(deserializeMap(body.optJSONObject(ENV_PROPS)));
        msg.setSecureValues(deserializeSet(body.optJSONArray(SECURE_VALUES)));
        msg.setPropNamesToKeepEnvVarsIn(deserializeSet(body.optJSONArray(PROP_NAMES_TO_KEEP_ENV_VARS_IN)));
        msg.setDisablePropertyFileEncryption(optBoolean(body, DISABLE_PROPERTY_FILE_ENCRYPTION));
        msg.setPluginHash(optString(body, PLUGIN_HASH));
        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new MessageDeserializationException("pluginId invalid");
        }
        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new MessageDeserializationException("pluginVer invalid");
        }
        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new MessageDeserializationException("stepName invalid");
        }
        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new MessageDeserializationException("workDirName invalid");
        }
    }

    /**
     * Builds a token from the four keys that serializeToken writes, each read optionally; a
     * missing token object gives null, so a command without impersonation keeps a null token.
     */
    private ImpersonationToken deserializeToken(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        String user = optString(json, "user");
        String group = optString(json, "group");
        String password = optString(json, "password");
        boolean useSudo = optBoolean(json, "useSudo");
        return new ImpersonationToken(user, group, password, useSudo);
    }

    /**
     * Copies every key of the object into a new HashMap as a string value; the result is always a
     * new map, empty for null input.
     */
    private Map<String, String> deserializeMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<?> i = json.keys();
        while (i.hasNext()) {
            String k = i.next().toString();
            String v = getString(json, k);
            map.put(k, v);
        }
        return map;
    }

    /**
     * Reads the array by index into a HashSet, so repeated entries collapse: ["a","a","b"] gives
     * {a, b}. Null input gives an empty set.
     */
    private Set<String> deserializeSet(JSONArray json) throws JSONException {
        HashSet<String> set = new HashSet<>();
        if (json == null) {
            return set;
        }
        for (int i = 0; i < json.length(); i++) {
            set.add(getString(json, i));
        }
        return set;
    }

    /**
     * Null and empty maps produce the same output (null), so the receiver cannot tell them apart.
     */
    private JSONObject serializeMap(Map<String, String> map) throws JSONException {
        if ((map == null) || map.isEmpty()) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> v : map.entrySet()) {
            o.put(v.getKey(), v.getValue());
        }
        return o;
    }

    /**
     * Null and empty sets produce the same output (null).
     */
    private JSONArray serializeSet(Set<String> set) {
        if ((set == null) || set.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String v : set) {
            array.put(v);
        }
        return array;
    }

    /**
     * Writes user, group, password and useSudo under the keys that deserializeToken reads.
     * JSONException is rethrown unchecked, so this helper declares no throws clause.
     */
    private JSONObject serializeToken(ImpersonationToken token) {
        if (token == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("user", token.getUser());
            o.put("group", token.getGroup());
            o.put("password", token.getPassword());
            o.put("useSudo", token.isUseSudo());
            return o;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
