/*
 * Picks the handler for a decoded agent message by the message's runtime type. Java-home list,
 * Java-home config and server pin list messages get handlers built with the attribute helper,
 * agent factory, database operator, channel and message. Unknown messages, and any type not
 * listed, get handlers built with only the attribute helper, channel and message. Each handler
 * gets a log4j logger named for its own class, and the factory's three dependencies are shared by
 * every handler it creates.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerPinListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import org.apache.log4j.Logger;

public class AgentMessageHandlerFactory {
  private final AttrHelper attrHelper;
  private final AgentFactory agentFactory;
  private final DBOperator dbOperator;

  public AgentMessageHandlerFactory(
      AttrHelper attrHelper,
      AgentFactory agentFactory,
      DBOperator dbOperator) {

    // Each dependency is checked right after assignment, so a null one fails at construction
    // rather than on the first received message.
    this.attrHelper = attrHelper;
    requireNonNull(this.attrHelper);
    this.agentFactory = agentFactory;
    requireNonNull(this.agentFactory);
    this.dbOperator = dbOperator;
    requireNonNull(this.dbOperator);
  }

  public AgentMessageHandler create(Channel ch, AgentMessage msg) {
    // A null message throws NullPointerException here; the channel is passed on unchecked.
    requireNonNull(msg);

    // Any AgentMessage type not matched by the checks below falls to the unexpected-message
    // handler, so create never returns null.
    if (msg instanceof JavaHomeListMessage) {
      return createJavaHomeListHandler(ch, (JavaHomeListMessage) msg);
    }
    else if (msg instanceof JavaHomeConfigMessage) {
      return createJavaHomeConfigHandler(ch, (JavaHomeConfigMessage) msg);
    }
    else if (msg instanceof AgentServerPinListMessage) {
      return createAgentServerPinListHandler(ch, (AgentServerPinListMessage) msg);
    }
    else if (msg instanceof UnknownAgentMessage) {
      return createUnknownAgentMessageHandler(ch, (UnknownAgentMessage) msg);
    }
    else {
      return createUnexpectedAgentMessageHandler(ch, msg);
    }
  }

  /**
   * The logger is looked up each time a handler is built; log4j returns the same logger instance
   * for the same name.
   */
  private JavaHomeListHandler createJavaHomeListHandler(Channel ch, JavaHomeListMessage msg) {
    return new JavaHomeListHandler(
        Logger.getLogger(JavaHomeListHandler.class),
        this.attrHelper,
        this.agentFactory,
        this.dbOperator,
        ch, msg);
  }

  private JavaHomeConfigHandler createJavaHomeConfigHandler(Channel ch, JavaHomeConfigMessage msg) {
    return new JavaHomeConfigHandler(
        Logger.getLogger(JavaHomeConfigHandler.class),
        this.attrHelper,
        this.agentFactory,
        this.dbOperator,
        ch, msg);
  }

  // TODO: this method is extremely similar to createJavaHomeListHandler;
  // consider refactoring to reduce copied code
  private AgentServerPinListHandler createAgentServerPinListHandler(Channel ch, AgentServerPinListMessage msg) {
    return new AgentServerPinListHandler(
        Logger.getLogger(AgentServerPinListHandler.class),
        this.attrHelper,
        this.agentFactory,
        this.dbOperator,
        ch, msg);
  }

  /**
   * Unlike the three handlers above, these two receive no agent factory or database operator.
   */
  private UnknownAgentMessageHandler createUnknownAgentMessageHandler(Channel ch, UnknownAgentMessage msg) {
    return new UnknownAgentMessageHandler(
        Logger.getLogger(UnknownAgentMessageHandler.class),
        this.attrHelper,
        ch, msg);
  }

  private UnexpectedAgentMessageHandler createUnexpectedAgentMessageHandler(Channel ch, AgentMessage msg) {
    return new UnexpectedAgentMessageHandler(
        Logger.getLogger(UnexpectedAgentMessageHandler.class),
        this.attrHelper,
        ch, msg);
  }
}
