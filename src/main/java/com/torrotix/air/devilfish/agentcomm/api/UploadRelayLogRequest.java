/*
 * Mutable relay request that carries a file name and the log body as an Apache HttpEntity; the
 * setters store values as given, with no null checks.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import org.apache.http.HttpEntity;

public class UploadRelayLogRequest extends RelayApiRequest {
    private String filename;
    private HttpEntity logContent;

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public void setLogContent(HttpEntity logContent) {
        this.logContent = logContent;
    }
    public String getFilename() {
        return filename;
    }

    public HttpEntity getLogContent() {
        return logContent;
    }

}
