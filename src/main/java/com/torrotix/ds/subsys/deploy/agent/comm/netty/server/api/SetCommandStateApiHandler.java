/*
 * Handles an agent's request to move one of its commands to a new state, guarded by the state and
 * state version the agent expects. The decoded expect, expectVersion and update fields drive
 * transaction(). It loads the command and compares it with the expected values. On a match it sets
 * the new state, bumps the version and, depending on the new state, completes or deletes the
 * command before flushing. The didUpdate and actual fields carry the result to transactionSuccess,
 * which answers 204, 404 or 409.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandBase;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * API handler for setCommandState.
 */
class SetCommandStateApiHandler extends BaseApiHandler
implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;
    private final AgentCommandManager agentCommandManager;

    private final UUID commandId;

    private CommandState expect;
    private int expectVersion;
    private CommandState update;
    /**
     * Stays null when the command is not found; transactionSuccess relies on that null to choose
     * 404 over 409.
     */
    private CommandState actual;
    private int actualVersion;

    private boolean didUpdate;


    public SetCommandStateApiHandler(AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator, AgentCommandManager agentCommandManager,
            ProtocolSerializer serializer, UUID commandId) {
        super(dbOperator, serializer);

        agentCommandFactory.getClass();
        agentCommandManager.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.agentCommandManager = agentCommandManager;
        this.commandId = commandId;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetCommandStateMessage msg = serializer.deserialize(SetCommandStateMessage.class,
                request.content().toString(StandardCharsets.UTF_8));
        expect = msg.getExpectState();
        expectVersion = msg.getExpectVersion();
        update = msg.getUpdateState();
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
        AgentCommandBase cmd;
        // Completing needs the full AgentCommand because completeCommand takes one; other
        // transitions only need the thin form.
        if (update.isCompletionState()) {
            // full command
            cmd = agentCommandFactory.getCommand(getAuthenticatedAgentId(), commandId);
        } else {
            // thin command is enough when not completing
            cmd = agentCommandFactory.getThinCommand(getAuthenticatedAgentId(), commandId);
        }

        if (cmd == null) {
            // not found
            didUpdate = false;
            return;
        }

        actual = cmd.getState();
        actualVersion = cmd.getStateVersion();
        // For example, a request that expects version 5 when the stored version is 6 changes
        // nothing and gets 409 carrying version 6.
        if (actual != expect || actualVersion != expectVersion) {
            // conflict
            didUpdate = false;
            return;
        }

        // The version increments with every successful change, so a second request built on the
        // old version is rejected as a conflict.
        cmd.setStateAndIncrementStateVersion(update);
        // not flushed to db yet
        didUpdate = true;

        if (update.isCompletionState()) {
            // this was a full cmd, not a thin cmd.
            agentCommandManager.completeCommand((AgentCommand) cmd);
            // not flushed to db yet
        }

        if (update.isDeletionState()) {
            // thin command ok
            agentCommandFactory.deleteCommand(cmd);
            // not flushed to db yet
        }

        // One flush pushes the state change, completion and deletion to the database inside the
        // transaction, so their errors surface here.
        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (didUpdate) {
            send204NoContent();
        } else if (actual == null) {
            // not found
            send404NotFound("command not found: id=" + commandId);
        } else {
            // conflict
            SetCommandStateConflictMessage msg = new SetCommandStateConflictMessage();
            msg.setActualState(actual);
            msg.setActualStateVersion(actualVersion);
            send409ConflictWithJson(msg);
        }
    }
}
