/*
 * Handles an agent's server pin list message by applying the pins it carries to that agent's
 * stored metadata. The class supplies only the update step and three status texts to
 * AgentMetadataUpdateHandler, which receives the logger, attribute helper, agent factory, database
 * operator and channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerPinListMessage;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentServerPinListHandler
extends AgentMetadataUpdateHandler {

    private final AgentServerPinListMessage msg;

    AgentServerPinListHandler(
            final Logger log,
            final AttrHelper attrHelper,
            final AgentFactory agentFactory,
            final DBOperator dbOperator,
            final Channel ch,
            final AgentServerPinListMessage msg) {
        super(log, attrHelper, agentFactory, dbOperator, ch);
        this.msg = msg;
        // The field is assigned before the check, but a null message still aborts construction
        // with NullPointerException, so updateMetadata can use msg without testing it.
        Objects.requireNonNull(msg);
    }

    @Override
    protected void updateMetadata(final AgentMetadata metadata) {
        // Passes the message's pin list to the agent factory as is; how existing pins are replaced
        // or merged is decided inside updateAgentServerPins.
        this.getAgentFactory().updateAgentServerPins(metadata, this.msg.getServerPins());
    }

    @Override
    protected String agentFoundMessage() {
        return "Agent's server pin list updated";
    }

    @Override
    protected String agentNotFoundMessage() {
        return "Cannot update agent's server pin list: no such agent";
    }

    @Override
    protected String transactionFailureMessage() {
        return "Cannot update agent's server pin list: transaction failed";
    }

}
