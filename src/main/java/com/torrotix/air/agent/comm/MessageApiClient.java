/*
 * Sends three kinds of agent status message through an AgentMessageService: installed Java homes,
 * Java home configuration, and server pins. Each send is logged at info level.
 * setAgentMessageService must be called before any send method, since the service field starts out
 * null.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.javahome.JavaHomeConfigInfo;
import com.torrotix.air.agent.javahome.JavaHomeList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerPinListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class MessageApiClient {
    private final static Logger log = Logger.getLogger(MessageApiClient.class);

    /**
     * Volatile, so a service set on one thread is visible to send methods called on other threads;
     * it can be replaced at any time.
     */
    private volatile AgentMessageService agentMessageService;
    
    public void setAgentMessageService(AgentMessageService agentMessageService) {
        this.agentMessageService = Objects.requireNonNull(agentMessageService);
    }
    
    /**
     * The log line is written only after send returns, so an exception from send skips it; the
     * same order holds for the other two methods.
     */
    public void sendJavaHomeList(JavaHomeList javaHomeList) {
        agentMessageService.send(javaHomeList.toJavaInstallListMessage());
        log.info(String.format("Sent java home list: directory={%s} members=%s active=%s config=%s",
                javaHomeList.getDirectory(),
                javaHomeList.getMembers(),
                javaHomeList.getActiveMember(),
                javaHomeList.getConfiguredMember()));
    }
    
    public void sendJavaHomeConfigInfo(JavaHomeConfigInfo javaHomeConfigInfo) {
        agentMessageService.send(javaHomeConfigInfo.toJavaHomeConfigMessage());
        log.info(String.format("Sent java home config info: active={%s} configured={%s}",
                javaHomeConfigInfo.getActive(),
                javaHomeConfigInfo.getConfigured()));
    }
    
    public void sendServerPins(List<PinInfo> serverPins) {
        AgentServerPinListMessage msg = new AgentServerPinListMessage();
        msg.setServerPins(serverPins);
        agentMessageService.send(msg);
        log.info(String.format("Sent server pin list: pins=%s", serverPins));
    }
}
