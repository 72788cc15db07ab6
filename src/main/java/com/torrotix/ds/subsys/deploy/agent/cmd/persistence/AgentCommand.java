/*
 * Holds one agent command whose plugin, step, properties, impersonation and continuation details
 * live in transient fields but are stored together as one encrypted JSON blob in the data column.
 * After a load, transferJSONToFields decrypts and parses that blob into the fields. Before a save,
 * transferFieldsToJSON rebuilds the blob from them. Every setter clears data, so a stale blob
 * never sits beside edited fields, and the caller must rebuild it before persisting. A blob that
 * cannot be decrypted or parsed, or that lacks a required field, breaks the command: it moves to
 * CANCELING, is flagged, gets a warning and is re-serialized with placeholders.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Entity
@Table(name="rt_command")
public class AgentCommand extends AgentCommandBase {
    private static final Logger log = Logger.getLogger(AgentCommand.class);

    /**
     * JSON keys. The first four name the members of the nested impersonation object and the rest
     * name top-level keys of the stored blob. Renaming any of them stops blobs already stored from
     * being read back into their fields.
     */
    private static final String USE_SUDO = "useSudo";
    private static final String PASSWORD = "password";
    private static final String GROUP = "group";
    private static final String USER = "user";
    private static final String AGENT_NAME = "agentName";
    private static final String FAILURE_CONTINUATION = "failureContinuation";
    private static final String SUCCESS_CONTINUATION = "successContinuation";
    private static final String RESOURCE_ID = "resourceId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "propNamesToKeepEnvVarsIn";
    private static final String SECURE_VALUES = "secureValues";
    private static final String ENV_PROPS = "envProps";
    private static final String OUTPUT_PROPS = "outputProps";
    private static final String PROPS = "props";
    private static final String IMPERSONATION_TOKEN = "impersonationToken";
    private static final String POST_PROC_BODY = "postProcBody";
    private static final String WORK_DIR_NAME = "workDirName";
    private static final String STEP_NAME = "stepName";
    private static final String PLUGIN_VER = "pluginVer";
    private static final String PLUGIN_ID = "pluginId";
    private static final String DISABLE_PROPERTY_FILE_ENCRYPTION = "disablePropertyFileEncryption";
    private static final String PLUGIN_HASH = "pluginHash";
    private static final String WARNING_MESSAGE = "ucdWarning";
    private static final String BROKEN = "broken";
    /**
     * Written into pluginId, pluginVer, stepName and workDirName of a broken command, so those
     * required fields are no longer empty on the next load.
     */
    private static final String BROKEN_COMMAND_PLACEHOLDER = "broken-command";

    /**
     * The only persisted state of this class: the UTF-8 bytes of the encrypted JSON built by
     * setDataFromJSONObject. It is null after any setter has run, until transferFieldsToJSON is
     * called again.
     */
    @Lob
    @Column(name="command_data")
    private byte[] data;

    /**
     * Like every transient field below, it is not stored in its own column and is filled only by
     * transferJSONToFields or the setters.
     */
    @Transient
    private String pluginId;

    @Transient
    private String pluginVer;

    @Transient
    private String stepName;

    @Transient
    private String workDirName;

    @Transient
    private String postProcBody;

    @Transient
    private ImpersonationToken impersonationToken;

    @Transient
    private Map<String, String> props;

    @Transient
    private Map<String, String> outputProps;

    @Transient
    private Map<String, String> envProps;

    @Transient
    private SecurePropSet secureValues;

    @Transient
    private Set<String> propNamesToKeepEnvVarsIn;

    @Transient
    private boolean disablePropertyFileEncryption;

    @Transient
    private String pluginHash;

    @Transient
    private String authToken;

    @Transient
    private UUID resourceId;

    @Transient
    private Continuation successContinuation;

    @Transient
    private Continuation failureContinuation;

    @Transient
    private String agentName;

    /**
     * Set by breakCommand to a text that includes the cause's message, and stored in the blob like
     * the other fields.
     */
    @Transient
    private String warningMessage;

    /**
     * True once the command has been broken. It makes isCancellationState and isOutcomeSuccess
     * return false. Because it is stored in the blob, it also stops the cancel methods from
     * running again on later loads.
     */
    @Transient
    private boolean broken;

    public String getPluginId() {
        return pluginId;
    }


    /**
     * Like every setter in this class, it nulls data first so the serialized blob can no longer
     * disagree with the fields.
     */
    public void setPluginId(String pluginId) {
        setData(null);
        this.pluginId = pluginId;
    }


    public String getPluginVer() {
        return pluginVer;
    }


    public void setPluginVer(String pluginVer) {
        setData(null);
        this.pluginVer = pluginVer;
    }


    public String getStepName() {
        return stepName;
    }


    public void setStepName(String stepName) {
        setData(null);
        this.stepName = stepName;
    }


    public String getWorkDirName() {
        return workDirName;
    }


    public void setWorkDirName(String workDirName) {
        setData(null);
        this.workDirName = workDirName;
    }


    public String getPostProcBody() {
        return postProcBody;
    }


    public void setPostProcBody(String postProcBody) {
        setData(null);
        this.postProcBody = postProcBody;
    }


    public ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }


    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        setData(null);
        this.impersonationToken = impersonationToken;
    }


    public Map<String, String> getProps() {
        return props;
    }


    public void setProps(Map<String, String> props) {
        setData(null);
        this.props = props;
    }


    public Map<String, String> getOutputProps() {
        return outputProps;
    }


    public void setOutputProps(Map<String, String> outputProps) {
        setData(null);
        this.outputProps = outputProps;
    }


    public Map<String, String> getEnvProps() {
        return envProps;
    }


    public void setEnvProps(Map<String, String> envProps) {
        setData(null);
        this.envProps = envProps;
    }


    public SecurePropSet getSecureValues() {
        return secureValues;
    }


    public void setSecureValues(SecurePropSet secureValues) {
        setData(null);
        this.secureValues = secureValues;
    }


    public Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }


    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        setData(null);
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }


    public String getAuthToken() {
        return authToken;
    }


    public void setAuthToken(String authToken) {
        setData(null);
        this.authToken = authToken;
    }


    public Continuation getSuccessContinuation() {
        return successContinuation;
    }


    public void setSuccessContinuation(Continuation successContinuation) {
        setData(null);
        this.successContinuation = successContinuation;
    }


    public Continuation getFailureContinuation() {
        return failureContinuation;
    }


    public void setFailureContinuation(Continuation failureContinuation) {
        setData(null);
        this.failureContinuation = failureContinuation;
    }


    public String getAgentName() {
        return agentName;
    }


    public void setAgentName(String agentName) {
        setData(null);
        this.agentName = agentName;
    }


    public UUID getResourceId() {
        return resourceId;
    }


    public void setResourceId(UUID resourceId) {
        setData(null);
        this.resourceId = resourceId;
    }


    public boolean isDisablePropertyFileEncryption() {
        return disablePropertyFileEncryption;
    }


    public void setDisablePropertyFileEncryption(boolean disablePropertyFileEncryption) {
        setData(null);
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }


    public String getPluginHash() {
        return pluginHash;
    }


    public void setPluginHash(String pluginHash) {
        setData(null);
        this.pluginHash = pluginHash;
    }


    public String getWarningMessage() {
        return warningMessage;
    }


    public void setWarningMessage(String warningMessage) {
        setData(null);
        this.warningMessage = warningMessage;
    }


    public boolean isBroken() {
        return broken;
    }


    public void setBroken(boolean broken) {
        setData(null);
        this.broken = broken;
    }


    /**
     * Returns a new Properties holding a copy of the entries, so changes to it do not reach
     * outputProps. It is empty when outputProps is null.
     */
    public Properties getOutputPropsAsProperties() {
        Properties properties = new Properties();
        if (outputProps != null) {
            properties.putAll(outputProps);
        }
        return properties;
    }


    /**
     * Null clears outputProps. Otherwise entries with a null key or value are dropped and the rest
     * are turned into strings with String.valueOf, so the Integer 5 becomes "5". Because it goes
     * through setOutputProps, data is cleared as well.
     */
    public void setOutputPropsFromProperties(Properties properties) {
        if (properties == null) {
            setOutputProps(null);
        }
        else {
            Map<String, String> outputProps = new HashMap<String, String>();

            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                Object k = e.getKey();
                Object v = e.getValue();

                if (k == null || v == null) {
                    continue;
                }

                outputProps.put(String.valueOf(k), String.valueOf(v));
            }

            setOutputProps(outputProps);
        }
    }


    /**
     * breakCommand sets a broken command to CANCELING, yet this still returns false for it because
     * of the broken check.
     */
    public boolean isCancellationState() {
        return getState().isCancellationState() && !isBroken();
    }


    /**
     * False for any broken command, whatever outcome the base class reports.
     */
    public boolean isOutcomeSuccess() {
        return getOutcome().isSuccess() && !isBroken();
    }


    /**
     * Copies the base-class state and the plugin fields into a message. authToken, resourceId, the
     * continuations, agentName, warningMessage and broken are not carried over. Secure values go
     * out as their unencrypted set.
     */
    public AgentCommandMessage toMessage() {
        AgentCommandMessage msg = new AgentCommandMessage();
        msg.setId(getId());
        msg.setState(getState());
        msg.setStateVersion(getStateVersion());
        msg.setOutcome(getOutcome());
        msg.setAgentId(getAgentId());
        msg.setLogStreamingMode(isLogStreamingMode());
        msg.setPluginId(getPluginId());
        msg.setPluginVer(getPluginVer());
        msg.setStepName(getStepName());
        msg.setWorkDirName(getWorkDirName());
        msg.setPostProcBody(getPostProcBody());
        msg.setImpersonationToken(getImpersonationToken());
        msg.setProps(getProps());
        msg.setOutputProps(getOutputProps());
        msg.setEnvProps(getEnvProps());
        msg.setSecureValues(getSecureValues().getUnmodifiableUnencryptedSet());
        msg.setPropNamesToKeepEnvVarsIn(getPropNamesToKeepEnvVarsIn());
        msg.setDisablePropertyFileEncryption(isDisablePropertyFileEncryption());
        msg.setPluginHash(getPluginHash());
        return msg;
    }


    /**
     * Rebuilds data from the current fields. It must run after any setter and before the entity is
     * saved, or the column is written as null.
     */
    public void transferFieldsToJSON(CryptStringUtilWrapper crypto) {
        JSONObject obj = toPartialJSONObject();
        setDataFromJSONObject(crypto, obj);
    }


    /**
     * Null data leaves the fields untouched. Otherwise the steps run in order: decrypt, check,
     * parse, validate. Text that still looks encrypted, does not start with { and end with }, or
     * fails to parse breaks the command with every field reset. A parsed blob missing pluginId,
     * pluginVer, stepName or workDirName keeps its other fields and is broken with only the empty
     * ones given the placeholder.
     */
    public void transferJSONToFields(CryptStringUtilWrapper crypto) {
        byte[] data = getData();
        if (data == null) {
            return;
        }

        try {
            String json = new String(data, StandardCharsets.UTF_8);
            json = crypto.decrypt(json);
            // If decrypt did not yield plain text, parsing is skipped and the command is broken
            // with a decrypt reason.
            if (crypto.isEncrypted(json)) {
                cancelForBadJson(crypto, new RuntimeException("cannot decrypt JSON data"));
                return;
            }

            json = json.trim();
            // Checked before parsing so a payload that is not an object gets its own reason
            // instead of a parse error. The trim lets surrounding whitespace through.
            if (!json.startsWith("{") || !json.endsWith("}")) {
                cancelForBadJson(crypto, new RuntimeException("data is not a JSON object"));
                return;
            }

            JSONObject o = new JSONObject(json);

            // Fields are assigned directly here, not through setters, so data keeps the blob that
            // was just read.
            transferJSONToFields0(o);

            // Only the first empty required field is named in the reason, but
            // cancelForInvalidField fills every empty one. For example, empty pluginVer and
            // stepName give the reason "pluginVer is empty", and both fields get the placeholder.
            if (StringUtils.isEmpty(getPluginId())) {
                cancelForInvalidField(crypto, new RuntimeException("pluginId is empty"));
            }
            else if (StringUtils.isEmpty(getPluginVer())) {
                cancelForInvalidField(crypto, new RuntimeException("pluginVer is empty"));
            }
            else if (StringUtils.isEmpty(getStepName())) {
                cancelForInvalidField(crypto, new RuntimeException("stepName is empty"));
            }
            else if (StringUtils.isEmpty(getWorkDirName())) {
                cancelForInvalidField(crypto, new RuntimeException("workDirName is empty"));
            }
        }
        catch (JSONException e) {
            cancelForBadJson(crypto, new RuntimeException("cannot parse JSON data", e));
        }
    }


    /**
     * Overwrites every transient field from the object, so an absent key resets its field.
     * Strings, the token, the UUID and the continuations become null, booleans become false, and
     * maps and sets become empty collections. A null map written by toPartialJSONObject therefore
     * reads back as an empty map.
     */
    private void transferJSONToFields0(JSONObject o)
    throws JSONException {
        pluginId = o.optString(PLUGIN_ID, null);
        pluginVer = o.optString(PLUGIN_VER, null);
        stepName = o.optString(STEP_NAME, null);
        workDirName = o.optString(WORK_DIR_NAME, null);
        postProcBody = o.optString(POST_PROC_BODY, null);
        impersonationToken = toToken(o.optJSONObject(IMPERSONATION_TOKEN));
        props = toMap(o.optJSONObject(PROPS));
        outputProps = toMap(o.optJSONObject(OUTPUT_PROPS));
        envProps = toMap(o.optJSONObject(ENV_PROPS));

        // Always a fresh SecurePropSet, so secureValues is never null after a load.
        secureValues = new SecurePropSet();
        secureValues.addAll(toSet(o.optJSONArray(SECURE_VALUES)));

        propNamesToKeepEnvVarsIn = toSet(o.optJSONArray(PROP_NAMES_TO_KEEP_ENV_VARS_IN));
        // optBoolean gives false when the key is missing.
        disablePropertyFileEncryption = o.optBoolean(DISABLE_PROPERTY_FILE_ENCRYPTION);
        pluginHash = o.optString(PLUGIN_HASH, null);
        authToken = o.optString(AUTH_TOKEN, null);
        resourceId = toUUID(o.optString(RESOURCE_ID, null));
        successContinuation = toContinuation(o.optString(SUCCESS_CONTINUATION, null));
        failureContinuation = toContinuation(o.optString(FAILURE_CONTINUATION, null));
        agentName = o.optString(AGENT_NAME, null);
        warningMessage = o.optString(WARNING_MESSAGE, null);
        broken = o.optBoolean(BROKEN);
    }


    /**
     * Package-private. It covers only this class's transient fields, not the base-class id, state
     * or outcome.
     */
    JSONObject toPartialJSONObject() {
        try {
            JSONObject o = new JSONObject();
            o.put(PLUGIN_ID, pluginId);
            o.put(PLUGIN_VER, pluginVer);
            o.put(STEP_NAME, stepName);
            o.put(WORK_DIR_NAME, workDirName);
            o.put(POST_PROC_BODY, postProcBody);
            // The password travels inside this object. The blob is encrypted as a whole in
            // setDataFromJSONObject, with no separate step for this value.
            o.put(IMPERSONATION_TOKEN, toJSON(impersonationToken));
            o.put(PROPS, toJSON(props));
            o.put(OUTPUT_PROPS, toJSON(outputProps));
            o.put(ENV_PROPS, toJSON(envProps));
            // Writes the unencrypted values. The whole blob is encrypted later.
            o.put(SECURE_VALUES, toJSON(secureValues));
            o.put(PROP_NAMES_TO_KEEP_ENV_VARS_IN, toJSON(propNamesToKeepEnvVarsIn));
            o.put(DISABLE_PROPERTY_FILE_ENCRYPTION, disablePropertyFileEncryption);
            o.put(PLUGIN_HASH, pluginHash);
            o.put(AUTH_TOKEN, authToken);
            o.put(RESOURCE_ID, toJSON(resourceId));
            o.put(SUCCESS_CONTINUATION, toJSON(successContinuation));
            o.put(FAILURE_CONTINUATION, toJSON(failureContinuation));
            o.put(AGENT_NAME, agentName);
            o.put(WARNING_MESSAGE, warningMessage);
            o.put(BROKEN, broken);
            return o;
        }
        catch (JSONException e) {
            // this should never happen
            throw new RuntimeException(e);
        }
    }


    /**
     * A missing user, group or password becomes null, and a missing useSudo becomes false.
     */
    private ImpersonationToken toToken(JSONObject o) {
        if (o == null) {
            return null;
        }

        String user = o.optString(USER, null);
        String group = o.optString(GROUP, null);
        String password = o.optString(PASSWORD, null);
        boolean useSudo = o.optBoolean(USE_SUDO);

        return new ImpersonationToken(user, group, password, useSudo);
    }


    /**
     * Rebuilds a Continuation from the string written by toJSON(Continuation).
     */
    private Continuation toContinuation(String o) {
        if (o == null) {
            return null;
        }

        return new Continuation(o);
    }


    private UUID toUUID(String o) {
        if (o == null) {
            return null;
        }

        return UUIDUtil.fromString(o);
    }


    /**
     * Returns an empty map, never null, for a missing object. Every value is read as a string.
     */
    private Map<String, String> toMap(JSONObject o)
    throws JSONException {
        HashMap<String, String> map = new HashMap<>();

        if (o == null) {
            return map;
        }

        Iterator<?> i = o.keys();
        while (i.hasNext()) {
            String k = i.next().toString();
            String v = o.getString(k);
            map.put(k, v);
        }

        return map;
    }


    /**
     * A missing array gives an empty set. Repeated entries collapse, so ["a","a","b"] yields two
     * elements.
     */
    private Set<String> toSet(JSONArray a)
    throws JSONException {
        HashSet<String> set = new HashSet<>();

        if (a == null) {
            return set;
        }

        for (int i = 0; i < a.length(); i++) {
            set.add(a.getString(i));
        }

        return set;
    }


    /**
     * Empty and null maps both serialize to null, so the two cannot be told apart after a round
     * trip.
     */
    private JSONObject toJSON(Map<String, String> map)
    throws JSONException {
        if (map == null || map.isEmpty()) {
            return null;
        }

        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> v : map.entrySet()) {
            o.put(v.getKey(), v.getValue());
        }
        return o;
    }

    /**
     * Delegates to the Set overload using the unencrypted view. An empty set serializes to null,
     * like a null one.
     */
    private JSONArray toJSON(SecurePropSet set) {
        if (set == null || set.isEmpty()) {
            return null;
        }

        return toJSON(set.getUnmodifiableUnencryptedSet());
    }


    private JSONArray toJSON(Set<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }

        JSONArray a = new JSONArray();
        for (String v : set) {
            a.put(v);
        }

        return a;
    }


    private String toJSON(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        return uuid.toString();
    }


    private String toJSON(Continuation continuation) {
        if (continuation == null) {
            return null;
        }

        return continuation.toString();
    }


    private JSONObject toJSON(ImpersonationToken token) {
        if (token == null) {
            return null;
        }

        try {
            String user = token.getUser();
            String group = token.getGroup();
            String password = token.getPassword();
            boolean useSudo = token.isUseSudo();

            JSONObject o = new JSONObject();
            o.put(USER, user);
            o.put(GROUP, group);
            o.put(PASSWORD, password);
            o.put(USE_SUDO, useSudo);
            return o;
        }
        catch (JSONException e) {
            // this should never happen
            throw new RuntimeException(e);
        }
    }


    /**
     * Used when the blob is unusable as a whole, and returns at once if the command is already
     * broken. breakCommand runs first so the broken flag and warning copied into obj carry the new
     * values. transferJSONToFields0 then resets every other field from obj, leaving only the
     * placeholders, and that same obj is encrypted into data.
     */
    private void cancelForBadJson(CryptStringUtilWrapper crypto, Throwable cause) {
        if (isBroken()) {
            return;
        }

        breakCommand(cause);
        JSONObject obj = new JSONObject();

        try {
            obj.put(PLUGIN_ID, BROKEN_COMMAND_PLACEHOLDER);
            obj.put(PLUGIN_VER, BROKEN_COMMAND_PLACEHOLDER);
            obj.put(STEP_NAME, BROKEN_COMMAND_PLACEHOLDER);
            obj.put(WORK_DIR_NAME, BROKEN_COMMAND_PLACEHOLDER);
            obj.put(BROKEN, isBroken());
            obj.put(WARNING_MESSAGE, getWarningMessage());
            transferJSONToFields0(obj);
        }
        catch(JSONException e) {
            // this should never happen
            throw new RuntimeException(e);
        }

        setDataFromJSONObject(crypto, obj);
    }


    /**
     * Used when the blob parsed but a required field is empty. Only the empty fields get the
     * placeholder and the other parsed fields are kept. The command is then broken and
     * re-serialized; the setters clear data, so transferFieldsToJSON refills it last.
     */
    private void cancelForInvalidField(CryptStringUtilWrapper crypto, Throwable cause) {
        if (isBroken()) {
            return;
        }

        if (StringUtils.isEmpty(getPluginId())) {
            setPluginId(BROKEN_COMMAND_PLACEHOLDER);
        }

        if (StringUtils.isEmpty(getPluginVer())) {
            setPluginVer(BROKEN_COMMAND_PLACEHOLDER);
        }

        if (StringUtils.isEmpty(getStepName())) {
            setStepName(BROKEN_COMMAND_PLACEHOLDER);
        }

        if (StringUtils.isEmpty(getWorkDirName())) {
            setWorkDirName(BROKEN_COMMAND_PLACEHOLDER);
        }

        breakCommand(cause);
        transferFieldsToJSON(crypto);
    }

    /**
     * Shared by both cancel paths. The broken guard keeps the state version from being incremented
     * twice. It moves the state to CANCELING with a version increment, sets the flag and records a
     * warning built from the cause's message.
     */
    private void breakCommand(Throwable cause) {
        if (isBroken()) {
            return;
        }
        setStateAndIncrementStateVersion(CommandState.CANCELING);
        setBroken(true);
        setWarningMessage(String.format(
                "The step failed because the agent command state was corrupted: %s.",
                cause.getMessage()
        ));

        String msg = String.format(
            "Canceling broken command: cmd=%s reason=[%s]", getId(), cause.getMessage()
        );

        // The stack trace is logged only when debug logging is on. The message itself is always
        // logged as a warning.
        if (log.isDebugEnabled()) {
            log.warn(msg, cause);
        }
        else {
            log.warn(msg);
        }
    }

    /**
     * Package-private access to the raw stored bytes, which are still encrypted.
     */
    byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Encrypts the JSON text and stores its UTF-8 bytes. transferJSONToFields undoes these steps
     * in reverse order.
     */
    private void setDataFromJSONObject(CryptStringUtilWrapper crypto, JSONObject obj) {
        String json = crypto.encrypt(obj.toString());
        setData(json.getBytes(StandardCharsets.UTF_8));
    }
}
