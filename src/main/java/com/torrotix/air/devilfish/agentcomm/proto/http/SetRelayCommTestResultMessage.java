/*
 * Message bean holding the result of a relay communication test: start and end values for the
 * server and for the relay, the URL of the API tested, and result strings for the websocket test,
 * the API test and the relay-side API test. Each field is a plain property with no checks.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public class SetRelayCommTestResultMessage {
    
    
    /**
     * The four long fields default to 0 until their setters run, so an unset start or end cannot
     * be told apart from a real 0.
     */
    private long serverTestStart;
    
    private long serverTestEnd;
    
    /**
     * Relay values are kept apart from the server pair above and are not compared with it here.
     */
    private long relayTestStart;
    
    private long relayTestEnd;
    
    /**
     * The String fields default to null until set.
     */
    private String apiTestUrl;
    
    private String websocketTestResult;
    
    private String apiTestResult;
    
    /**
     * Separate from apiTestResult, so the relay-side result and the other API result can differ.
     */
    private String relayApiTestResult;

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public long getServerTestEnd() {
        return serverTestEnd;
    }

    public void setServerTestEnd(long serverTestEnd) {
        this.serverTestEnd = serverTestEnd;
    }

    public String getApiTestUrl() {
        return apiTestUrl;
    }

    public void setApiTestUrl(String apiTestUrl) {
        this.apiTestUrl = apiTestUrl;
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

    public void setRelayTestStart(long relayTestStart) {
        this.relayTestStart = relayTestStart;
    }

    public long getRelayTestEnd() {
        return relayTestEnd;
    }

    public void setRelayTestEnd(long relayTestEnd) {
        this.relayTestEnd = relayTestEnd;
    }
}
