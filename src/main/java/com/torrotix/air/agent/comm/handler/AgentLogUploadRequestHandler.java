/*
 * Uploads the agent's log files to the server, one request per file. It starts from the Log4j log
 * files, adds upgrade.out and ../var/log/upgrade.log when they exist, both resolved through
 * IOHelper.createFile, then turns each file into an HTTP entity and sends it with uploadAgentLog.
 * An IOException for one file is logged and the loop moves on to the next.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.UploadAgentLogRequest;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.log4j.Logger;

class AgentLogUploadRequestHandler implements Runnable {
    
    private static final Logger log =
            Logger.getLogger(AgentLogUploadRequestHandler.class);
    
    private final IOHelper ioHelper;
    
    private final Log4jLogFileRetriever agentLogHelper;
    
    private final ApiClient apiClient;
    
    private final AgentId agentId;
    
    
    AgentLogUploadRequestHandler(
            IOHelper ioHelper,
            Log4jLogFileRetriever agentLogHelper,
            ApiClient apiClient,
            AgentId agentId) {
        this.ioHelper = ioHelper;
        Objects.requireNonNull(this.ioHelper);
        this.agentLogHelper = agentLogHelper;
        Objects.requireNonNull(this.agentLogHelper);
        this.apiClient = apiClient;
        Objects.requireNonNull(this.apiClient);
        this.agentId = agentId;
        Objects.requireNonNull(this.agentId);
    }
    
    @Override
    public void run() {
        // The returned set is added to below, so it must accept additions; being a Set, adding a
        // file equal to one already present has no effect.
        Set<File> allLogFiles = agentLogHelper.getAllLogFiles();
        
        File upgradeOut = ioHelper.createFile("upgrade.out");
        if (upgradeOut.exists()) {
            allLogFiles.add(upgradeOut);
        }
        
        // Get the upgrade.log file path in the var/log folder.
        File upgradeLog = ioHelper.createFile("../var/log/upgrade.log");
        if (upgradeLog.exists()) {
            allLogFiles.add(upgradeLog);
        }
        
        for (File logFile : allLogFiles) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Uploading log to server: path={%s}",
                        logFile.getAbsolutePath()));
            }
            
            HttpEntity content = ioHelper.createHttpEntity(logFile);
            // Only the base name is sent, so files with the same name in different folders are
            // uploaded under the same filename.
            uploadAgentLogFile(logFile.getName(), content);
        }
    }
    
    
    /**
     * Only IOException is caught; any unchecked exception from building or sending the request
     * propagates out of run() and the remaining files are not uploaded.
     */
    void uploadAgentLogFile(String filename, HttpEntity content) {
        try {
            UploadAgentLogRequest request = new UploadAgentLogRequest();
            request.setAgentId(agentId);
            request.setFilename(filename);
            request.setLogContent(content);
            
            apiClient.uploadAgentLog(request);
        }
        catch (IOException e) {
            log.error(String.format(
                    "Error uploading agent log file %s to server", filename), e);
        }
    }
}
