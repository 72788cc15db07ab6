/*
 * Receives a log file from a relay and uploads it under the relay's id. It builds on
 * AbstractSetLogApiHandler. transaction only looks up the relay by its authenticated id, sets the
 * inherited found flag and keeps the relay's UUID, which getPath uses to place each log.
 * commitLogFile closes the local file, uploads it to the relay log store and clears the reference.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.util.file.FileFactory;

import java.io.IOException;
import java.util.UUID;

/**
 * API handler for setRelayLogMessage.
 */
class SetRelayLogApiHandler extends AbstractSetLogApiHandler {
    private final RelayFactory relayFactory;

    /**
     * Set only by transaction(); until then, string concatenation in getPath would prefix names
     * with "null".
     */
    private UUID relayUUID;


    public SetRelayLogApiHandler(RelayFactory relayFactory, DBOperator dbOperator,
            IOOperator ioOperator, ProtocolSerializer serializer,
            AgentLogFileService agentLogFileService, FileFactory fileFactory) {
        super(dbOperator, ioOperator, serializer, agentLogFileService, fileFactory);

        relayFactory.getClass();
        this.relayFactory = relayFactory;
    }

    /*
     * DBOperation
     */

    @Override
    public void transaction(DBOperation.TxContext context) throws Exception {
        Relay relay = relayFactory.getRelayForRelayId(getAuthenticatedRelayId());
        found = (relay != null);
        if (!found) {
            return;
        }
        relayUUID = relay.getId();
    }

    /*
     * AbstractSetLogApiHandler
     */

    @Override
    protected String notFoundMessage() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getPath(String name) {
        // For example, relay id R and name "relay.log" give "R/relay.log".
        return relayUUID + "/" + name;
    }

    @Override
    public String getReferenceId() {
        return "agentRelay";
    }

    @Override
    protected void commitLogFile() throws IOException {
        // Closing before the upload finishes all writes to the file; clearing afterwards drops the
        // handler's reference to the uploaded file.
        closeLogFile();
        getAgentLogFileService().uploadRelayLogFile(getLogFile(), getPath(getName()));
        setLogFile(null);
    }
}
