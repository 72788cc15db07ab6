/*
 * Carries a relay's communication test report: three long timestamps, the test URL, and the
 * websocket, API and relay API outcome strings. toMessage copies all seven fields one to one into
 * a SetRelayCommTestResultMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;

public class SetRelayCommTestResultRequest
extends RelayApiRequest {
    /**
     * The long fields default to 0 when never set, and that 0 is copied into the message.
     */
    private long serverTestStart;
    private long relayTestStart;
    private long relayTestEnd;
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    private String relayApiTestResult;
    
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

    public String getRelayApiTestResult() {
        return relayApiTestResult;
    }

    public void setRelayApiTestResult(String relayApiTestResult) {
        this.relayApiTestResult = relayApiTestResult;
    }
    
    public long getRelayTestStart() {
        return relayTestStart;
    }
    
    public void setRelayTestStart(long testStart) {
        this.relayTestStart = testStart;
    }
    
    public long getRelayTestEnd() {
        return relayTestEnd;
    }
    
    public void setRelayTestEnd(long testEnd) {
        this.relayTestEnd = testEnd;
    }

    /**
     * Package-private, so only code in this package builds the message; the copies are independent
     * and need no set order.
     */
    SetRelayCommTestResultMessage toMessage() {
        SetRelayCommTestResultMessage msg =
                new SetRelayCommTestResultMessage();
        msg.setRelayApiTestResult(relayApiTestResult);
        msg.setRelayTestEnd(relayTestEnd);
        msg.setRelayTestStart(relayTestStart);
        msg.setApiTestResult(apiTestResult);
        msg.setApiTestUrl(apiTestUrl);
        msg.setServerTestStart(serverTestStart);
        msg.setWebsocketTestResult(websocketTestResult);
        return msg;
    }
}
