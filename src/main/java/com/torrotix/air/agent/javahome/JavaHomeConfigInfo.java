/*
 * Pairs the Java info of the running agent with the optional configured one and turns them into a
 * config message, setting the configured field only when it is present.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;

import java.util.Optional;

public class JavaHomeConfigInfo {
    private AgentJavaInfo activeJavaInfo;
    private Optional<AgentJavaInfo> configuredJavaInfo;

    /**
     * Both arguments must be non-null; an absent configured value is passed as Optional.empty().
     */
    public JavaHomeConfigInfo(AgentJavaInfo activeJavaInfo, Optional<AgentJavaInfo> configuredJavaInfo) {
        this.activeJavaInfo = activeJavaInfo;
        activeJavaInfo.getClass();
        this.configuredJavaInfo = configuredJavaInfo;
        configuredJavaInfo.getClass();
    }

    public AgentJavaInfo getActive() {
        return activeJavaInfo;
    }

    public Optional<AgentJavaInfo> getConfigured() {
        return configuredJavaInfo;
    }

    public JavaHomeConfigMessage toJavaHomeConfigMessage() {
        JavaHomeConfigMessage msg = new JavaHomeConfigMessage();
        msg.setActiveJavaInfo(getActive());
        getConfigured().ifPresent(msg::setConfiguredJavaInfo);
        return msg;
    }
}
