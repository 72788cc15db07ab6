/*
 * Accepts the log an agent uploads for one of its commands. The database transaction only checks
 * that the command exists for the authenticated agent and records the answer in found; the upload
 * and response flow come from AbstractSetLogApiHandler, which this class fills in. Unlike the
 * agent log handler, the storage path is the bare name, and the not-found message names the
 * command ID.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.util.file.FileFactory;

import java.util.Objects;
import java.util.UUID;

class SetCommandLogApiHandler extends AbstractSetLogApiHandler {

    private final AgentCommandFactory agentCommandFactory;
    private final UUID commandId;

    public SetCommandLogApiHandler(AgentCommandFactory agentCommandFactory,
                                   DBOperator dbOperator,
                                   IOOperator ioOperator,
                                   ProtocolSerializer serializer,
                                   AgentLogFileService agentLogFileService,
                                   FileFactory fileFactory,
                                   UUID commandId) {
        super(dbOperator, ioOperator, serializer, agentLogFileService, fileFactory);
        Objects.requireNonNull(agentCommandFactory);
        this.agentCommandFactory = agentCommandFactory;
        // Unlike agentCommandFactory, commandId is stored without a null check; getReferenceId
        // calls toString on it, so callers must pass a non-null ID.
        this.commandId = commandId;
    }

    @Override
    public void transaction(DBOperation.TxContext context) throws Exception {
        // The thin command is enough here, only the existence of the command is checked.
        this.found = agentCommandFactory.getThinCommand(getAuthenticatedAgentId(), commandId) != null;
    }

    @Override
    protected String getReferenceId() {
        // The command ID is the reference ID of this upload, where the agent log handler uses the
        // constant "agent".
        return commandId.toString();
    }

    @Override
    protected String notFoundMessage() {
        // Gives the message for a command ID that getThinCommand could not find for the
        // authenticated agent.
        return "command not found: id=" + commandId;
    }

    @Override
    protected String getPath(String name) {
        // The name is used unchanged, with no agent or command prefix added here.
        return name;
    }
}
