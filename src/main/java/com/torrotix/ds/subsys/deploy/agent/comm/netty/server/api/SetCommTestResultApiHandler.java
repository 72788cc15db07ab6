/*
 * Records the result of an agent's communication test. decodeRequest parses the UTF-8 JSON body,
 * stamps the server's end time on it and serializes it back to a string. handleRequest runs the
 * handler as an asynchronous database operation whose transaction stores that string on the agent
 * found through the authenticated ID, and transactionSuccess answers 204, or 404 when no agent was
 * found.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

class SetCommTestResultApiHandler extends BaseApiHandler implements DBOperation {

    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookup;
    /**
     * Already serialized, with the server end time included, before the transaction starts.
     */
    private String result;
    private boolean found;

    public SetCommTestResultApiHandler(DBOperator dbOperator,
                                       AgentFactory agentFactory,
                                       UserLookupWrapper userLookup,
                                       ProtocolSerializer serializer) {
        super(dbOperator,serializer);
        Objects.requireNonNull(agentFactory);
        Objects.requireNonNull(userLookup);
        this.agentFactory = agentFactory;
        this.userLookup = userLookup;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        var msg = serializer.deserialize(SetAgentCommTestResultMessage.class,
                                         request.content().toString(StandardCharsets.UTF_8));
        // Stamped at decode time in epoch milliseconds from the server clock, so the stored result
        // carries the server's end time alongside whatever the agent sent.
        msg.setServerTestEnd(System.currentTimeMillis());
        this.result = serializer.serialize(msg);
    }

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // Work runs as the system user; the finally block resets the user to null even on an early
        // return or exception.
        userLookup.setUser(userLookup.getSystemUser());
        try {
            Agent agent = agentFactory.byAgentId(getAuthenticatedAgentId())
                    .fetch(AgentFactory.AgentFetchHint.TEST_RESULT).withoutSecurity().get();
            this.found = agent != null;
            if (!found) {
                return;
            }
            // The stored value is the whole re-serialized message, not only the agent's original
            // body.
            agent.setTestResult(this.result);
            context.flush();
        } finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (found) {
            send204NoContent();
        }
        else {
            send404NotFound("agent not found: id=" + getAuthenticatedAgentId());
        }
    }
}
