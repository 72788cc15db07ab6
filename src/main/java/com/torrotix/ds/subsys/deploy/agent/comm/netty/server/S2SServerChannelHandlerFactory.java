/*
 * Creates a new S2SServerChannelHandler on each call, sharing the injected collaborators but
 * giving each handler its own AttrHelper. Because the handler keeps per-channel handshake state,
 * create must be called for every channel and never shared between them.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import java.util.Objects;

public class S2SServerChannelHandlerFactory {

    private final ServerId localServerId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SServerConnectionFactory serverConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    public S2SServerChannelHandlerFactory(ServerId localServerId,
            AgentCommunicationManager agentCommunicationManager,
            S2SServerConnectionFactory serverConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        this.localServerId = Objects.requireNonNull(localServerId);
        this.agentCommunicationManager = Objects.requireNonNull(agentCommunicationManager);
        this.serverConnectionFactory = Objects.requireNonNull(serverConnectionFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
        // A null sendHelperFactory is accepted here, but the handler's constructor rejects it with
        // a NullPointerException when create is first called.
        this.sendHelperFactory = sendHelperFactory;
    }

    public S2SServerChannelHandler create()
    {
        return new S2SServerChannelHandler(localServerId,
                agentCommunicationManager, serverConnectionFactory,
                recvHelperFactory, sendHelperFactory, new AttrHelper());
    }
}
