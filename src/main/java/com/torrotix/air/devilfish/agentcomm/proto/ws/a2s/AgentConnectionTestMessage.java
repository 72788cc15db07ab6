package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Test message that instructs the receiver to perform a speed test for the agent.
 */
public class AgentConnectionTestMessage
        extends
            AgentMessage {

    /**
     * Null until set; the setter stores the URL without checking its form.
     */
    private String testFileDownloadUrl;
    /**
     * Milliseconds, as the setter documents, so it needs a long: millisecond clock values overflow
     * an int. Stays zero until set.
     */
    private long serverTestStart;

    /**
     * Gets the URL of the remote test file to download for the speed test.
     * @return String URL of test file.
     */
    public String getTestFileDownloadUrl() {
        return testFileDownloadUrl;
    }

    /**
     * Sets the URL of the remote test file to download for the speed test.
     * @param testFileDownloadUrl
     */
    public void setTestFileDownloadUrl(String testFileDownloadUrl) {
        this.testFileDownloadUrl = testFileDownloadUrl;
    }

    /**
     * Get the start time of the speed test.
     * @return long time in milliseconds.
     */
    public long getServerTestStart() {
        return serverTestStart;
    }

    /**
     * Sets the start time of the speed test.
     * @param serverTestStart, time in milliseconds.
     */
    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

}
