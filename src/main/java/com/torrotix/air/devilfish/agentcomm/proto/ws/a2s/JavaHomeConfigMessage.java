/*
 * Carries two AgentJavaInfo references, active and configured, as an AgentMessage, matching the
 * same pair in AgentInitMessage. Either may be null, and both may point at the same object.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

public class JavaHomeConfigMessage
    extends AgentMessage {
    
    // instance data
    private AgentJavaInfo activeJavaInfo;
    private AgentJavaInfo configuredJavaInfo;
    
    public AgentJavaInfo getActiveJavaInfo() {
        return activeJavaInfo;
    }

    public void setActiveJavaInfo(AgentJavaInfo activeJavaInfo) {
        this.activeJavaInfo = activeJavaInfo;
    }

    public AgentJavaInfo getConfiguredJavaInfo() {
        return configuredJavaInfo;
    }

    public void setConfiguredJavaInfo(AgentJavaInfo configuredJavaInfo) {
        this.configuredJavaInfo = configuredJavaInfo;
    }
}
