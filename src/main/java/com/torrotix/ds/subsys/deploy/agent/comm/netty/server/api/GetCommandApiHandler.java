/*
 * Returns one command of the authenticated agent. There is no body to decode, and handleRequest
 * runs the handler itself as an async DB operation. The transaction looks the command up by the
 * channel's agent ID and the constructor's command ID. transactionSuccess answers 200 with the
 * command as JSON, or 404 when the lookup returned null.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Objects;
import java.util.UUID;

class GetCommandApiHandler extends BaseApiHandler implements DBOperation {

    private AgentCommandFactory agentCommandFactory;
    private UUID commandId;
    /**
     * Filled in by transaction and read in transactionSuccess; null means no such command exists
     * for this agent.
     */
    private AgentCommand cmd;

    public GetCommandApiHandler(final AgentCommandFactory agentCommandFactory,
            final DBOperator dbOperator, final ProtocolSerializer serializer, final UUID commandId) {

        super(dbOperator, serializer);

        Objects.requireNonNull(agentCommandFactory);
        Objects.requireNonNull(commandId);

        this.agentCommandFactory = agentCommandFactory;
        this.commandId = commandId;
    }

    /**
     * The request has no body to decode, because the command ID comes from the constructor.
     */
    @Override
    protected void decodeRequest(final FullHttpRequest request) throws Exception {}

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    @Override
    public void transaction(final TxContext context) throws Exception {
        cmd = agentCommandFactory.getCommand(getAuthenticatedAgentId(), commandId);
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (cmd != null) {
            send200OkWithJson(cmd.toMessage());
        } else {
            send404NotFound("command not found: id=" + commandId);
        }
    }

}
