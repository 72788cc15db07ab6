/*
 * Carries an agent's communication test report: three long timestamps, the test URL, and the
 * websocket, API and agent API outcome strings. toMessage copies all seven fields one to one into
 * a SetAgentCommTestResultMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

public class SetCommTestResultRequest
extends AgentApiRequest {
    /**
     * The long fields default to 0 when never set, and that 0 is copied into the message.
     */
    private long serverTestStart;
    private long agentTestStart;
    private long agentTestEnd;
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    private String agentApiTestResult;
    
    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public String getApiTestUrl() {
        return apiTestUrl;
    }

    /**
     * The parameter is named testFileDownloadUrl, but the value is stored in apiTestUrl.
     */
    public void setApiTestUrl(String testFileDownloadUrl) {
        this.apiTestUrl = testFileDownloadUrl;
    }

    public String getWebsocketTestResult() {
        return websocketTestResult;
    }

    public void setWebsocketTestResult(String websocketTestResult) {
        this.websocketTestResult = websocketTestResult;
    }

    public String getApiTestResult() {
        return apiTestResult;
    }

    public void setApiTestResult(String apiTestResult) {
        this.apiTestResult = apiTestResult;
    }

    public String getAgentApiTestResult() {
        return agentApiTestResult;
    }

    public void setAgentApiTestResult(String agentApiTestResult) {
        this.agentApiTestResult = agentApiTestResult;
    }

    public long getAgentTestStart() {
        return agentTestStart;
    }

    public void setAgentTestStart(long testStart) {
        this.agentTestStart = testStart;
    }

    public long getAgentTestEnd() {
        return agentTestEnd;
    }

    public void setAgentTestEnd(long testEnd) {
        this.agentTestEnd = testEnd;
    }

    /**
     * Package-private, so only code in this package builds the message; the copies are independent
     * and need no set order.
     */
    SetAgentCommTestResultMessage toMessage() {
        SetAgentCommTestResultMessage msg =
                new SetAgentCommTestResultMessage();
        msg.setAgentApiTestResult(agentApiTestResult);
        msg.setAgentTestEnd(agentTestEnd);
        msg.setAgentTestStart(agentTestStart);
        msg.setApiTestResult(apiTestResult);
        msg.setApiTestUrl(apiTestUrl);
        msg.setServerTestStart(serverTestStart);
        msg.setWebsocketTestResult(websocketTestResult);
        return msg;
    }
}
