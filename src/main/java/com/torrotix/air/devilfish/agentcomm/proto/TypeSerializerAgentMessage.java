/*
 * Converts agent protocol messages to and from Jettison JSONObjects, one flat object per message
 * with a "type" string that identifies the message kind. serialize picks a private writer by the
 * exact runtime class. Each writer puts the type string and its fields into the caller's root
 * object, and most writers end by calling serializeCommon to add the optional message ID.
 * deserialize reads the type string first. When the caller asks for the AgentMessage base type, it
 * chooses a reader by that string and falls back to UnknownAgentMessage. When the caller asks for
 * a concrete class, checkTypeConsistency must accept the string before any field is read. Nested
 * values such as Java info, features, relay info, pin info and the Java home list go through the
 * SerializationContext, so other serializers produce and consume them.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerPinListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.RevertWebConfigurationMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * TypeSerializer for AgentMessages
 */
class TypeSerializerAgentMessage
extends TypeSerializerCommon<JSONObject> {
    
    /**
     * Key of the discriminator. Every writer puts it, and deserialize reads it before choosing a
     * reader or checking consistency.
     */
    private static final String TYPE = "type";

    /**
     * Wire identifiers of the message kinds. deserialize compares them with String.equals, which
     * is exact and case-sensitive, including for the lower-case REVERT_WEB_CONFIG. If a value
     * changes, objects still carrying the old string stop matching, and on the AgentMessage path
     * they are decoded as UnknownAgentMessage.
     */
    private static final String AGENT_UPGRADE = "AgentUpgrade";
    private static final String AGENT_SHUTDOWN = "AgentShutdown";
    private static final String AGENT_RESTART = "AgentRestart";
    private static final String AGENT_CONNECTION_TEST = "AgentConnectionTest";
    private static final String PROPERTY_COOKIE_MISMATCH = "PropertyCookieMismatch";
    private static final String COMMAND_LOG_STREAMING_MODE = "CommandLogStreamingMode";
    private static final String COMMAND_STATE_CHANGE = "CommandStateChange";
    private static final String AGENT_INIT = "AgentInit";
    private static final String AGENT_SERVER_INIT = "AgentServerInit";
    private static final String REVERT_WEB_CONFIG = "revertWebConfiguration";
    private static final String UPDATE_WEB_CONFIG = "UpdateWebConfiguration";
    private static final String AGENT_LOG_UPLOAD_REQUEST = "AgentLogUploadRequest";
    private static final String AGENT_LICENSE_UPDATE = "AgentLicenseUpdate";
    private static final String JAVA_HOME_CONFIG = "JavaHomeConfig";
    private static final String JAVA_HOME_LIST = "JavaHomeList";
    private static final String SERVER_PIN_LIST = "ServerPinList";
    
    /**
     * JSON keys shared by each message's writer and reader, so both sides of a message use the
     * same constant. ID has different contents per message: a command UUID string for state-change
     * and streaming-mode messages, the agent ID string for AgentInit and the server ID string for
     * AgentServerInit.
     */
    private static final String MESSAGE_ID = "messageId";
    private static final String NEW_STATE_VERSION = "newStateVersion";
    private static final String NEW_STATE = "newState";
    private static final String OLD_STATE = "oldState";
    private static final String LOG_STREAMING_MODE = "logStreamingMode";
    private static final String ID = "id";
    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String TEST_FILE_DOWNLOAD_URL = "testFileDownloadUrl";
    private static final String UPGRADE_JAR_URL = "upgradeJarUrl";
    private static final String COMPACT_MIGRATION_REQUESTED = "compactMigrationRequested";
    private static final String SERVER_URI = "serverUri";
    private static final String RELAY_URI = "relayUri";
    /**
     * VERIFY_ID belongs to UpdateWebConfiguration, while CONFIG_TEST_VERIFY_ID below is a separate
     * key used by AgentServerInit; they are not interchangeable.
     */
    private static final String VERIFY_ID = "verifyId";
    private static final String THRESHOLD = "threshold";
    private static final String RELAY_INFO = "relayInfo";
    private static final String FEATURES = "features";
    private static final String PID = "pid";
    private static final String AGENT_HOME = "agentHome";
    private static final String WORK_DIR = "workDir";
    private static final String HARDWARE_ADDRESS = "hardwareAddress";
    private static final String PORT = "port";
    private static final String IP = "ip";
    private static final String REMOTE_IP = "remoteIp";
    private static final String REMOTE_PORT = "remotePort";
    private static final String HOST_NAME = "hostName";
    private static final String CHANNEL_ID = "channelId";
    private static final String HARDWARE_FINGERPRINT = "hardwareFingerprint";
    private static final String INVOCATION_TIME = "invocationTime";
    private static final String INVOCATION_ID = "invocationId";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String SWIDTAG_NAME = "swidTagName";
    private static final String SWIDTAG_TEXT = "swidTagText";
    /**
     * The Java info keys appear both in AgentInit and in JavaHomeConfig, each holding a nested
     * object produced by the context.
     */
    private static final String ACTIVE_JAVA_INFO = "activeJavaInfo";
    private static final String CONFIGURED_JAVA_INFO = "configuredJavaInfo";
    private static final String OS = "os";
    private static final String CPU = "cpu";
    private static final String CONFIG_TEST_VERIFY_ID = "configTestVerifyId";
    /**
     * JAVA_HOME_INFO_LIST is a nested key only inside AgentInit. JavaHomeList messages instead
     * spread the list's own keys across the top level of the message.
     */
    private static final String JAVA_HOME_INFO_LIST = "javaHomeInfoList";
    private static final String JAVA_HOME_INFO_LIST_LIMIT = "javaHomeInfoListLimit";
    private static final String SERVER_URLS = "serverUrls";
    private static final String RELAY_URLS = "relayUrls";
    private static final String SERVER_PINS = "serverPins";
    /**
     * The two pin limits and JAVA_HOME_INFO_LIST_LIMIT are written only when nonzero. SERVER_PINS
     * is shared by AgentInit and ServerPinList messages.
     */
    private static final String SERVER_PIN_HOST_LIMIT = "serverPinHostLimit";
    private static final String SERVER_PIN_PER_HOST_LIMIT = "serverPinPerHostLimit";
    private static final String VERIFY_SERVER_IDENTITY_ENABLED = "verifyServerIdentityEnabled";

    
    /**
     * @see com.torrotix.air.devilfish.agentcomm.proto.TypeSerializer#serialize(java.lang.Object, java.lang.Object, com.torrotix.air.devilfish.agentcomm.proto.SerializationContext)
     */
    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) 
    throws JSONException {
        
        // root must be a JSONObject. It is filled in place, and the same instance is returned at
        // the end.
        JSONObject o = (JSONObject) root;

        // Dispatch uses exact class equality rather than instanceof, so an instance of a subclass
        // of a listed message matches no branch. object must be non-null because getClass() is
        // called on it.
        if (object.getClass() == CommandStateChangeMessage.class) {
            serializeStateChange((CommandStateChangeMessage) object, o);
        }
        else if (object.getClass() == CommandLogStreamingModeMessage.class) {
            serializeStreamingMode((CommandLogStreamingModeMessage) object, o);
        }
        else if (object.getClass() == PropertyCookieMismatchMessage.class) {
            serializeCookieMismatch((PropertyCookieMismatchMessage) object, o);
        }
        else if (object.getClass() == AgentConnectionTestMessage.class) {
            serializeConnectionTest((AgentConnectionTestMessage) object, o);
        }
        else if (object.getClass() == AgentRestartMessage.class) {
            serializeRestart((AgentRestartMessage) object, o);
        }
        else if (object.getClass() == AgentShutdownMessage.class) {
            serializeShutdown((AgentShutdownMessage) object, o);
        }
        else if (object.getClass() == AgentUpgradeMessage.class) {
            serializeUpgrade((AgentUpgradeMessage) object, o);
        }
        else if (object.getClass() == AgentInitMessage.class) {
            // The init, server-init, Java home and pin-list writers take the context because they
            // hold nested objects that other serializers turn into JSON.
            serializeInitMessage((AgentInitMessage) object, o, context);
        }
        else if (object.getClass() == AgentServerInitMessage.class) {
            serializeServerInitMessage((AgentServerInitMessage) object, o, context);
        }
        else if (object.getClass() == UnknownAgentMessage.class) {
            // An UnknownAgentMessage is written back from the JSON it holds, so a message decoded
            // without being understood can be serialized again with its keys intact.
            serializeUnknownMessage((UnknownAgentMessage) object, o);
        }
        else if (object.getClass() == RevertWebConfigurationMessage.class) {
            serializeRevertWebConfig((RevertWebConfigurationMessage) object, o);
        }
        else if (object.getClass() == UpdateWebConfigurationMessage.class) {
            serializeUpdateWebConfigurationMessage((UpdateWebConfigurationMessage) object, o);
        }
        else if (object.getClass() == AgentLogUploadRequestMessage.class) {
            serializeAgentLogUploadRequestMessage((AgentLogUploadRequestMessage) object, o);
        }
        else if (object.getClass() == AgentLicenseUpdateMessage.class) {
            serializeAgentLicenseUpdateMessage((AgentLicenseUpdateMessage) object, o);
        }
        else if (object.getClass() == JavaHomeConfigMessage.class) {
            serializeJavaHomeConfigMessage((JavaHomeConfigMessage) object, o, context);
        }
        else if (object.getClass() == JavaHomeListMessage.class) {
            serializeJavaHomeListMessage((JavaHomeListMessage) object, o, context);
        }
        else if (object.getClass() == AgentServerPinListMessage.class) {
            serializeAgentServerPinListMessage((AgentServerPinListMessage) object, o, context);
        }
        else {
            // Reached for any class without a branch above, including AgentMessage itself.
            // RuntimeException is unchecked, so it does not appear in the throws clause.
            throw new RuntimeException(
                    "unimplemented type: " +
                    object.getClass().getName());
        }
        
        return o;
    }
    
    /**
     * @see com.torrotix.air.devilfish.agentcomm.proto.TypeSerializer#deserialize(java.lang.Class,
     * java.lang.Object, com.torrotix.air.devilfish.agentcomm.proto.SerializationContext)
     */
    @Override
    public AgentMessage deserialize(
            Class<?> type,
            Object root,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {

        // Both paths below need the encoded string: the base-type path uses it to choose a reader,
        // and the concrete path uses it to verify the request.
        JSONObject o = (JSONObject) root;
        String stype = getString(o, TYPE);
        
        // Asking for the base type lets the encoded string decide the result. For example,
        // {"type":"AgentUpgrade","upgradeJarUrl":"u"} yields an AgentUpgradeMessage, while
        // {"type":"Foo"} reaches the final else and yields an UnknownAgentMessage.
        if (type == AgentMessage.class) {
            if (stype.equals(COMMAND_STATE_CHANGE)) {
                return deserializeStateChange(o);
            }
            else if (stype.equals(COMMAND_LOG_STREAMING_MODE)) {
                return deserializeCommandLogStreamingMode(o);
            }
            else if (stype.equals(PROPERTY_COOKIE_MISMATCH)) {
                return deserializeCookieMismatch(o);
            }
            else if (stype.equals(AGENT_CONNECTION_TEST)) {
                return deserializeConnectionTest(o);
            }
            else if (stype.equals(AGENT_RESTART)) {
                // Restart, shutdown and revert messages carry no fields of their own, so a fresh
                // instance is returned and no further key is read.
                return new AgentRestartMessage();
            }
            else if (stype.equals(AGENT_SHUTDOWN)) {
                return new AgentShutdownMessage();
            }
            else if (stype.equals(AGENT_UPGRADE)) {
                return deserializeUpgrade(o);
            }
            else if (stype.equals(AGENT_INIT)) {
                return deserializeInitMessage(o, context);
            }
            else if (stype.equals(AGENT_SERVER_INIT)) {
                return deserializeServerInitMessage(o, context);
            }
            else if (stype.equals(REVERT_WEB_CONFIG)) {
                return new RevertWebConfigurationMessage();
            }
            else if (stype.equals(UPDATE_WEB_CONFIG)) {
                return deserializeUpdateWebConfigurationMessage(o);
            }
            else if (stype.equals(AGENT_LOG_UPLOAD_REQUEST)) {
                return deserializeAgentLogUploadRequestMessage(o);
            }
            else if (stype.equals(AGENT_LICENSE_UPDATE)) {
                return deserializeAgentLicenseUpdateMessage(o);
            }
            else if (stype.equals(JAVA_HOME_CONFIG)) {
                return deserializeJavaHomeConfigMessage(o, context);
            }
            else if (stype.equals(JAVA_HOME_LIST)) {
                return deserializeJavaHomeListMessage(o, context);
            }
            else if (stype.equals(SERVER_PIN_LIST)) {
                return deserializeAgentServerPinListMessage(o, context);
            }
            else {
                // An unrecognized kind becomes an UnknownAgentMessage rather than an error, so
                // decoding on the base-type path fails for an unknown kind only if the unknown
                // reader itself throws.
                return deserializeUnknownMessage(o);
            }
        }
        else if (type == CommandStateChangeMessage.class) {
            checkTypeConsistency(COMMAND_STATE_CHANGE, stype, CommandStateChangeMessage.class);
            return deserializeStateChange(o);
        }
        else if (type == CommandLogStreamingModeMessage.class) {
            checkTypeConsistency(COMMAND_LOG_STREAMING_MODE, stype, CommandLogStreamingModeMessage.class);
            return deserializeCommandLogStreamingMode(o);
        }
        else if (type == PropertyCookieMismatchMessage.class) {
            checkTypeConsistency(PROPERTY_COOKIE_MISMATCH, stype, PropertyCookieMismatchMessage.class);
            return deserializeCookieMismatch(o);
        }
        else if (type == AgentConnectionTestMessage.class) {
            checkTypeConsistency(AGENT_CONNECTION_TEST, stype, AgentConnectionTestMessage.class);
            return deserializeConnectionTest(o);
        }
        else if (type == AgentRestartMessage.class) {
            checkTypeConsistency(AGENT_RESTART, stype, AgentRestartMessage.class);
            return new AgentRestartMessage();
        }
        else if (type == AgentShutdownMessage.class) {
            checkTypeConsistency(AGENT_SHUTDOWN, stype, AgentShutdownMessage.class);
            return new AgentShutdownMessage();
        }
        else if (type == AgentUpgradeMessage.class) {
            checkTypeConsistency(AGENT_UPGRADE, stype, AgentUpgradeMessage.class);
            return deserializeUpgrade(o);
        }
        else if (type == AgentInitMessage.class) {
            checkTypeConsistency(AGENT_INIT, stype, AgentInitMessage.class);
            return deserializeInitMessage(o, context);
        }
        else if (type == AgentServerInitMessage.class) {
            checkTypeConsistency(AGENT_SERVER_INIT, stype, AgentServerInitMessage.class);
            return deserializeServerInitMessage(o, context);
        }
        else if (type == RevertWebConfigurationMessage.class) {
            checkTypeConsistency(REVERT_WEB_CONFIG, stype, RevertWebConfigurationMessage.class);
            return new RevertWebConfigurationMessage();
        }
        else if (type == UpdateWebConfigurationMessage.class) {
            checkTypeConsistency(UPDATE_WEB_CONFIG, stype, UpdateWebConfigurationMessage.class);
            return deserializeUpdateWebConfigurationMessage(o);
        }
        else if (type == AgentLogUploadRequestMessage.class) {
            checkTypeConsistency(AGENT_LOG_UPLOAD_REQUEST, stype, AgentLogUploadRequestMessage.class);
            return deserializeAgentLogUploadRequestMessage(o);
        }
        else if (type == AgentLicenseUpdateMessage.class) {
            checkTypeConsistency(AGENT_LICENSE_UPDATE, stype, AgentLicenseUpdateMessage.class);
            return deserializeAgentLicenseUpdateMessage(o);
        }
        else if (type == JavaHomeConfigMessage.class) {
            checkTypeConsistency(JAVA_HOME_CONFIG, stype, JavaHomeConfigMessage.class);
            return deserializeJavaHomeConfigMessage(o, context);
        }
        else if (type == JavaHomeListMessage.class) {
            checkTypeConsistency(JAVA_HOME_LIST, stype, JavaHomeListMessage.class);
            return deserializeJavaHomeListMessage(o, context);
        }
        else if (type == AgentServerPinListMessage.class) {
            checkTypeConsistency(SERVER_PIN_LIST, stype, AgentServerPinListMessage.class);
            return deserializeAgentServerPinListMessage(o, context);
        }
        else if (type == UnknownAgentMessage.class) {
            return deserializeUnknownMessage(o);
        }
        else {
            // The message reports the encoded string, not the requested class, even though the
            // requested class is what failed to match.
            throw new RuntimeException(
                    "unimplemented message type: " +
                    stype);
        }
    }
    
    /**
     * xstype is the constant expected for the target class and stype is the string read from JSON.
     * Because the constant is the receiver of equals, a null stype fails the comparison and raises
     * the RuntimeException below rather than a NullPointerException. For example, a target of
     * AgentUpgradeMessage with encoded "AgentShutdown" reports target=AgentUpgradeMessage
     * expected=AgentUpgrade actual=AgentShutdown.
     */
    private void checkTypeConsistency(
            String xstype,
            String stype,
            Class<? extends AgentMessage> t) {
        if (!(xstype.equals(stype))) {
            throw new RuntimeException(
                    String.format("target server message type does not match encoded type: " +
                    "target=%s expected=%s actual=%s", t.getSimpleName(), xstype, StringUtil.escapeJava(stype)));
        }
    }

    /**
     * @see com.torrotix.air.devilfish.agentcomm.proto.TypeSerializer#getKnownTypes()
     */
    @Override
    public List<Class<?>> getKnownTypes() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it. Keep the entries
        // in step with the branches in serialize and deserialize. AgentMessage is listed so the
        // base type can be requested, and deserialize then dispatches on the encoded string.
        return Arrays.<Class<?>>asList(
                AgentMessage.class,
                CommandStateChangeMessage.class,
                CommandLogStreamingModeMessage.class,
                PropertyCookieMismatchMessage.class,
                AgentConnectionTestMessage.class,
                AgentRestartMessage.class,
                AgentShutdownMessage.class,
                AgentUpgradeMessage.class,
                AgentInitMessage.class,
                AgentServerInitMessage.class,
                UnknownAgentMessage.class,
                RevertWebConfigurationMessage.class,
                UpdateWebConfigurationMessage.class,
                AgentLogUploadRequestMessage.class,
                AgentLicenseUpdateMessage.class,
                JavaHomeConfigMessage.class,
                JavaHomeListMessage.class,
                AgentServerPinListMessage.class);
    }

    /**
     * @see com.torrotix.air.devilfish.agentcomm.proto.TypeSerializerCommon#createSerializationRoot()
     */
    @Override
    public JSONObject createSerializationRoot() {
        // Each call returns a new empty object for serialize to fill.
        return new JSONObject();
    }

    /**
     * @see com.torrotix.air.devilfish.agentcomm.proto.TypeSerializerCommon#parseSerializationRoot(java.lang.String)
     */
    @Override
    public JSONObject parseSerializationRoot(String json) 
    throws JSONException {
        // Malformed JSON text raises JSONException from the constructor, and it propagates
        // unchanged.
        return new JSONObject(json);
    }
    
    /**
     * The URL and the migration flag are both written. deserializeUpgrade reads the URL as
     * required but reads the flag with optBoolean, so an object without the flag still decodes.
     */
    private void serializeUpgrade(
            AgentUpgradeMessage msg,
            JSONObject o) 
    throws JSONException {

        o.put(TYPE, AGENT_UPGRADE);
        o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
        o.put(COMPACT_MIGRATION_REQUESTED, msg.isCompactMigrationRequested());
        serializeCommon(msg, o);
    }

    /**
     * The stored message's keys are copied first. TYPE and the message ID are then put afterwards,
     * so msg.getType() and msg.getMessageId() win over any same-named keys in the stored object.
     */
    private void serializeUnknownMessage(
            UnknownAgentMessage msg,
            JSONObject o)
    throws JSONException {

        JSONObject m = msg.getMessage();
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        o.put(TYPE, msg.getType().toString());
        serializeCommon(msg, o);
    }

    /**
     * Only the type key is written for this message.
     */
    private void serializeRevertWebConfig(
            RevertWebConfigurationMessage msg,
            JSONObject o) 
    throws JSONException {
        o.put(TYPE, REVERT_WEB_CONFIG);
    }

    /**
     * Shutdown, restart and log-upload messages carry only the type and the optional message ID.
     */
    private void serializeShutdown(
            AgentShutdownMessage msg,
            JSONObject o) 
    throws JSONException {

        o.put(TYPE, AGENT_SHUTDOWN);
        serializeCommon(msg, o);
    }

    private void serializeRestart(
            AgentRestartMessage msg,
            JSONObject o) 
    throws JSONException {

        o.put(TYPE, AGENT_RESTART);
        serializeCommon(msg, o);
    }

    /**
     * The start value is read back with getLong on decoding, so it must survive as a number that
     * fits a long.
     */
    private void serializeConnectionTest(
            AgentConnectionTestMessage msg,
            JSONObject o) 
    throws JSONException {

        o.put(TYPE, AGENT_CONNECTION_TEST);
        o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        serializeCommon(msg, o);
    }

    /**
     * The cookie is written as given, and the reader uses optString, so the cookie is optional
     * when decoding.
     */
    private void serializeCookieMismatch(
            PropertyCookieMismatchMessage msg,
            JSONObject o) 
            throws JSONException {

        o.put(TYPE, PROPERTY_COOKIE_MISMATCH);
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        serializeCommon(msg, o);
    }

    /**
     * getCommandId() must be non-null because toString() is called on it. The reader turns the
     * string back into a UUID with UUIDUtil.fromString.
     */
    private void serializeStreamingMode(
            CommandLogStreamingModeMessage msg,
            JSONObject o) 
            throws JSONException {

        o.put(TYPE, COMMAND_LOG_STREAMING_MODE);
        o.put(ID, msg.getCommandId().toString());
        o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
        serializeCommon(msg, o);
    }

    /**
     * The old state is optional and omitted when null, but getNewState() must be non-null because
     * name() is called on it. Writing name() pairs with CommandState.valueOf in
     * deserializeStateChange, so the JSON holds the enum constant's exact name.
     */
    private void serializeStateChange(
            CommandStateChangeMessage msg,
            JSONObject o) 
    throws JSONException {

        o.put(TYPE, COMMAND_STATE_CHANGE);
        o.put(ID, msg.getCommandId().toString());
        if (msg.getOldState() != null) {
            o.put(OLD_STATE, msg.getOldState().name());
        }
        o.put(NEW_STATE, msg.getNewState().name());
        o.put(NEW_STATE_VERSION, msg.getNewStateVersion());
        serializeCommon(msg, o);
    }
    
    /**
     * The reader takes both SWID tag values with getString, so both are treated as required when
     * decoding.
     */
    private void serializeAgentLicenseUpdateMessage(
            AgentLicenseUpdateMessage msg,
            JSONObject o) 
            throws JSONException {

        o.put(TYPE, AGENT_LICENSE_UPDATE);
        o.put(SWIDTAG_NAME, msg.getSwidTagName());
        o.put(SWIDTAG_TEXT, msg.getSwidtagText());
        serializeCommon(msg, o);
    }
    
    /**
     * Validation runs before any put, so if a check throws, o has not yet received the type or any
     * field. The active info is dereferenced unconditionally, so it must be non-null. The
     * configured info is optional, and only its home is checked.
     */
    private void serializeJavaHomeConfigMessage(
            JavaHomeConfigMessage msg,
            JSONObject o,
            SerializationContext context)
    throws JSONException {

        // validate fields 
        AgentJavaInfo active = msg.getActiveJavaInfo();
        checkSerializedString("active home", active.getHome());
        checkSerializedString("active vendor", active.getVendor());
        checkSerializedString("active version", active.getVersion());
        AgentJavaInfo config = msg.getConfiguredJavaInfo();
        if (config != null) {
            checkSerializedString("configured home", config.getHome());
        }

        o.put(TYPE, JAVA_HOME_CONFIG);
        // Active info is required here, and the reader fetches it with getObject. Configured info
        // is written only when present, matching the reader's optObject.
        o.put(ACTIVE_JAVA_INFO, context.serialize(active));
        if (config != null) {
            o.put(CONFIGURED_JAVA_INFO, context.serialize(config));
        }
        serializeCommon(msg, o);
    }
    
    private void serializeJavaHomeListMessage(
            JavaHomeListMessage msg,
            JSONObject o,
            SerializationContext context)
    throws JSONException {
        
        // The cast requires the context to produce a JSONObject for a JavaHomeInfoList.
        JSONObject list = (JSONObject) context.serialize(msg.getJavaHomeInfoList());
        o.put(TYPE, JAVA_HOME_LIST);
        // The list's keys are copied into the top level of the message after TYPE is put, so they
        // share one namespace with type and messageId. A list key with either name would overwrite
        // it. deserializeJavaHomeListMessage relies on this flat layout by handing the whole
        // object to the list's deserializer.
        Iterator<?> i = list.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            o.put(key, list.get(key));
        }
        serializeCommon(msg, o);
    }
    
    private void serializeAgentServerPinListMessage(
            AgentServerPinListMessage msg,
            JSONObject o,
            SerializationContext context)
                    throws JSONException {
        o.put(TYPE, SERVER_PIN_LIST);
        
        // Each PinInfo becomes one array element, in list order. An empty list yields an empty
        // array, while a null list would fail in the for-each.
        JSONArray infos = new JSONArray();
        for (PinInfo info : msg.getServerPins()) {
            JSONObject jsonInfo = (JSONObject) context.serialize(info);
            infos.put(jsonInfo);
        }
        o.put(SERVER_PINS, infos);
        
        serializeCommon(msg, o);
    }
    
    
    private void serializeAgentLogUploadRequestMessage(
            AgentLogUploadRequestMessage msg,
            JSONObject o) 
            throws JSONException {

        o.put(TYPE, AGENT_LOG_UPLOAD_REQUEST);
        serializeCommon(msg, o);
    }
    
    /**
     * Only the optional message ID is read, because the message has no fields of its own.
     */
    private AgentMessage deserializeAgentLogUploadRequestMessage(
            JSONObject o)
    throws JSONException {
        AgentLogUploadRequestMessage msg = new AgentLogUploadRequestMessage();
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeStateChange(JSONObject o) 
    throws JSONException {

        // The old state is decoded first and only if present. Enum valueOf throws
        // IllegalArgumentException for a name that is not a CommandState constant, which is not a
        // JSONException and so is not declared.
        CommandState oldState = null;
        String old = optString(o, OLD_STATE);
        if (old != null) {
            oldState = CommandState.valueOf(old);
        }
        
        CommandStateChangeMessage msg = new CommandStateChangeMessage();
        // The ID, the new state and the new state version are all read with the required helpers.
        msg.setCommandId(UUIDUtil.fromString(getString(o, ID)));
        msg.setOldState(oldState);
        msg.setNewState(CommandState.valueOf(getString(o, NEW_STATE)));
        msg.setNewStateVersion(getInt(o, NEW_STATE_VERSION));
        deserializeCommon(msg, o);
        
        return msg;
    }
    
    
    private AgentMessage deserializeCommandLogStreamingMode(JSONObject o) 
            throws JSONException {

        CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
        msg.setCommandId(UUIDUtil.fromString(getString(o, ID)));
        // The streaming flag is read with getBoolean, so it is required, unlike the upgrade
        // message's optional flag.
        msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        deserializeCommon(msg, o);
        
        return msg;
    }
    

    private AgentMessage deserializeCookieMismatch(JSONObject o)
    throws JSONException {
        PropertyCookieMismatchMessage msg = new PropertyCookieMismatchMessage();
        // optString allows a message without a cookie. Whatever optString returns for a missing
        // key is stored directly.
        msg.setPropertyCookie(optString(o, PROPERTY_COOKIE));
        deserializeCommon(msg, o);
        
        return msg;
    }
    
    private AgentMessage deserializeConnectionTest(JSONObject o) 
    throws JSONException {

        AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
        // Both fields are read with the required helpers, matching the writer, which always puts
        // them.
        msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        deserializeCommon(msg, o);
        
        return msg;
    }
    
    private AgentMessage deserializeUpgrade(JSONObject o)
    throws JSONException {
        
        AgentUpgradeMessage msg = new AgentUpgradeMessage();
        // The JAR URL is required. The migration flag is optional and takes whatever default
        // optBoolean gives.
        msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
        msg.setCompactMigrationRequested(optBoolean(o, COMPACT_MIGRATION_REQUESTED));
        deserializeCommon(msg, o);
        
        return msg;
    }
    
    private AgentMessage deserializeUpdateWebConfigurationMessage(JSONObject o)
    throws JSONException {
        
        // The server URI and verify ID are required. The relay URI and threshold are optional, so
        // a peer may omit them.
        UpdateWebConfigurationMessage msg = new UpdateWebConfigurationMessage();
        msg.setServerUri(getString(o, SERVER_URI));
        msg.setRelayUri(optString(o, RELAY_URI));
        msg.setVerifyId(getString(o, VERIFY_ID));
        msg.setThreshold(optInt(o, THRESHOLD));
        deserializeCommon(msg, o);
        
        return msg;
    }
    
    private void serializeUpdateWebConfigurationMessage(
            UpdateWebConfigurationMessage msg,
            JSONObject o)
    throws JSONException {
        
        // All four fields are written, including a relay URI that may be null, which the reader
        // accepts through optString.
        o.put(TYPE, UPDATE_WEB_CONFIG);
        o.put(SERVER_URI, msg.getServerUri());
        o.put(RELAY_URI, msg.getRelayUri());
        o.put(VERIFY_ID, msg.getVerifyId());
        o.put(THRESHOLD, msg.getThreshold());
        serializeCommon(msg, o);
    }
    
    private AgentMessage deserializeUnknownMessage(JSONObject o)
    throws JSONException {

        // The type string is required here even though dispatch has already read it. The whole
        // parsed object goes to setMessage, which serializeUnknownMessage later reads back key by
        // key.
        UnknownAgentMessage msg = new UnknownAgentMessage();
        msg.setType(getString(o, TYPE));
        msg.setMessage(o);
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentServerInitMessage deserializeServerInitMessage(
            JSONObject object,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {

        // The server ID is checked with ServerId.isServerId before it is wrapped. A bad ID raises
        // the checked MessageDeserializationException rather than a RuntimeException, and this
        // happens before any field is set on msg.
        AgentServerInitMessage msg = new AgentServerInitMessage();
        
        String id = getString(object, ID);
        String verifyId = optString(object, CONFIG_TEST_VERIFY_ID);
        JSONArray features = optArray(object, FEATURES);

        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException(
                    "invalid server ID: " + id);
        }

        // The verification ID is optional and checked only when present.
        if (verifyId != null) {
            checkDeserializedString("config test verification ID", verifyId);
        }

        msg.setId(new ServerId(id));
        msg.setConfigTestVerifyId(verifyId);
        
        // Features are set in both branches. When the key is absent, a default ServerFeatures is
        // used, so a message written with null features decodes with default features instead of
        // null.
        if (features != null) {
            msg.setFeatures(
                    context.deserialize(ServerFeatures.class, features));
        }
        else {
            msg.setFeatures(new ServerFeatures());
        }
        
        deserializeCommon(msg, object);
        return msg;
    }
    
    private AgentMessage deserializeInitMessage(
            JSONObject o,
            SerializationContext context) 
    throws JSONException, MessageDeserializationException {

        // The OS and CPU strings are checked before anything else is read, so a bad value fails
        // the decode before the ID is looked at.
        String os = optString(o, OS);
        if (os != null) {
            checkDeserializedString(OS, os);
        }
        
        String cpu = optString(o, CPU);
        if (cpu != null) {
            checkDeserializedString(CPU, cpu);
        }

        AgentInitMessage msg = new AgentInitMessage();
        
        // Required fields use JSONObject's own getters, which throw JSONException when the key is
        // missing. For example, an object without "pid" fails at getInt(PID) after the earlier
        // setters have run, and the partly filled msg is discarded with the exception.
        String id = o.getString(ID);
        if (!AgentId.isAgentId(id)) {
            throw new MessageDeserializationException(
                    "invalid agent ID: " + id);
        }
        
        msg.setId(new AgentId(id));
        msg.setName(o.getString(NAME));
        msg.setVersion(o.getString(VERSION));
        msg.setPropertyCookie(o.getString(PROPERTY_COOKIE));
        msg.setInvocationId(UUIDUtil.fromString(o.getString(INVOCATION_ID)));
        msg.setInvocationTime(o.getLong(INVOCATION_TIME));
        msg.setHardwareFingerprint(o.getString(HARDWARE_FINGERPRINT));
        msg.setIp(o.getString(IP));
        msg.setPort(o.getInt(PORT));
        msg.setRemoteIp(optString(o, REMOTE_IP));
        msg.setRemotePort(optInt(o, REMOTE_PORT));
        msg.setHostName(optString(o, HOST_NAME));
        msg.setHardwareAddress(o.getString(HARDWARE_ADDRESS));
        msg.setAgentHome(o.getString(AGENT_HOME));
        msg.setWorkDir(o.getString(WORK_DIR));
        msg.setPid(o.getInt(PID));
        msg.setChannelId(optString(o, CHANNEL_ID));
        // Unlike the server-init reader, this reader requires features: get throws JSONException
        // when the key is absent, and there is no default.
        msg.setFeatures(
                context.deserialize(AgentFeatures.class, o.get(FEATURES)));
        msg.setOs(os);
        msg.setCpu(cpu);

        // Each nested object is decoded only when present. When absent, its setter is not called
        // and the message keeps its initial value.
        JSONObject activeJavaInfo = optObject(o, ACTIVE_JAVA_INFO);
        if (activeJavaInfo != null) {
            msg.setActiveJavaInfo(
                    context.deserialize(AgentJavaInfo.class, activeJavaInfo));
        }

        JSONObject configuredJavaInfo = optObject(o, CONFIGURED_JAVA_INFO);
        if (configuredJavaInfo != null) {
            msg.setConfiguredJavaInfo(
                    context.deserialize(AgentJavaInfo.class, configuredJavaInfo));
        }
        
        JSONObject relayInfo = optObject(o, RELAY_INFO);
        if (relayInfo != null) {
            msg.setRelayInfo(
                    context.deserialize(AgentRelayInfo.class, relayInfo));
        }
        
        JSONObject javaHomeInfoList = optObject(o, JAVA_HOME_INFO_LIST);
        if (javaHomeInfoList != null) {
            msg.setJavaHomeInfoList(
                    context.deserialize(JavaHomeInfoList.class, javaHomeInfoList));
        }

        // The limits and the identity flag use the optional helpers, matching the writer, which
        // omits a limit of 0.
        msg.setJavaHomeInfoListLimit(optInt(o, JAVA_HOME_INFO_LIST_LIMIT));
        msg.setServerPinHostLimit(optInt(o, SERVER_PIN_HOST_LIMIT));
        msg.setServerPinPerHostLimit(optInt(o, SERVER_PIN_PER_HOST_LIMIT));
        msg.setVerifyServerIdentityEnabled(optBoolean(o, VERIFY_SERVER_IDENTITY_ENABLED));
        
        // Each element is read as a string and checked in order, and the first element that fails
        // aborts the whole decode. An empty array yields an empty list, while an absent key leaves
        // the field unset.
        JSONArray serverUrls = optArray(o, SERVER_URLS);
        if (serverUrls != null) {
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < serverUrls.length(); i++) {
                String url = getString(serverUrls, i);
                checkDeserializedString("server url", url);
                urls.add(url);
            }
            msg.setServerUrls(urls);
        }

        JSONArray relayUrls = optArray(o, RELAY_URLS);
        if (relayUrls != null) {
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < relayUrls.length(); i++) {
                String url = getString(relayUrls, i);
                checkDeserializedString("relay url", url);
                urls.add(url);
            }
            msg.setRelayUrls(urls);
        }
        
        // getJSONObject throws JSONException if an element is not an object, so a single malformed
        // pin aborts the message.
        JSONArray serverPins = optArray(o, SERVER_PINS);
        if (serverPins != null) {
            List<PinInfo> infos = new ArrayList<PinInfo>();
            for (int i = 0; i < serverPins.length(); i++) {
            	JSONObject jsonInfo = serverPins.getJSONObject(i);
            	PinInfo info = context.deserialize(PinInfo.class, jsonInfo);
            	infos.add(info);
            }
            msg.setServerPins(infos);
        }

        deserializeCommon(msg, o);
        return msg;
    }
    
    private void serializeServerInitMessage(
            AgentServerInitMessage msg,
            JSONObject object,
            SerializationContext context) 
    throws JSONException {

        // The verification ID is checked before any put. getId() must be non-null because its ID
        // is dereferenced. Features are written only when non-null, and the reader then
        // substitutes a default ServerFeatures.
        ServerFeatures features = msg.getFeatures();
        String verifyId = msg.getConfigTestVerifyId();
        
        if (verifyId != null) {
            checkSerializedString("config test verification ID", verifyId);
        }

        object.put(TYPE, AGENT_SERVER_INIT);
        object.put(ID, msg.getId().getId());
        object.put(CONFIG_TEST_VERIFY_ID, verifyId);
        if (features != null) {
            object.put(FEATURES, context.serialize(features));
        }
        serializeCommon(msg, object);
    }
    
    private void serializeInitMessage(
            AgentInitMessage msg,
            JSONObject o,
            SerializationContext context) 
    throws JSONException {

        // All getters are read up front, and OS and CPU are checked before the first put. If
        // either check throws, o has not received any key.
        AgentJavaInfo activeJavaInfo = msg.getActiveJavaInfo();
        AgentJavaInfo configuredJavaInfo = msg.getConfiguredJavaInfo();
        AgentRelayInfo relayInfo = msg.getRelayInfo();
        JavaHomeInfoList javaHomeInfoList = msg.getJavaHomeInfoList();
        int javaHomeInfoListLimit = msg.getJavaHomeInfoListLimit();
        List<String> serverUrls = msg.getServerUrls();
        List<String> relayUrls = msg.getRelayUrls();
        List<PinInfo> serverPins = msg.getServerPins();
        int serverPinHostLimit = msg.getServerPinHostLimit();
        int serverPinPerHostLimit = msg.getServerPinPerHostLimit();
        boolean verifyServerIdentityEnabled = msg.isVerifyServerIdentityEnabled();
        String os = msg.getOs();
        if (os != null) {
            checkSerializedString(OS, os);
        }

        String cpu = msg.getCpu();
        if (cpu != null) {
            checkSerializedString(CPU, cpu);
        }

        // getId() and getInvocationId() must be non-null because they are dereferenced. The remote
        // IP, remote port, host name and channel ID are always put, but the reader treats them as
        // optional.
        o.put(TYPE, AGENT_INIT);
        o.put(ID, msg.getId().getId());
        o.put(NAME, msg.getName());
        o.put(VERSION, msg.getVersion());
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        o.put(INVOCATION_ID, msg.getInvocationId().toString());
        o.put(INVOCATION_TIME, msg.getInvocationTime());
        o.put(HARDWARE_FINGERPRINT, msg.getHardwareFingerprint());
        o.put(IP, msg.getIp());
        o.put(PORT, msg.getPort());
        o.put(REMOTE_IP, msg.getRemoteIp());
        o.put(REMOTE_PORT, msg.getRemotePort());
        o.put(HOST_NAME, msg.getHostName());
        o.put(HARDWARE_ADDRESS, msg.getHardwareAddress());
        o.put(AGENT_HOME, msg.getAgentHome());
        o.put(WORK_DIR, msg.getWorkDir());
        o.put(PID, msg.getPid());
        o.put(CHANNEL_ID, msg.getChannelId());
        o.put(FEATURES, context.serialize(msg.getFeatures()));
        o.put(OS, os);
        o.put(CPU, cpu);
        if (activeJavaInfo != null) {
            o.put(ACTIVE_JAVA_INFO, context.serialize(activeJavaInfo));
        }
        if (configuredJavaInfo != null) {
            o.put(CONFIGURED_JAVA_INFO, context.serialize(configuredJavaInfo));
        }
        if (relayInfo != null) {
            o.put(RELAY_INFO, context.serialize(relayInfo));
        }
        if (javaHomeInfoList != null) {
            o.put(JAVA_HOME_INFO_LIST, context.serialize(javaHomeInfoList));
        }
        // A limit of 0 is omitted rather than written. For example, serverPinHostLimit 0 leaves no
        // "serverPinHostLimit" key, and the reader's optInt supplies its own default.
        if (javaHomeInfoListLimit != 0) {
            o.put(JAVA_HOME_INFO_LIST_LIMIT, javaHomeInfoListLimit);
        }
        if (serverPinHostLimit != 0) {
            o.put(SERVER_PIN_HOST_LIMIT, serverPinHostLimit);
        }
        if (serverPinPerHostLimit != 0) {
            o.put(SERVER_PIN_PER_HOST_LIMIT, serverPinPerHostLimit);
        }
        // Unlike the limits, the identity flag is always written, whether true or false.
        o.put(VERIFY_SERVER_IDENTITY_ENABLED, verifyServerIdentityEnabled);
        
        // Each URL is checked while the array is built. A failing URL throws after the earlier
        // keys are already in o, so on that path o ends up partly filled.
        if (serverUrls != null) {
            JSONArray urls = new JSONArray();
            for (String url : serverUrls) {
                checkSerializedString("server url", url);
                urls.put(url);
            }
            o.put(SERVER_URLS, urls);
        }
        
        if (relayUrls != null) {
            JSONArray urls = new JSONArray();
            for (String url : relayUrls) {
                checkSerializedString("relay url", url);
                urls.put(url);
            }
            o.put(RELAY_URLS, urls);
        }
        
        // The same cast as in the pin-list writer applies: the context must produce a JSONObject
        // per PinInfo.
        if (serverPins != null) {
        	JSONArray infos = new JSONArray();
            for (PinInfo info : serverPins) {
            	JSONObject jsonInfo = (JSONObject) context.serialize(info);
            	infos.put(jsonInfo);
            }
            o.put(SERVER_PINS, infos);
        }
        
        

        // The message ID is added last, after every type-specific key.
        serializeCommon(msg, o);
    }
    
    private AgentMessage deserializeAgentLicenseUpdateMessage(JSONObject o)
    throws JSONException {

        AgentLicenseUpdateMessage msg = new AgentLicenseUpdateMessage();
        // Both tag values are required on decoding, matching the writer, which always puts them.
        msg.setSwidTagName(getString(o, SWIDTAG_NAME));
        msg.setSwidTagText(getString(o, SWIDTAG_TEXT));
        deserializeCommon(msg, o);

        return msg;
    }
    
    private AgentMessage deserializeJavaHomeConfigMessage(
            JSONObject o,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {

        // The active info is required (getObject) and the configured info is optional (optObject),
        // matching what the writer puts.
        JSONObject active = getObject(o, ACTIVE_JAVA_INFO);
        JSONObject config = optObject(o, CONFIGURED_JAVA_INFO);
        
        JavaHomeConfigMessage msg = new JavaHomeConfigMessage();
        
        AgentJavaInfo activeInfo = context.deserialize(AgentJavaInfo.class, active);

        // The null checks run before the string checks, so a missing vendor or version is reported
        // with its own message. Only the active info is validated, and the configured info is
        // decoded as it comes.
        String vendor = activeInfo.getVendor();
        if (vendor == null) {
            throw new MessageDeserializationException("active vendor null");
        }

        String version = activeInfo.getVersion();
        if (version == null) {
            throw new MessageDeserializationException("active version null");
        }

        checkDeserializedString("active vendor", vendor);
        checkDeserializedString("active version", version);
        
        msg.setActiveJavaInfo(activeInfo);
        if (config != null) {
            msg.setConfiguredJavaInfo(context.deserialize(AgentJavaInfo.class, config));
        }
        
        deserializeCommon(msg, o);
        return msg;
    }
    
    private AgentMessage deserializeJavaHomeListMessage(
            JSONObject o,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {
        // The whole top-level object, including its type and messageId keys, is passed to the
        // JavaHomeInfoList deserializer. This mirrors the writer, which spreads the list's keys
        // across the top level.
        JavaHomeInfoList list = context.deserialize(JavaHomeInfoList.class, o);
        JavaHomeListMessage msg = new JavaHomeListMessage();
        msg.setJavaHomeInfoList(list);
        deserializeCommon(msg, o);
        return msg;
    }
    
    private AgentMessage deserializeAgentServerPinListMessage(
            JSONObject o,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {
        
        // The pins array is required here, unlike in AgentInit where it is optional. Every element
        // must be an object, and elements are decoded in array order.
        JSONArray serverPins = getArray(o, SERVER_PINS);
        
    	List<PinInfo> infos = new ArrayList<PinInfo>();
        for (int i = 0; i < serverPins.length(); i++) {
        	JSONObject jsonInfo = serverPins.getJSONObject(i);
        	PinInfo info = context.deserialize(PinInfo.class, jsonInfo);
        	infos.add(info);
        }
        
        AgentServerPinListMessage msg = new AgentServerPinListMessage();
        msg.setServerPins(infos);
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * A message ID is written only when non-null. Because writers call this last, it replaces any
     * messageId key already copied into the object, as happens in the unknown-message writer.
     */
    private void serializeCommon(AgentMessage msg, JSONObject object)
    throws JSONException {
        
        String mid = msg.getMessageId();
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }

    /**
     * The setter runs only when a message ID is present. Otherwise the message keeps whatever ID
     * it had after construction.
     */
    private void deserializeCommon(AgentMessage msg, JSONObject object)
    throws JSONException {
        
        String mid = optString(object, MESSAGE_ID);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
