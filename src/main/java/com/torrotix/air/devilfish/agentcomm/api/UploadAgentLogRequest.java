/*
 * Names a log file and holds its content as an HttpEntity for upload, such as one built by
 * IOHelper.createHttpEntity.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import org.apache.http.HttpEntity;

public class UploadAgentLogRequest
extends AgentApiRequest {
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
