/*
 * Builds AgentConnection objects that all carry the same server id. Each channel is paired with a
 * new SendHelper made from that channel by the injected factory. Both dependencies are
 * null-checked once, in the constructor.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;

import io.netty.channel.Channel;

import java.util.Objects;

public class AgentConnectionFactory {
    private final ServerId serverId;
    private final SendHelperFactory sendHelperFactory;
    
    public AgentConnectionFactory(ServerId serverId, SendHelperFactory sendHelperFactory) {
        this.serverId = Objects.requireNonNull(serverId);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }
    
    public AgentConnection create(AgentId id, AgentInitMessage initMessage, Channel channel) {
        return new AgentConnection(serverId, id, initMessage, channel,
                sendHelperFactory.createFromChannel(channel));
    }

}
