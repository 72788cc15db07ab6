/*
 * Applies a new server and relay configuration pushed in an update message: the migrater first
 * tests it, then migrates to it. The message fields are copied in the constructor, so the handler
 * keeps no reference to the message. Any failure in either step is logged, and its stack trace is
 * uploaded to the server as a text log file. A failure of that upload is itself only logged.
 */
package com.torrotix.air.agent.comm.handler;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class UpdateWebConfigurationHandler implements Runnable {

    private static final Logger log = Logger.getLogger(UpdateWebConfigurationHandler.class);

    private final ConnectionConfigurationMigrater confMigrater;

    private final AgentLogUploadRequestHandler agentLogUploadRequestHandler;

    private final String serverUri;

    private final String relayUri;

    private final String verifyId;

    private final int threshold;

    UpdateWebConfigurationHandler(
            ConnectionConfigurationMigrater confMigrater,
            AgentLogUploadRequestHandler agentLogUploadRequestHandler,
            UpdateWebConfigurationMessage msg)
    {
        this.confMigrater = confMigrater;
        requireNonNull(confMigrater);
        this.agentLogUploadRequestHandler = agentLogUploadRequestHandler;
        requireNonNull(agentLogUploadRequestHandler);
        // A null message throws NullPointerException here, after the two collaborators have been
        // checked.
        this.serverUri = msg.getServerUri();
        this.relayUri = msg.getRelayUri();
        this.verifyId = msg.getVerifyId();
        this.threshold = msg.getThreshold();
    }

    @Override
    public void run() {
        updateAgentConfiguration(serverUri, relayUri, verifyId, threshold);
    }

    private void updateAgentConfiguration(String server, String relay, String verify, int threshold) {
        try {
            confMigrater.testConnection(server, relay, verify, threshold);
            // Runs only if testConnection returned without throwing; a failed test skips the
            // migration.
            confMigrater.migrateConnectionConfiguration(server, relay);
        } catch (Exception e) {
            log.error("Update configuration failed", e);
            try {
                String content = getStringFromException(e);
                // The name changes with each millisecond, e.g. 1700000000000 gives
                // migrationLog-1700000000000.txt.
                final String filename = "migrationLog-" + System.currentTimeMillis() + ".txt";
                agentLogUploadRequestHandler.uploadAgentLogFile(filename, new StringEntity(content));
            } catch (Throwable t) {
                log.error("Error uploading failure logs to server", t);
            }
        }
    }

    private String getStringFromException(Exception e) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The PrintStream is closed before the buffer is read, so everything printed has
            // reached it.
            try (PrintStream ps = new PrintStream(baos)) {
                e.printStackTrace(ps);
            }
            return baos.toString(StandardCharsets.UTF_8);
        }
    }

}
