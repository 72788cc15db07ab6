/*
 * Converts SetRelayCommTestResultMessage to and from a JSONObject of eight fields: an API test
 * URL, three test-result strings, and start and end values for a server test and a relay test.
 * serialize copies each getter into the root object under a fixed key. deserialize reads the four
 * text fields with getString and the four start and end fields with getLong. Each key constant is
 * used on both sides, so renaming one changes the wire name in both directions at once.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetRelayCommTestResultMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String RELAY_TEST_END = "relayTestEnd";
    private static final String RELAY_TEST_START = "relayTestStart";
    private static final String SERVER_TEST_END = "serverTestEnd";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String RELAY_API_TEST_RESULT = "relayApiTestResult";
    private static final String API_TEST_RESULT = "apiTestResult";
    private static final String WEBSOCKET_TEST_RESULT = "websocketTestResult";
    private static final String API_TEST_URL = "apiTestUrl";

    TypeSerializerSetRelayCommTestResultMessage() {
        super(SetRelayCommTestResultMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetRelayCommTestResultMessage msg = (SetRelayCommTestResultMessage)object;
        JSONObject o = (JSONObject)root;

        // The put order has no effect, because a JSONObject looks values up by key name, not by
        // position.
        o.put(API_TEST_URL, msg.getApiTestUrl());
        o.put(WEBSOCKET_TEST_RESULT, msg.getWebsocketTestResult());
        o.put(API_TEST_RESULT, msg.getApiTestResult());
        o.put(RELAY_API_TEST_RESULT, msg.getRelayApiTestResult());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        o.put(SERVER_TEST_END, msg.getServerTestEnd());
        o.put(RELAY_TEST_START, msg.getRelayTestStart());
        o.put(RELAY_TEST_END, msg.getRelayTestEnd());

        return o;
    }

    @Override
    public SetRelayCommTestResultMessage deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        SetRelayCommTestResultMessage msg = new SetRelayCommTestResultMessage();
        JSONObject o = (JSONObject)root;

        msg.setApiTestUrl(getString(o, API_TEST_URL));
        msg.setWebsocketTestResult(getString(o, WEBSOCKET_TEST_RESULT));
        msg.setApiTestResult(getString(o, API_TEST_RESULT));
        msg.setRelayApiTestResult(getString(o, RELAY_API_TEST_RESULT));
        // The start and end fields are read as numbers through getLong, while the first four go
        // through getString. Moving a key from one group to the other changes how its value must
        // be written.
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        msg.setServerTestEnd(getLong(o, SERVER_TEST_END));
        msg.setRelayTestStart(getLong(o, RELAY_TEST_START));
        msg.setRelayTestEnd(getLong(o, RELAY_TEST_END));

        return msg;
    }

}
