/*
 * Records the plugin list version that the authenticated agent reports, in that agent's metadata.
 * decodeRequest stores the long from the body. transaction loads the agent by its authenticated id
 * and writes the version into the agent's metadata. transactionSuccess then answers 204, or 404
 * naming the agent id when no agent was found.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetPluginListVersionMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;

/**
 * API handler for setPluginListVersion.
 */
class SetPluginListVersionApiHandler extends BaseApiHandler
implements DBOperation {
    private final AgentFactory agentFactory;

    /**
     * Decoded from the request and written as-is, with no comparison against the stored version.
     */
    private long newPluginListVersion;
    private boolean found;


    public SetPluginListVersionApiHandler(AgentFactory agentFactory,
            DBOperator dbOperator, ProtocolSerializer serializer) {
        super(dbOperator, serializer);

        this.agentFactory = agentFactory;

        // Null check after assignment: a null factory still fails construction with
        // NullPointerException.
        agentFactory.getClass();
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetPluginListVersionMessage msg = serializer.deserialize(SetPluginListVersionMessage.class,
                request.content().toString(StandardCharsets.UTF_8));
        setNewPluginListVersion(msg.getPluginListVersion());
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
        // The lookup skips the security filter and uses the METADATA fetch hint, which loads the
        // metadata read just below together with the agent.
        Agent agent = agentFactory.byAgentId(getAuthenticatedAgentId())
                .withoutSecurity()
                .fetch(AgentFactory.AgentFetchHint.METADATA)
                .get();
        // found is reassigned on every run, so a missing agent leaves it false and the request
        // ends as 404.
        setFound(agent != null);
        if (!isFound()) {
            return;
        }

        AgentMetadata metadata = agent.getMetadata();

        metadata.setPluginListVersion(getNewPluginListVersion());

        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (isFound()) {
            send204NoContent();
        } else {
            // not found
            send404NotFound("agent not found: id=" + getAuthenticatedAgentId());
        }
    }

    /*
     * setters/getters
     */

    long getNewPluginListVersion() {
        return newPluginListVersion;
    }

    private void setNewPluginListVersion(long newPluginListVersion) {
        this.newPluginListVersion = newPluginListVersion;
    }

    boolean isFound() {
        return found;
    }

    private void setFound(boolean found) {
        this.found = found;
    }
}
