/*
 * Converts the ServerMessage family (agent and relay connect and disconnect notices, agent and
 * relay message wrappers, server init, and unknown messages) to and from JSON objects, each tagged
 * with a "type" string. serialize picks a writer by the object's exact runtime class. Each writer
 * sets the tag and its own fields, then calls serializeCommon to add the optional messageId.
 * deserialize reads the tag and either dispatches on it, when asked for the ServerMessage base
 * type, or checks it against the requested concrete class. Wrapped payloads go back through the
 * SerializationContext, and endpoint ID strings are validated on the way in by the nested
 * deserializer classes.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no instance state: every field is a constant JSON key or type tag, and the two ID
 * deserializers are stateless singletons.
 */
class TypeSerializerServerMessage implements TypeSerializer<JSONObject> {
    
    /**
     * Key of the tag written into every serialized object; deserialize reads it with getString, so
     * input without it fails with JSONException before any dispatch.
     */
    private static final String TYPE = "type";
    
    private static final String SERVER_INIT = "ServerInit";
    
    private static final String AGENT_MESSAGE_WRAPPER = "AgentMessageWrapper";
    
    private static final String RELAY_MESSAGE_WRAPPER = "RelayMessageWrapper";
    
    private static final String AGENT_DISCONNECT = "AgentDisconnect";
    
    private static final String AGENT_CONNECT = "AgentConnect";
    
    private static final String RELAY_DISCONNECT = "RelayDisconnect";
    
    private static final String RELAY_CONNECT = "RelayConnect";
    
    /**
     * Keys of the ID arrays; a null or empty list omits the key entirely rather than writing an
     * empty array.
     */
    private static final String AGENT_IDS = "agentIds";
    
    private static final String RELAY_IDS = "relayIds";
    
    private static final String ID = "id";
    
    private static final String MESSAGE = "message";
    
    private static final String DESTINATION = "destination";
    
    /**
     * Optional key shared by all message kinds, written only when the message has a non-null ID.
     */
    private static final String MESSAGE_ID = "messageId";
    
    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        // The root argument is not used; a fresh object is built and returned instead.
        JSONObject o = new JSONObject();
        // Exact class equality, not instanceof, so a subclass of any of these messages matches no
        // branch and reaches the exception below.
        if (object.getClass() == AgentConnectMessage.class) {
            serializeAgentConnect((AgentConnectMessage) object, o);
        }
        else if (object.getClass() == AgentDisconnectMessage.class) {
            serializeAgentDisconnect((AgentDisconnectMessage) object, o);
        }
        else if (object.getClass() == RelayConnectMessage.class) {
            serializeRelayConnect((RelayConnectMessage) object, o);
        }
        else if (object.getClass() == RelayDisconnectMessage.class) {
            serializeRelayDisconnect((RelayDisconnectMessage) object, o);
        }
        else if (object.getClass() == AgentMessageWrapperMessage.class) {
            serializeAgentMessageWrapper((AgentMessageWrapperMessage) object, o, context);
        }
        else if (object.getClass() == RelayMessageWrapperMessage.class) {
            serializeRelayMessageWrapper((RelayMessageWrapperMessage) object, o, context);
        }
        else if (object.getClass() == ServerInitMessage.class) {
            serializeInitialMessage((ServerInitMessage) object, o);
        }
        else if (object.getClass() == UnknownServerMessage.class) {
            serializeUnknownMessage((UnknownServerMessage) object, o);
        }
        else {
            throw new RuntimeException("unimplemented type: " + object.getClass().getName());
        }
        
