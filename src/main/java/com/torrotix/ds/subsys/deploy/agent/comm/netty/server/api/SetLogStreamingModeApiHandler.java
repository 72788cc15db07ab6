/*
 * Sets whether log streaming is on for one command of the authenticated agent. The boolean decoded
 * from the body is written to the thin command in a transaction. Unlike the state handlers, there
 * is no expected-state or version check, so the last request wins. transactionSuccess answers 204
 * when the command was found and 404 otherwise.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * API handler for setLogStreamingMode.
 */
class SetLogStreamingModeApiHandler extends BaseApiHandler
implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;

    private final UUID commandId;

    /**
     * Requested streaming mode, decoded from the JSON body before the transaction runs.
     */
    private boolean mode;

    /**
     * Set only when the command exists; transactionSuccess reads it to choose between 204 and 404.
     */
    private boolean found;

    public SetLogStreamingModeApiHandler(AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator, ProtocolSerializer serializer, UUID commandId) {
        super(dbOperator, serializer);

        agentCommandFactory.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.commandId = commandId;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetCommandLogStreamingModeMessage msg = serializer.deserialize(
                SetCommandLogStreamingModeMessage.class,
                request.content().toString(StandardCharsets.UTF_8));
        mode = msg.isLogStreamingMode();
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
        // The thin command is enough because only the streaming flag changes; the lookup is
        // limited to commands of the authenticated agent.
        AgentCommandThin cmd = agentCommandFactory.getThinCommand(getAuthenticatedAgentId(), commandId);
        if (cmd == null) {
            // not found
            return;
        }
        found = true;

        cmd.setLogStreamingMode(mode);

        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (found) {
            send204NoContent();
        } else {
            // not found
            send404NotFound("command not found: id=" + commandId);
        }
    }
}
