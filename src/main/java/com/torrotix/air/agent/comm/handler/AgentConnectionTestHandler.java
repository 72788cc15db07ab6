/*
 * Runs a server-initiated connectivity test: it times a file download through the ApiClient from
 * the URL given in the message and reports the outcome with setCommTestResult. The server's start
 * time from the message is echoed back together with the agent's own start and end timestamps.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetCommTestResultRequest;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentConnectionTestHandler implements Runnable {
    
    private static final Logger log =
            Logger.getLogger(AgentConnectionTestHandler.class);
    
    private final ApiClient apiClient;
    
    private final AgentId agentId;
    
    private final String testFileDownloadUrl;
    
    private final long serverTestStart;
    
    
    /**
     * msg is read only here and not kept; a null msg throws NullPointerException, and only the URL
     * and server start time are retained.
     */
    AgentConnectionTestHandler(
            ApiClient apiClient,
            AgentId agentId,
            AgentConnectionTestMessage msg) {
        this.apiClient = apiClient;
        Objects.requireNonNull(this.apiClient);
        this.agentId = agentId;
        Objects.requireNonNull(this.agentId);
        this.testFileDownloadUrl = msg.getTestFileDownloadUrl();
        this.serverTestStart = msg.getServerTestStart();
    }
    
    
    @Override
    public void run() {
        log.info("Received connection test request from server");
        
        // agentTestStart and agentTestEnd bracket both the download and building the request, in
        // epoch milliseconds.
        long testStart = System.currentTimeMillis();
        
        String result = apiClient.testAgentFileDownload(
                agentId,
                testFileDownloadUrl);
        
        SetCommTestResultRequest request = new SetCommTestResultRequest();
        request.setAgentId(agentId);
        request.setApiTestUrl(testFileDownloadUrl);
        // The test request itself arrived over the WebSocket.
        request.setWebsocketTestResult("OK");
        request.setApiTestResult(result);
        request.setAgentApiTestResult("OK");
        request.setServerTestStart(serverTestStart);
        request.setAgentTestStart(testStart);
        request.setAgentTestEnd(System.currentTimeMillis());
        
        // A failure to report is only logged, so run() does not throw from this call and that test
        // result never reaches the server.
        try {
            apiClient.setCommTestResult(request);
        } catch (Exception e) {
            log.error("Connection test failed", e);
        }
    }
}
