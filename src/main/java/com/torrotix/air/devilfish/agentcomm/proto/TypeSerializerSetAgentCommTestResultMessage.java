/*
 * Maps SetAgentCommTestResultMessage to and from a flat JSON object. It carries four string fields
 * (the API test URL and three test results) and four long fields for the server and agent test
 * start and end. serialize writes all eight keys into the root it is given and returns that same
 * object. deserialize copies each key back through the base-class getString and getLong helpers.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Passes the single message class it handles to the base class, which supplies the root handling
 * and the typed read helpers.
 */
class TypeSerializerSetAgentCommTestResultMessage
        extends TypeSerializerBaseJSONObjectSingleType {
    
    private static final String AGENT_TEST_END = "agentTestEnd";

    private static final String AGENT_TEST_START = "agentTestStart";

    private static final String SERVER_TEST_END = "serverTestEnd";

    private static final String SERVER_TEST_START = "serverTestStart";

    private static final String AGENT_API_TEST_RESULT = "agentApiTestResult";

    private static final String API_TEST_RESULT = "apiTestResult";

    private static final String WEBSOCKET_TEST_RESULT = "websocketTestResult";

    private static final String API_TEST_URL = "apiTestUrl";

    TypeSerializerSetAgentCommTestResultMessage() {
        super(SetAgentCommTestResultMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        SetAgentCommTestResultMessage msg = (SetAgentCommTestResultMessage) object;
        // Fills the caller's root rather than a new object, so keys already on it survive unless
        // they share one of these names.
        JSONObject o = (JSONObject) root;
        o.put(API_TEST_URL, msg.getApiTestUrl());
        o.put(WEBSOCKET_TEST_RESULT, msg.getWebsocketTestResult());
        o.put(API_TEST_RESULT, msg.getApiTestResult());
        o.put(AGENT_API_TEST_RESULT, msg.getAgentApiTestResult());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        o.put(SERVER_TEST_END, msg.getServerTestEnd());
        o.put(AGENT_TEST_START, msg.getAgentTestStart());
        o.put(AGENT_TEST_END, msg.getAgentTestEnd());
        return o;
    }

    @Override
    public SetAgentCommTestResultMessage deserialize(Class<?> type,
            Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        SetAgentCommTestResultMessage msg = new SetAgentCommTestResultMessage();
        JSONObject o = (JSONObject) root;
        // Reads go through the base-class helpers instead of the JSONObject getters, so how a
        // missing or null key is handled is decided there, for strings and longs alike.
        msg.setApiTestUrl(getString(o, API_TEST_URL));
        msg.setWebsocketTestResult(getString(o, WEBSOCKET_TEST_RESULT));
        msg.setApiTestResult(getString(o, API_TEST_RESULT));
        msg.setAgentApiTestResult(getString(o, AGENT_API_TEST_RESULT));
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        msg.setServerTestEnd(getLong(o, SERVER_TEST_END));
        msg.setAgentTestStart(getLong(o, AGENT_TEST_START));
        msg.setAgentTestEnd(getLong(o, AGENT_TEST_END));
        return msg;
    }

}
