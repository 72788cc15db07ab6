/*
 * Mutable relay message bean holding two values, a test-file download URL string and a long server
 * test start value, each exposed through a plain getter and setter with no validation or defaults.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

public class RelayConnectionTestMessage extends RelayMessage {
    private String testFileDownloadUrl;
    private long serverTestStart;
    
    public String getTestFileDownloadUrl() {
        return testFileDownloadUrl;
    }
    
    public void setTestFileDownloadUrl(String testFileDownloadUrl) {
        this.testFileDownloadUrl = testFileDownloadUrl;
    }
    
    public long getServerTestStart() {
        return serverTestStart;
    }
    
    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }
}