        return o;
    }

    @Override
    public ServerMessage deserialize(Class<?> type, Object root,
            SerializationContext context) throws JSONException, MessageDeserializationException {
        // root must already be a JSONObject, for example one from parseSerializationRoot.
        JSONObject o = (JSONObject) root;
        String stype = o.getString(TYPE);
        // For the base type the tag alone picks the result, and any unrecognized tag becomes an
        // UnknownServerMessage rather than an error; for example {"type":"Foo","x":1} yields an
        // UnknownServerMessage of type "Foo" holding the whole object.
        if (type == ServerMessage.class) {
            if (stype.equals(AGENT_CONNECT)) {
                return deserializeAgentConnect(o);
            }
            else if (stype.equals(AGENT_DISCONNECT)) {
                return deserializeAgentDisconnect(o);
            }
            else if (stype.equals(RELAY_CONNECT)) {
                return deserializeRelayConnect(o);
            }
            else if (stype.equals(RELAY_DISCONNECT)) {
                return deserializeRelayDisconnect(o);
            }
            else if (stype.equals(AGENT_MESSAGE_WRAPPER)) {
                return deserializeAgentMessageWrapper(o, context);
            }
            else if (stype.equals(RELAY_MESSAGE_WRAPPER)) {
                return deserializeRelayMessageWrapper(o, context);
            }
            else if (stype.equals(SERVER_INIT)) {
                return deserializeInitMessage(o);
            }
            else {
                return deserializeUnknownMessage(o);
            }
        }
        else if (type == AgentConnectMessage.class) {
            checkTypeConsistency(AGENT_CONNECT, stype, AgentConnectMessage.class);
            return deserializeAgentConnect(o);
        }
        else if (type == AgentDisconnectMessage.class) {
            checkTypeConsistency(AGENT_DISCONNECT, stype, AgentDisconnectMessage.class);
            return deserializeAgentDisconnect(o);
        }
        else if (type == RelayConnectMessage.class) {
            checkTypeConsistency(RELAY_CONNECT, stype, RelayConnectMessage.class);
            return deserializeRelayConnect(o);
        }
        else if (type == RelayDisconnectMessage.class) {
            checkTypeConsistency(RELAY_DISCONNECT, stype, RelayDisconnectMessage.class);
            return deserializeRelayDisconnect(o);
        }
        else if (type == AgentMessageWrapperMessage.class) {
            checkTypeConsistency(AGENT_MESSAGE_WRAPPER, stype, AgentMessageWrapperMessage.class);
            return deserializeAgentMessageWrapper(o, context);
        }
        else if (type == RelayMessageWrapperMessage.class) {
            checkTypeConsistency(RELAY_MESSAGE_WRAPPER, stype, RelayMessageWrapperMessage.class);
            return deserializeRelayMessageWrapper(o, context);
        }
        else if (type == ServerInitMessage.class) {
            checkTypeConsistency(SERVER_INIT, stype, ServerInitMessage.class);
            return deserializeInitMessage(o);
        }
        else if (type == UnknownServerMessage.class) {
            return deserializeUnknownMessage(o);
        }
        else {
            // The message names the encoded tag, not the requested class, although the class is
            // what selected this branch.
            throw new RuntimeException(
                    "unimplemented message type: " + StringUtil.escapeJava(stype));
        }
    }
    
    /**
     * Throws an unchecked exception on mismatch; the tag from the input is escaped before it goes
     * into the message text.
     */
    private void checkTypeConsistency(String xstype, String stype, Class<? extends ServerMessage> t) {
        if (!xstype.equals(stype)) {
            throw new RuntimeException(
                    String.format("target server message type does not match encoded type: target=%s " +
                            "expected=%s actual=%s",
                            t.getSimpleName(),
                            xstype,
                            StringUtil.escapeJava(stype)));
        }
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        // Lists the base type plus each concrete class that deserialize has a branch for.
        return Arrays.<Class<?>>asList(ServerMessage.class,
                AgentConnectMessage.class,
                AgentDisconnectMessage.class,
                RelayConnectMessage.class,
                RelayDisconnectMessage.class,
                AgentMessageWrapperMessage.class,
                RelayMessageWrapperMessage.class,
                ServerInitMessage.class,
                UnknownServerMessage.class);
    }

    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        return new JSONObject(json);
    }
    
    private void serializeAgentMessageWrapper(
            AgentMessageWrapperMessage msg,
            JSONObject object,
            SerializationContext context) throws JSONException {
        // The destination is written as its plain ID string, and the inner message is serialized
        // by the context, so its shape comes from whatever serializer handles its class.
        object.put(TYPE, AGENT_MESSAGE_WRAPPER);
        object.put(DESTINATION, msg.getDestination().getId());
        object.put(MESSAGE, context.serialize(msg.getMessage()));
        serializeCommon(msg, object);
    }
    
    private void serializeRelayMessageWrapper(
            RelayMessageWrapperMessage msg,
            JSONObject object,
            SerializationContext context) throws JSONException {
        // Same layout as the agent wrapper; only the tag tells the two apart on the way back in.
        object.put(TYPE, RELAY_MESSAGE_WRAPPER);
        object.put(DESTINATION, msg.getDestination().getId());
        object.put(MESSAGE, context.serialize(msg.getMessage()));
        serializeCommon(msg, object);
    }
    
    private void serializeInitialMessage(ServerInitMessage msg, JSONObject object)
            throws JSONException {
        object.put(TYPE, SERVER_INIT);
        // The server ID goes out as a string and is checked with ServerId.isServerId when read
        // back.
        object.put(ID, msg.getId().getId());
        serializeCommon(msg, object);
    }
    
    private void serializeAgentConnect(AgentConnectMessage msg, JSONObject object)
            throws JSONException {
        object.put(TYPE, AGENT_CONNECT);
        serializeAgentIdList(msg.getAgentIds(), object);
        serializeCommon(msg, object);
    }

    private void serializeAgentDisconnect(AgentDisconnectMessage msg, JSONObject object)
            throws JSONException {
        object.put(TYPE, AGENT_DISCONNECT);
        serializeAgentIdList(msg.getAgentIds(), object);
        serializeCommon(msg, object);
    }

    private void serializeRelayConnect(RelayConnectMessage msg, JSONObject object)
            throws JSONException {
        object.put(TYPE, RELAY_CONNECT);
        serializeRelayIdList(msg.getRelayIds(), object);
        serializeCommon(msg, object);
    }

    private void serializeRelayDisconnect(RelayDisconnectMessage msg, JSONObject object)
            throws JSONException {
        object.put(TYPE, RELAY_DISCONNECT);
        serializeRelayIdList(msg.getRelayIds(), object);
        serializeCommon(msg, object);
    }
    
    private void serializeAgentIdList(List<AgentId> list, JSONObject object)
            throws JSONException {
        serializeEndpointIdList(list, object, AGENT_IDS);
    }
    
    private void serializeRelayIdList(List<RelayId> list, JSONObject object)
            throws JSONException {
        serializeEndpointIdList(list, object, RELAY_IDS);
    }
    
    private <T extends EndpointId> void serializeEndpointIdList(
            List<T> list, JSONObject object, String key) throws JSONException {
        // An empty list is dropped here, and deserializeEndpointIdList returns null for a missing
        // key, so an empty list comes back as null after a round trip.
        if (list == null || list.isEmpty()) {
            return;
        }
        
        JSONArray array = new JSONArray();
        for (T id : list) {
            array.put(id.getId());
        }
        object.put(key, array);
    }
    
    private void serializeUnknownMessage(UnknownServerMessage msg, JSONObject o) throws JSONException {
        JSONObject m = msg.getMessage();
        // Copies every stored key first so the two puts below win: the tag from getType and, when
        // set, the messageId overwrite any same-named keys in the stored object.
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        o.put(TYPE, msg.getType().toString());
        serializeCommon(msg, o);
    }
    
    private AgentMessageWrapperMessage deserializeAgentMessageWrapper(
            JSONObject object,
            SerializationContext context) throws JSONException, MessageDeserializationException {
        AgentMessageWrapperMessage msg = new AgentMessageWrapperMessage();
        // destination is required, and getString throws JSONException when it is missing;
        // AgentIdDeserializer then rejects a malformed ID with MessageDeserializationException.
        String dest = object.getString(DESTINATION);
        msg.setDestination(AgentIdDeserializer.INSTANCE.deserialize(dest));
        // The nested value is decoded as an AgentMessage through the context, which also handles
        // its own type checks.
        msg.setMessage(context.deserialize(AgentMessage.class, object.get(MESSAGE)));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private RelayMessageWrapperMessage deserializeRelayMessageWrapper(
            JSONObject object,
            SerializationContext context) throws JSONException, MessageDeserializationException {
        RelayMessageWrapperMessage msg = new RelayMessageWrapperMessage();
        String dest = object.getString(DESTINATION);
        // Relay counterpart of the agent wrapper: the destination must pass RelayId.isRelayId and
        // the payload is decoded as a RelayMessage.
        msg.setDestination(RelayIdDeserializer.INSTANCE.deserialize(dest));
        msg.setMessage(context.deserialize(RelayMessage.class, object.get(MESSAGE)));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private AgentConnectMessage deserializeAgentConnect(JSONObject object)
            throws JSONException, MessageDeserializationException {
        AgentConnectMessage msg = new AgentConnectMessage();
        // A missing agentIds key leaves the list null rather than empty.
        msg.setAgentIds(deserializeAgentIdList(object));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private AgentDisconnectMessage deserializeAgentDisconnect(JSONObject object)
            throws JSONException, MessageDeserializationException {
        AgentDisconnectMessage msg = new AgentDisconnectMessage();
        msg.setAgentIds(deserializeAgentIdList(object));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private RelayConnectMessage deserializeRelayConnect(JSONObject object)
            throws JSONException, MessageDeserializationException {
        RelayConnectMessage msg = new RelayConnectMessage();
        msg.setRelayIds(deserializeRelayIdList(object));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private RelayDisconnectMessage deserializeRelayDisconnect(JSONObject object)
            throws JSONException, MessageDeserializationException {
        RelayDisconnectMessage msg = new RelayDisconnectMessage();
        msg.setRelayIds(deserializeRelayIdList(object));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private ServerInitMessage deserializeInitMessage(JSONObject object)
            throws JSONException, MessageDeserializationException {
        ServerInitMessage msg = new ServerInitMessage();
        String id = object.getString(ID);
        // Invalid IDs are reported as the checked MessageDeserializationException, unlike tag
        // mismatches, which are RuntimeExceptions.
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException("invalid server ID: " + id);
        }
        msg.setId(new ServerId(id));
        deserializeCommon(msg, object);
        return msg;
    }
    
    private List<AgentId> deserializeAgentIdList(JSONObject object) throws JSONException, MessageDeserializationException {
        return deserializeEndpointIdList(object, AGENT_IDS, AgentIdDeserializer.INSTANCE);
    }
    
    private List<RelayId> deserializeRelayIdList(JSONObject object) throws JSONException, MessageDeserializationException {
        return deserializeEndpointIdList(object, RELAY_IDS, RelayIdDeserializer.INSTANCE);
    }
    
    private <T extends EndpointId> List<T> deserializeEndpointIdList(
            JSONObject object, String key, EndpointIdDeserializer<T> deserializer)
            throws JSONException, MessageDeserializationException {
        // A missing key yields null; a present key must hold an array, and one invalid element
        // fails the whole message with no partial list. For example ["a1","bad"] throws on "bad"
        // if it is not a valid ID.
        if (!object.has(key)) {
            return null;
        }
        List<T> list = new ArrayList<T>();
        JSONArray array = object.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            String id = array.getString(i);
            list.add(deserializer.deserialize(id));
        }
        return list;
    }
    
    private ServerMessage deserializeUnknownMessage(JSONObject o) throws JSONException {
        UnknownServerMessage msg = new UnknownServerMessage();
        // Keeps the received tag as is, plus the whole parsed object, which is what
        // serializeUnknownMessage copies back out.
        msg.setType(o.getString(TYPE));
        msg.setMessage(o);
        deserializeCommon(msg, o);
        return msg;
    }
    
    private void serializeCommon(ServerMessage msg, JSONObject object) throws JSONException {
        String mid = msg.getMessageId();
        // A null messageId simply leaves the key out.
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }
    
    private void deserializeCommon(ServerMessage msg, JSONObject object) {
        // optString with a null default yields null when the key is absent, and then the setter is
        // skipped, so the message keeps whatever ID it was constructed with.
        String mid = object.optString(MESSAGE_ID, null);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
    
    /**
     * Lets deserializeEndpointIdList share one loop for agent and relay IDs while each subclass
     * supplies its own validation.
     */
    abstract static class EndpointIdDeserializer<T extends EndpointId> {
        abstract T deserialize(String id) throws MessageDeserializationException;
    }
    
    static class RelayIdDeserializer extends EndpointIdDeserializer<RelayId> {
        static final RelayIdDeserializer INSTANCE = new RelayIdDeserializer();
        @Override
        RelayId deserialize(String id) throws MessageDeserializationException {
            // Validation comes before construction, so a malformed relay ID surfaces as
            // MessageDeserializationException instead of reaching the RelayId constructor.
            if (!RelayId.isRelayId(id)) {
                throw new MessageDeserializationException(
                        "invalid relay endpoint ID: " + id);
            }
            return new RelayId(id);
        }
    }
    
    static class AgentIdDeserializer extends EndpointIdDeserializer<AgentId> {
        static final AgentIdDeserializer INSTANCE = new AgentIdDeserializer();
        @Override
        AgentId deserialize(String id) throws MessageDeserializationException {
            // Agent counterpart: the string must pass AgentId.isAgentId before an AgentId is
            // built.
            if (!AgentId.isAgentId(id)) {
                throw new MessageDeserializationException(
                        "invalid agent endpoint ID: " + id);
            }
            return new AgentId(id);
        }
    }
}
