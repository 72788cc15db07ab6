/*
 * Mutable request that pairs a command id with a log file to upload; the setters store whatever
 * they are given, with no null checks.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.File;
import java.util.UUID;

public class UploadLogRequest extends AgentApiRequest {
    private UUID commandId;
    private File logContent;

    public UUID getCommandId() {
        return commandId;
    }
    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
    public File getLogContent() {
        return logContent;
    }
    public void setLogContent(File logContent) {
        this.logContent = logContent;
    }
}
