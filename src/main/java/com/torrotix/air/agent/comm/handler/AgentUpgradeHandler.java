/*
 * Handles a server upgrade request by downloading the upgrade jar from the URL in the message to
 * the configured upgrade file path, then handing over to AgentControl. After a successful download
 * it migrates to compact only when the factory flag allows it, the message asks for it and the
 * AgentControl instance implements CompactMigratable; otherwise it calls upgrade(). A failed
 * download is logged, separating a local cause from a remote status code, and nothing further
 * happens.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.CompactMigratable;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarResult;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.log4j.Logger;

class AgentUpgradeHandler implements Runnable {
    
    private static final Logger log =
            Logger.getLogger(AgentUpgradeHandler.class);
    
    private final Path upgradeFile;
    
    private final ApiClient apiClient;
    
    private final AgentControl agentControl;
    
    private final boolean compactMigrationEnabled;
    
    private final String upgradeJarUrl;
    
    private final boolean compactMigrationRequested;
    
    
    AgentUpgradeHandler(
            Path upgradeFile,
            ApiClient apiClient,
            AgentControl agentControl,
            boolean compactMigrationEnabled,
            AgentUpgradeMessage msg) {
        this.upgradeFile = upgradeFile;
        Objects.requireNonNull(this.upgradeFile);
        this.apiClient = apiClient;
        Objects.requireNonNull(this.apiClient);
        this.agentControl = agentControl;
        Objects.requireNonNull(this.agentControl);
        this.compactMigrationEnabled = compactMigrationEnabled;
        this.upgradeJarUrl = msg.getUpgradeJarUrl();
        // Both message values are copied here, so msg must be non-null and is not kept.
        this.compactMigrationRequested = msg.isCompactMigrationRequested();
    }
    
    
    @Override
    public void run() {
        log.info("Received upgrade request from server");
        
        try {
            File upgradeJarDestination = upgradeFile.toFile();
            
            GetUpgradeJarRequest request = new GetUpgradeJarRequest();
            request.setUpgradeJarUrl(upgradeJarUrl);
            request.setUpgradeJarDestination(upgradeJarDestination);
            
            log.info("Downloading upgrade...");
            GetUpgradeJarResult result = apiClient.getUpgradeJar(request);
            if (result.isSuccess()) {
                // All three must hold; for example, a message requesting compact migration on an
                // agent without the "compact-capable" feature takes the else branch and does a
                // normal upgrade.
                if (compactMigrationEnabled
                        && compactMigrationRequested
                        && agentControl instanceof CompactMigratable) {
                    log.info("Migrating to compact...");
                    ((CompactMigratable) agentControl).migrateToCompact();
                }
                else {
                    agentControl.upgrade();
                }
            }
            else {
                // A non-null local cause is logged with its stack trace; otherwise the failure is
                // treated as remote and only the status code is logged.
                Throwable cause = result.getLocalFailureCause();
                if (cause != null) {
                    log.error(
                            "Agent upgrade failed because of local error",
                            cause);
                }
                else {
                    log.error(
                            "Agent upgrade failed because of remote error: "
                                + "code " + result.getStatus()
                    );
                }
            }
        }
        catch (IOException e) {
            // An IOException from the download is logged and ends the attempt; other exceptions
            // are not caught here.
            log.error("Agent upgrade failed", e);
        }
    }
}
