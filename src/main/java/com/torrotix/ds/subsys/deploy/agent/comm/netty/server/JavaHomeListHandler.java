/*
 * Applies an agent's reported Java home list to its metadata. The whole message goes to the agent
 * factory's updateJavaHomeListMembers, so this class holds no list logic of its own.
 * AgentMetadataUpdateHandler receives the shared dependencies and the three status texts.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import java.util.Objects;

import org.apache.log4j.Logger;

class JavaHomeListHandler
extends AgentMetadataUpdateHandler {

    private final JavaHomeListMessage msg;

    JavaHomeListHandler(
            final Logger log,
            final AttrHelper attrHelper,
            final AgentFactory agentFactory,
            final DBOperator dbOperator,
            final Channel ch,
            final JavaHomeListMessage msg) {
        super(log, attrHelper, agentFactory, dbOperator, ch);
        this.msg = msg;
        // The null check runs after assignment, but a null message still aborts construction, so
        // updateMetadata never sees one.
        Objects.requireNonNull(msg);
    }

    @Override
    protected void updateMetadata(final AgentMetadata metadata) {
        // Unlike the pin list handler, the full message is handed over rather than one extracted
        // field, so the factory picks out whatever fields it needs.
        this.getAgentFactory().updateJavaHomeListMembers(metadata, this.msg);
    }

    @Override
    protected String agentFoundMessage() {
        return "Agent java home list updated";
    }

    @Override
    protected String agentNotFoundMessage() {
        return "Cannot update java home list: no such agent";
    }

    @Override
    protected String transactionFailureMessage() {
        return "Cannot update agent java home list: transaction failed";
    }

}
