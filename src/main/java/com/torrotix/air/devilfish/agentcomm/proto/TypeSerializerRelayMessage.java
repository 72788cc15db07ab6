/*
 * Converts relay protocol messages to and from flat JSON objects. serialize picks a branch by the
 * object's exact class, writes the type name and that kind's fields into the given root, then adds
 * the optional message ID. deserialize reads the type name first. For the RelayMessage base it
 * then picks a branch by that name; for any other requested class it picks a branch by the class.
 * It builds the message and finally reads the message ID. The helpers getString, getLong,
 * optString and optInt are inherited from TypeSerializerCommon, and nested feature sets go through
 * the SerializationContext.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.UnknownRelayMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * TypeSerializer for RelayMessages. Each message is a flat JSON object whose "type" field selects
 * the concrete class; an optional "messageId" is carried for every kind.
 */
class TypeSerializerRelayMessage
extends TypeSerializerCommon<JSONObject> {

    /**
     * Every message names its kind under this key. The type-name values below are the wire
     * contract between server and relay; an unrecognized value is read as an UnknownRelayMessage.
     */
    private static final String TYPE = "type";

    /**
     * The type names used on the wire. serialize writes them, and deserialize compares them
     * case-sensitively with equals.
     */
    private static final String RELAY_INIT = "RelayInit";
    private static final String RELAY_SERVER_INIT = "RelayServerInit";
    private static final String RELAY_CONNECTION_TEST = "RelayConnectionTest";
    private static final String RELAY_RESTART = "RelayRestart";
    private static final String RELAY_SHUTDOWN = "RelayShutdown";
    private static final String RELAY_UPGRADE = "RelayUpgrade";
    private static final String RELAY_LOG_UPLOAD_REQUEST = "RelayLogUploadRequest";

    /**
     * Field keys shared by the message kinds. Each is used for both writing and reading, so
     * renaming one changes the wire format on both sides.
     */
    private static final String MESSAGE_ID = "messageId";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final String INVOCATION_ID = "invocationId";
    private static final String INVOCATION_TIME = "invocationTime";
    private static final String HARDWARE_FINGERPRINT = "hardwareFingerprint";
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String REMOTE_IP = "remoteIp";
    private static final String REMOTE_PORT = "remotePort";
    private static final String HOST_NAME = "hostName";
    private static final String HARDWARE_ADDRESS = "hardwareAddress";
    private static final String RELAY_HOME = "relayHome";
    private static final String PID = "pid";
    private static final String CHANNEL_ID = "channelId";
    private static final String FEATURES = "features";
    private static final String TEST_FILE_DOWNLOAD_URL = "testFileDownloadUrl";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String UPGRADE_JAR_URL = "upgradeJarUrl";

    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context)
    throws JSONException {

        // The root comes from createSerializationRoot. Fields are added to it in place, and the
        // same object is returned.
        JSONObject o = (JSONObject) root;

        // Dispatch compares exact classes, so a subclass of a handled message is not matched.
        if (object.getClass() == RelayInitMessage.class) {
            serializeInitMessage((RelayInitMessage) object, o, context);
        }
        else if (object.getClass() == RelayServerInitMessage.class) {
            RelayServerInitMessage msg = (RelayServerInitMessage) object;
            o.put(TYPE, RELAY_SERVER_INIT);
            // Only the ID's string form is written; deserializeServerInitMessage checks it again
            // with ServerId.isServerId.
            o.put(ID, msg.getId().getId());
        }
        else if (object.getClass() == RelayConnectionTestMessage.class) {
            RelayConnectionTestMessage msg = (RelayConnectionTestMessage) object;
            o.put(TYPE, RELAY_CONNECTION_TEST);
            o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
            // serverTestStart is read back with getLong in deserializeConnectionTest.
            o.put(SERVER_TEST_START, msg.getServerTestStart());
        }
        else if (object.getClass() == RelayRestartMessage.class) {
            // Restart, shutdown and log-upload requests carry no fields beyond the type and the
            // optional message ID.
            o.put(TYPE, RELAY_RESTART);
        }
        else if (object.getClass() == RelayShutdownMessage.class) {
            o.put(TYPE, RELAY_SHUTDOWN);
        }
        else if (object.getClass() == RelayUpgradeMessage.class) {
            RelayUpgradeMessage msg = (RelayUpgradeMessage) object;
            o.put(TYPE, RELAY_UPGRADE);
            // The same key is required on read, where deserializeUpgrade fetches it with
            // getString.
            o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
        }
        else if (object.getClass() == RelayLogUploadRequestMessage.class) {
            o.put(TYPE, RELAY_LOG_UPLOAD_REQUEST);
        }
        else if (object.getClass() == UnknownRelayMessage.class) {
            serializeUnknownMessage((UnknownRelayMessage) object, o);
        }
        else {
            // Any other class, including a subclass of a handled message, fails here before the
            // message ID is written.
            throw new RuntimeException(
                    "unimplemented type: " +
                    object.getClass().getName());
        }

        // A shared step after the kind-specific fields, run for every kind that reached a branch.
        serializeCommon((RelayMessage) object, o);
        return o;
    }

    @Override
    public RelayMessage deserialize(
            Class<?> type,
            Object root,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {

        JSONObject o = (JSONObject) root;
        String stype = getString(o, TYPE);
        RelayMessage msg;

        // There are two dispatch modes. The RelayMessage base is built from the wire type name; a
        // concrete class is built as requested once the name is confirmed to match it. For
        // example, {"type":"RelayRestart"} read as RelayShutdownMessage throws, while the same
        // JSON read as RelayMessage gives a RelayRestartMessage.
        if (type == RelayMessage.class) {
            if (stype.equals(RELAY_INIT)) {
                msg = deserializeInitMessage(o, context);
            }
            else if (stype.equals(RELAY_SERVER_INIT)) {
                msg = deserializeServerInitMessage(o);
            }
            else if (stype.equals(RELAY_CONNECTION_TEST)) {
                msg = deserializeConnectionTest(o);
            }
            else if (stype.equals(RELAY_RESTART)) {
                msg = new RelayRestartMessage();
            }
            else if (stype.equals(RELAY_SHUTDOWN)) {
                msg = new RelayShutdownMessage();
            }
            else if (stype.equals(RELAY_UPGRADE)) {
                msg = deserializeUpgrade(o);
            }
            else if (stype.equals(RELAY_LOG_UPLOAD_REQUEST)) {
                msg = new RelayLogUploadRequestMessage();
            }
            else {
                // An unrecognized type is not an error when the base type is requested.
                msg = deserializeUnknownMessage(o);
            }
        }
        else if (type == RelayInitMessage.class) {
            // Each concrete branch checks the wire name against its own constant before building,
            // so the returned object is always of the class asked for.
            checkTypeConsistency(RELAY_INIT, stype, RelayInitMessage.class);
            msg = deserializeInitMessage(o, context);
        }
        else if (type == RelayServerInitMessage.class) {
            checkTypeConsistency(RELAY_SERVER_INIT, stype, RelayServerInitMessage.class);
            msg = deserializeServerInitMessage(o);
        }
        else if (type == RelayConnectionTestMessage.class) {
            checkTypeConsistency(RELAY_CONNECTION_TEST, stype, RelayConnectionTestMessage.class);
            msg = deserializeConnectionTest(o);
        }
        else if (type == RelayRestartMessage.class) {
            checkTypeConsistency(RELAY_RESTART, stype, RelayRestartMessage.class);
            msg = new RelayRestartMessage();
        }
        else if (type == RelayShutdownMessage.class) {
            checkTypeConsistency(RELAY_SHUTDOWN, stype, RelayShutdownMessage.class);
            msg = new RelayShutdownMessage();
        }
        else if (type == RelayUpgradeMessage.class) {
            checkTypeConsistency(RELAY_UPGRADE, stype, RelayUpgradeMessage.class);
            msg = deserializeUpgrade(o);
        }
        else if (type == RelayLogUploadRequestMessage.class) {
            checkTypeConsistency(RELAY_LOG_UPLOAD_REQUEST, stype, RelayLogUploadRequestMessage.class);
            msg = new RelayLogUploadRequestMessage();
        }
        else if (type == UnknownRelayMessage.class) {
            // Asking for UnknownRelayMessage wraps any JSON, even one whose type name is known,
            // without checking the name.
            msg = deserializeUnknownMessage(o);
        }
        else {
            // The text names the escaped wire type, not the requested class that fell through.
            throw new RuntimeException(
                    "unimplemented message type: " +
                    StringUtil.escapeJava(stype));
        }

        // The message ID is read for every kind, including unknown messages whose kept JSON
        // already holds that key.
        deserializeCommon(msg, o);
        return msg;
    }

    private void checkTypeConsistency(
            String xstype,
            String stype,
            Class<? extends RelayMessage> t) {
        // The received value comes from the wire, so it is escaped before it goes into the text.
        if (!(xstype.equals(stype))) {
            throw new RuntimeException(
                    String.format("target relay message type does not match encoded type: " +
                    "target=%s expected=%s actual=%s", t.getSimpleName(), xstype, StringUtil.escapeJava(stype)));
        }
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        // Keep in step with both dispatch chains above.
        return Arrays.<Class<?>>asList(
                RelayMessage.class,
                RelayInitMessage.class,
                RelayServerInitMessage.class,
                RelayConnectionTestMessage.class,
                RelayRestartMessage.class,
                RelayShutdownMessage.class,
                RelayUpgradeMessage.class,
                RelayLogUploadRequestMessage.class,
                UnknownRelayMessage.class);
    }

    @Override
    public JSONObject createSerializationRoot() {
        // A fresh empty object per message, which serialize then fills.
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json)
    throws JSONException {
        // Malformed JSON text fails here with JSONException, before any type dispatch.
        return new JSONObject(json);
    }

    private void serializeInitMessage(
            RelayInitMessage msg,
            JSONObject o,
            SerializationContext context)
    throws JSONException {

        o.put(TYPE, RELAY_INIT);
        o.put(ID, msg.getId().getId());
        o.put(NAME, msg.getName());
        o.put(VERSION, msg.getVersion());
        // The UUID travels as its string form and is read back with UUIDUtil.fromString.
        o.put(INVOCATION_ID, msg.getInvocationId().toString());
        o.put(INVOCATION_TIME, msg.getInvocationTime());
        o.put(HARDWARE_FINGERPRINT, msg.getHardwareFingerprint());
        o.put(IP, msg.getIp());
        o.put(PORT, msg.getPort());
        // Optional strings are put even when null; Jettison then leaves the key out.
        o.put(REMOTE_IP, msg.getRemoteIp());
        o.put(REMOTE_PORT, msg.getRemotePort());
        o.put(HOST_NAME, msg.getHostName());
        o.put(HARDWARE_ADDRESS, msg.getHardwareAddress());
        o.put(RELAY_HOME, msg.getRelayHome());
        o.put(PID, msg.getPid());
        o.put(CHANNEL_ID, msg.getChannelId());
        // Features are nested as whatever the context's serializer for their class produces, and
        // are read back through context.deserialize.
        o.put(FEATURES, context.serialize(msg.getFeatures()));
    }

    /**
     * Required keys missing throw JSONException; a malformed relay ID throws
     * MessageDeserializationException.
     */
    private RelayInitMessage deserializeInitMessage(
            JSONObject o,
            SerializationContext context)
    throws JSONException, MessageDeserializationException {

        // The ID is validated before the message is created, so an invalid one leaves no partly
        // filled message.
        String id = o.getString(ID);
        if (!RelayId.isRelayId(id)) {
            throw new MessageDeserializationException(
                    "invalid relay ID: " + id);
        }

        RelayInitMessage msg = new RelayInitMessage();
        msg.setId(new RelayId(id));
        msg.setName(o.getString(NAME));
        msg.setVersion(o.getString(VERSION));
        msg.setInvocationId(UUIDUtil.fromString(o.getString(INVOCATION_ID)));
        msg.setInvocationTime(o.getLong(INVOCATION_TIME));
        msg.setHardwareFingerprint(o.getString(HARDWARE_FINGERPRINT));
        msg.setIp(o.getString(IP));
        msg.setPort(o.getInt(PORT));
        // remoteIp, remotePort, hostName and channelId are read with optString or optInt. Every
        // other key here is read with a JSONObject getter.
        msg.setRemoteIp(optString(o, REMOTE_IP));
        msg.setRemotePort(optInt(o, REMOTE_PORT));
        msg.setHostName(optString(o, HOST_NAME));
        msg.setHardwareAddress(o.getString(HARDWARE_ADDRESS));
        msg.setRelayHome(o.getString(RELAY_HOME));
        msg.setPid(o.getInt(PID));
        msg.setChannelId(optString(o, CHANNEL_ID));
        // o.get also throws JSONException when the features key is absent.
        msg.setFeatures(context.deserialize(RelayFeatures.class, o.get(FEATURES)));
        return msg;
    }

    private RelayServerInitMessage deserializeServerInitMessage(JSONObject o)
    throws JSONException, MessageDeserializationException {

        // Unlike the init message, this ID is read through the inherited getString rather than
        // JSONObject.getString.
        String id = getString(o, ID);
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException(
                    "invalid server ID: " + id);
        }
        RelayServerInitMessage msg = new RelayServerInitMessage();
        msg.setId(new ServerId(id));
        return msg;
    }

    private RelayConnectionTestMessage deserializeConnectionTest(JSONObject o)
    throws JSONException {

        RelayConnectionTestMessage msg = new RelayConnectionTestMessage();
        msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        return msg;
    }

    private RelayUpgradeMessage deserializeUpgrade(JSONObject o)
    throws JSONException {

        RelayUpgradeMessage msg = new RelayUpgradeMessage();
        msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
        return msg;
    }

    /**
     * Copies the kept fields first, so type and message ID written afterwards win.
     */
    private void serializeUnknownMessage(
            UnknownRelayMessage msg,
            JSONObject o)
    throws JSONException {

        // Every key of the kept JSON is copied into the root, including its old type and
        // messageId.
        JSONObject m = msg.getMessage();
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        // The stored type name replaces the copied one, so the written type matches getType.
        o.put(TYPE, msg.getType());
    }

    private RelayMessage deserializeUnknownMessage(JSONObject o)
    throws JSONException {

        UnknownRelayMessage msg = new UnknownRelayMessage();
        msg.setType(getString(o, TYPE));
        // The whole incoming object is kept, known keys included, so serializeUnknownMessage can
        // write its keys back out.
        msg.setMessage(o);
        return msg;
    }

    private void serializeCommon(RelayMessage msg, JSONObject object)
    throws JSONException {

        // A null ID writes no key at all.
        String mid = msg.getMessageId();
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }

    private void deserializeCommon(RelayMessage msg, JSONObject object)
    throws JSONException {

        // When the key is absent, setMessageId is not called.
        String mid = optString(object, MESSAGE_ID);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
