/*
 * Holds the collaborators shared by every agent channel and builds a new A2SServerChannelHandler
 * on each call to create. A new handler is needed each time because the handler keeps per-channel
 * state in its fields. Every handler also gets its own new AttrHelper, while the other
 * dependencies are shared.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

public class A2SServerChannelHandlerFactory {
  private final AgentCommunicationManager agentCommunicationManager;
  private final AgentConnectionFactory agentConnectionFactory;
  private final AgentMessageHandlerFactory agentMessageHandlerFactory;
  private final RecvHelperFactory recvHelperFactory;
  private final SendHelperFactory sendHelperFactory;
  private final ServerId localServerId;
  private final ServerFeatures features;

  public A2SServerChannelHandlerFactory(
      ServerId localServerId,
      ServerFeatures features,
      AgentCommunicationManager agentCommunicationManager,
      AgentConnectionFactory agentConnectionFactory,
      AgentMessageHandlerFactory agentMessageHandlerFactory,
      RecvHelperFactory recvHelperFactory,
      SendHelperFactory sendHelperFactory) {

    // save constructor params...
    this.localServerId = localServerId;
    // Null arguments fail here when the factory is built, rather than on the first accepted
    // connection when create builds a handler.
    requireNonNull(this.localServerId);

    this.features = features;
    requireNonNull(this.features);

    this.agentCommunicationManager = agentCommunicationManager;
    requireNonNull(this.agentCommunicationManager);

    this.agentConnectionFactory = agentConnectionFactory;
    requireNonNull(this.agentConnectionFactory);

    this.agentMessageHandlerFactory = agentMessageHandlerFactory;
    requireNonNull(this.agentMessageHandlerFactory);

    this.recvHelperFactory = recvHelperFactory;
    requireNonNull(this.recvHelperFactory);

    this.sendHelperFactory = sendHelperFactory;
    requireNonNull(this.sendHelperFactory);
  }

  /**
   * Call once per accepted channel. Reusing one returned handler across channels would mix their
   * send and receive helpers, remote ids, connections and insecure flags.
   */
  public A2SServerChannelHandler create() {
    return new A2SServerChannelHandler(
        this.localServerId,
        this.features,
        this.agentCommunicationManager,
        this.agentConnectionFactory,
        this.agentMessageHandlerFactory,
        this.recvHelperFactory,
        this.sendHelperFactory,
        new AttrHelper());
  }
}
