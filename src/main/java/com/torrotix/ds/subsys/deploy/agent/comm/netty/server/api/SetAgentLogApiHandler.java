/*
 * Stores the log file an agent uploads about itself. The database transaction resolves the
 * authenticated agent to its UUID, which then becomes the prefix of the storage path, and
 * commitLogFile closes the file and hands it to AgentLogFileService. The upload and response flow
 * comes from AbstractSetLogApiHandler, which this class fills in.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.util.file.FileFactory;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

class SetAgentLogApiHandler extends AbstractSetLogApiHandler {

    private UUID agentUUID;
    private final AgentFactory agentFactory;

    public SetAgentLogApiHandler(AgentFactory agentFactory,
                                 DBOperator dbOperator,
                                 IOOperator ioOperator,
                                 ProtocolSerializer serializer,
                                 AgentLogFileService agentLogFileService,
                                 FileFactory fileFactory) {
        super(dbOperator, ioOperator, serializer, agentLogFileService, fileFactory);
        Objects.requireNonNull(agentFactory);
        this.agentFactory = agentFactory;
    }

    @Override
    public void transaction(DBOperation.TxContext context) throws Exception {
        // The agent is found through the authenticated connection's agent ID, not through anything
        // in the request; found follows whether a UUID came back.
        this.agentUUID = agentFactory.byAgentId(getAuthenticatedAgentId()).withoutSecurity().get().getId();
        this.found = agentUUID != null;
    }

    @Override
    protected String notFoundMessage() {
        // This method always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getPath(String name) {
        // For example, agent UUID u and name "agent.log" give "u/agent.log"; agentUUID is only set
        // by transaction, so this relies on transaction having run first.
        return agentUUID + "/" + name;
    }

    @Override
    public String getReferenceId() {
        return "agent";
    }

    @Override
    protected void commitLogFile() throws IOException {
        // The file is closed before the upload so the service gets its complete contents, and the
        // reference is cleared afterwards.
        closeLogFile();
        getAgentLogFileService().uploadAgentLogFile(getLogFile(), getPath(this.getName()));
        setLogFile(null);
    }
}
