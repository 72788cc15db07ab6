/*
 * Builds R2SServerChannelHandler instances from a fixed set of shared collaborators: the local
 * server id, the communication manager, the relay connection factory, and the receive and send
 * helper factories. All five are checked for null once, at construction, so create never has to
 * check them. Each create call returns a new handler with its own new AttrHelper. A new handler is
 * needed because the handler keeps mutable per-channel state and cannot serve two channels.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RelayConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import java.util.Objects;

public class R2SServerChannelHandlerFactory {

    private final AgentCommunicationManager agentCommunicationManager;

    private final RelayConnectionFactory relayConnectionFactory;

    private final RecvHelperFactory recvHelperFactory;

    private final SendHelperFactory sendHelperFactory;

    private final ServerId localServerId;

    public R2SServerChannelHandlerFactory(
            final ServerId localServerId,
            final AgentCommunicationManager agentCommunicationManager,
            final RelayConnectionFactory relayConnectionFactory,
            final RecvHelperFactory recvHelperFactory,
            final SendHelperFactory sendHelperFactory) {
        this.localServerId = localServerId;
        Objects.requireNonNull(this.localServerId);
        this.agentCommunicationManager = agentCommunicationManager;
        Objects.requireNonNull(this.agentCommunicationManager);
        this.relayConnectionFactory = relayConnectionFactory;
        Objects.requireNonNull(this.relayConnectionFactory);
        this.recvHelperFactory = recvHelperFactory;
        Objects.requireNonNull(this.recvHelperFactory);
        this.sendHelperFactory = sendHelperFactory;
        Objects.requireNonNull(this.sendHelperFactory);
    }

    /**
     * Call once per relay channel; every handler returned shares the five collaborators, while its
     * sender, receiver, remote id, connection and insecure flag start empty.
     */
    public R2SServerChannelHandler create() {
        return new R2SServerChannelHandler(
                this.localServerId,
                this.agentCommunicationManager,
                this.relayConnectionFactory,
                this.recvHelperFactory,
                this.sendHelperFactory,
                new AttrHelper());
    }

}
