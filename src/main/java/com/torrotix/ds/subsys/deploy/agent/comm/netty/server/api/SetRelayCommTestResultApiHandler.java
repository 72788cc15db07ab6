/*
 * Stores a relay's communication test result on the relay record. decodeRequest stamps the
 * server's receive time into the decoded message as the test end and serializes the whole message
 * back to a string. transaction saves that string on the relay found by the authenticated relay
 * id, running as the system user. transactionSuccess answers 204, or 404 with the relay id.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;

/**
 * API handler for setRelayCommTestResultMessage.
 */
class SetRelayCommTestResultApiHandler extends BaseApiHandler
implements DBOperation {
    private final RelayFactory relayFactory;
    private final UserLookupWrapper userLookup;

    private String result;
    private boolean found;


    public SetRelayCommTestResultApiHandler(DBOperator dbOperator, RelayFactory relayFactory,
            UserLookupWrapper userLookup, ProtocolSerializer serializer) {
        super(dbOperator, serializer);

        relayFactory.getClass();
        userLookup.getClass();

        this.relayFactory = relayFactory;
        this.userLookup = userLookup;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetRelayCommTestResultMessage msg = serializer.deserialize(SetRelayCommTestResultMessage.class,
                request.content().toString(StandardCharsets.UTF_8));
        // The end time is the server clock in milliseconds at decode time, overwriting any value
        // the relay sent.
        msg.setServerTestEnd(System.currentTimeMillis());
        // The stored result is the re-serialized message, so it includes the stamped end time
        // along with the relay's own fields.
        result = serializer.serialize(msg);
    }

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    /*
     * DBOperation
     */

    @Override
    public void transaction(TxContext context) throws Exception {
        // run as the system user
        userLookup.setUser(userLookup.getSystemUser());
        // The finally block clears the user on every path, including the early return and any
        // exception, so the system user does not stay set afterwards.
        try {
            Relay relay = relayFactory.getRelayForRelayId(getAuthenticatedRelayId());
            // found is reassigned on each run; it is false when no relay matches, which leads to
            // 404.
            found = (relay != null);
            if (!found) {
                // not found
                return;
            }
            relay.setTestResult(result);

            context.flush();
        } finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (found) {
            send204NoContent();
        } else {
            // not found
            send404NotFound("relay not found: id=" + getAuthenticatedRelayId());
        }
    }
}
