/*
 * Lists every command of the authenticated agent as state summaries. handleRequest runs the
 * handler itself as an async DB operation. transaction loads the agent's thin read-only commands
 * using the ID on the channel. transactionSuccess copies each command's ID, state and state
 * version into a summary list and sends it as a 200 JSON response.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

class GetCommandsApiHandler extends BaseApiHandler implements DBOperation {

    static final Logger log = Logger.getLogger(GetCommandsApiHandler.class);
    private final AgentCommandFactory agentCommandFactory;
    /**
     * Set in transaction and read in transactionSuccess, which loops over it without a null check,
     * so it depends on the factory returning a list.
     */
    private List<AgentCommandThin> cmds;

    public GetCommandsApiHandler(final AgentCommandFactory agentCommandFactory,
            final DBOperator dbOperator, final ProtocolSerializer serializer) {

        super(dbOperator, serializer);

        Objects.requireNonNull(agentCommandFactory);

        this.agentCommandFactory = agentCommandFactory;
    }

    @Override
    public void decodeRequest(final FullHttpRequest request) throws Exception {}

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    @Override
    public void transaction(final TxContext context) throws Exception {
        cmds = agentCommandFactory.getReadOnlyThinCommands(getAuthenticatedAgentId());
    }

    @Override
    public void transactionSuccess() {
        final AgentCommandStateSummaryListMessage list = new AgentCommandStateSummaryListMessage();
        // One summary is added per command, in list order. An agent with no commands gets a 200
        // with an empty list, not a 404.
        for (final AgentCommandThin cmd : cmds) {
            final AgentCommandStateSummary msg = new AgentCommandStateSummary();
            msg.setId(cmd.getId());
            msg.setState(cmd.getState());
            msg.setStateVersion(cmd.getStateVersion());
            list.add(msg);
        }
        send200OkWithJson(list);
    }

}
