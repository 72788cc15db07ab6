/*
 * Serves one agent's websocket channel on the server. The first text frame that is not a NOIDLE
 * frame goes to initialize, which parses it as an agent init message and compares its id with the
 * id held in the channel attributes from the client certificate. Only after that check passes does
 * it create an AgentConnection, register it with the communication manager, install idle detection
 * and send the server's init reply. Later frames are decoded as AgentMessage and handed to a
 * handler from AgentMessageHandlerFactory, which runs at once. Idle events either close the
 * channel or send a NOIDLE keepalive, and channelInactive reports the teardown of an accepted
 * connection.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import static com.torrotix.air.devilfish.agentcomm.ACLoggers.formatSocketAddress;
import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * Agent->Server agent communication protocol server-side socket channel inbound handler.
 */
public class A2SServerChannelHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
  /*
   * Instance Fields.
   */

  // set during construction...
  private static final Logger log = Logger.getLogger(A2SServerChannelHandler.class);
  /**
   * These collaborators are fixed at construction and never reassigned; the constructor rejects
   * each one if it is null.
   */
  private final AgentCommunicationManager agentCommunicationManager;
  private final AgentConnectionFactory agentConnectionFactory;
  private final AgentMessageHandlerFactory agentMessageHandlerFactory;
  private final RecvHelperFactory recvHelperFactory;
  private final SendHelperFactory sendHelperFactory;
  private final ServerId localServerId;
  private final ServerFeatures features;
  private final AttrHelper attrHelper;

  // set during channel message reception...
  private SendHelper sender;
  /**
   * Created lazily by getRecver on first use and then reused for the life of the channel.
   */
  private RecvHelper recver;
  /**
   * Set in initialize from the channel attributes, so it can be null when the channel carries no
   * identity; later received messages are logged with it as their source.
   */
  private AgentId remoteId;
  /**
   * Null until initialize accepts the agent. A non-null value sends later frames to message
   * dispatch and makes channelInactive report a destruction event.
   */
  private AgentConnection agentConnection;
  /**
   * Set when the certificate identity does not match the init frame. Once it is true, channelRead0
   * discards every further frame while the close completes.
   */
  private boolean channelInsecure;

  /*
   * Constructor.
   */

  public A2SServerChannelHandler(
      ServerId localServerId,
      ServerFeatures features,
      AgentCommunicationManager agentCommunicationManager,
      AgentConnectionFactory agentConnectionFactory,
      AgentMessageHandlerFactory agentMessageHandlerFactory,
      RecvHelperFactory recvHelperFactory,
      SendHelperFactory sendHelperFactory,
      AttrHelper attrHelper) {

    // validate and save constructor params...
    this.localServerId = localServerId;
    // Each field is assigned and then checked, so a null argument throws NullPointerException
    // before the handler can be added to a pipeline.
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

    this.attrHelper = attrHelper;
    requireNonNull(this.attrHelper);
  }

  /*
   * Getters.
   */

  AgentConnection getAgentConnection() {
    // These package-private accessors expose per-channel state to the same package. Setting the
    // connection here skips initialize and its registration with the manager.
    return agentConnection;
  }

  void setAgentConnection(AgentConnection agentConnection) {
    this.agentConnection = agentConnection;
  }

  boolean isChannelInsecure() {
    return channelInsecure;
  }

  /**
   * Setting this to true makes channelRead0 drop every frame that follows.
   */
  void setChannelInsecure(boolean channelInsecure) {
    this.channelInsecure = channelInsecure;
  }

  AgentId getRemoteId() {
    return remoteId;
  }

  /*
   * Netty ChannelInboundHandler implementation.
   */

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // Runs whenever the channel closes. Only a channel that passed initialize has an
    // AgentConnection, so the manager receives a destruction event only for connections it was
    // told were created.
    Channel ch = ctx.channel();

    // if we've initialized this connection...
    if (agentConnection != null) {
      log.info(String.format("Agent disconnected: ch=%s local=%s remote=%s remoteId=%s ip=%s port=%d hwaddr=%s relay=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()),
          attrHelper.getFormattedRemoteId(ch),
          agentConnection.getAgentIp(), agentConnection.getAgentPort(), agentConnection.getHardwareAddress(),
          agentConnection.getRelayInfo()));

      // notify the agent connection manager that we've lost a connection...
      agentCommunicationManager.localAgentConnectionDestroyed(
          new LocalAgentConnectionDestructionEvent(agentConnection));
    }
    else {
      // else we've not yet initialized this connection...
      log.info(String.format("Agent disconnected: ch=%s local=%s remote=%s remoteId=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()),
          attrHelper.getFormattedRemoteId(ch)));
    }
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // A handshake-complete event is only logged and is still passed down the pipeline; idle events
    // are consumed here.
    Channel ch = ctx.channel();

    if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
      String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
      if (log.isDebugEnabled()) {
        log.debug(String.format("WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
            ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch), uri));
      }
    }
    else if (evt instanceof IdleStateEvent) {
      IdleStateEvent idleEvt = (IdleStateEvent) evt;
      // Idle events come from the IdleStateHandler that initialize adds, so they fire only for
      // accepted agents. Read silence longer than the configured timeout closes the channel.
      if (idleEvt.state() == IdleState.READER_IDLE) {
        // agent hasn't sent anything in awhile... close the socket...
        log.info(String.format("Closing idle agent channel: ch=%s local=%s remote=%s peer=%s",
                ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
        ctx.close();
      }
      else if (idleEvt.state() == IdleState.WRITER_IDLE) {
        // we haven't sent anything in awhile... send NOIDLE...
        if (log.isDebugEnabled()) {
          log.debug(String.format("Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
              ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
        }
        // The keepalive goes through this channel's lazily created SendHelper, and the outgoing
        // write resets the writer-idle timer.
        getSender(ctx).send(NoIdleMessage.INSTANCE);
      }
  
      // Idle events stop here. Every other event, including HandshakeComplete and the application
      // handshake event, goes on to the next handler.
      return;
    }

    ctx.fireUserEventTriggered(evt);
  }

  /*
   * Netty SimpleChannelInboundHandler implementation.
   */

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
    // SimpleChannelInboundHandler releases the frame after this method returns, so all of its text
    // must be consumed synchronously here.
    Channel ch = ctx.channel();

    if (log.isDebugEnabled()) {
      log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch), frame.getClass().getSimpleName()));
    }

    // Checked before any parsing, so frames still queued after a failed identity check are never
    // decoded or treated as a second init attempt.
    if (channelInsecure) {
      // if we determined the channel is no longer valid, ignore all further received messages...
      if (log.isDebugEnabled()) {
        log.debug(String.format("Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
            ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
      }
      return;
    }

    // right now we only expect to see text frames...
    if (!(frame instanceof TextWebSocketFrame)) {
      // if we get a non-text frame... log it and move on...
      log.info(String.format("Received unimplemented websocket frame class: ch=%s local=%s remote=%s peer=%s class=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch), frame.getClass().getSimpleName()));

      return;
    }

    String text = ((TextWebSocketFrame) frame).text();

    // if this is a NOIDLE message...
    if (text.startsWith("NOIDLE")) {
      // recv and ignore this message...
      getRecver(ctx).recvNoIdle(text);
      // NOIDLE is accepted both before and after initialization, so a keepalive is never mistaken
      // for the init frame.
      return;
    }

    // else it's a non-NOIDLE message... beyond this point expect a shaken hand...

    // if we don't yet have an agent connection object... this is a first message containing agent
    // info... if any precondition tests in this method fail the connection should be closed...
    if (agentConnection == null) {
      // The first non-NOIDLE frame always goes to initialize and never to dispatch, even when
      // initialize rejects it.
      initialize(ctx, text);
      return;
    }

    // else we have an existing agent connection object...any agent information should already be
    // correctly present in the existing agent connection, so a new agent message should just be
    // relayed to the appropriate agent message handler...

    // recv the agent message...
    AgentMessage msg = getRecver(ctx).recv(AgentMessage.class, text);

    if (log.isDebugEnabled()) {
      log.debug(String.format("Recv: src=%s ch=%s msg=%s", remoteId, ch.id(), text));
    }

    // handle the agent message...
    AgentMessageHandler handler = agentMessageHandlerFactory.create(ch, msg);
    // The handler runs synchronously on the thread that delivered the frame. An exception from
    // decoding or from the handler propagates out of channelRead0 into the pipeline's exception
    // handling.
    handler.run();
  }

  /*
   * Implementation.
   */

  private void initialize(ChannelHandlerContext ctx, String text) throws MessageDeserializationException {
    // A decode failure throws MessageDeserializationException before remoteId or agentConnection
    // is set. A null certificate id and a mismatched id are both rejected the same way.
    Channel ch = ctx.channel();
    if (log.isDebugEnabled()) {
      log.debug(String.format("Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
    }

    // recv the initializing frame in an "AgentInitMessage" container...
    AgentInitMessage msg = getRecver(ctx).recv(AgentInitMessage.class, text);

    // save the agent id that we got in the frame...
    AgentId frameId = msg.getId();

    // save the agent id that we got from the SSL client certificate...
    remoteId = attrHelper.getRemoteAgentId(ch);

    // confirm that the agent id that we got from the cert matches the id in the frame...
    if (remoteId == null || !remoteId.equals(frameId)) {
      // The flag is set before the asynchronous close. Without it, a frame arriving in the
      // meantime would find agentConnection still null and reach initialize again.
      channelInsecure = true;

      log.error(String.format("Client certificate identity does not match identity in initial frame: ch=%s frameid=%s certid=%s",
          ch.id(), frameId, remoteId));
      ch.close();
      return;
    }
    // else the AgentId that we got from the first frame is the same as the one that we got
    // from the client certificate... go ahead and continue with the connection...

    // create the agent connection and notify the agent communication manager about it...
    agentConnection = agentConnectionFactory.create(remoteId, msg, ch);
    // Registration happens before idle detection is added and before the init reply is sent, so
    // the manager knows the connection before the agent hears back.
    agentCommunicationManager.localAgentConnectionCreated(
        new LocalAgentConnectionCreationEvent(agentConnection));

    // add IdleStateHandler to pipeline first... drop and close when no traffic heard from agent for
    // the read idle timeout...
    ch.pipeline().addFirst(new IdleStateHandler(
        ServerTimeouts.getWSAgentReadIdleMillis(),
        ServerTimeouts.getWSAgentWriteIdleMillis(), 0, TimeUnit.MILLISECONDS));
    // The IdleStateHandler added above sits first in the pipeline, so all traffic passes it, and
    // an all-idle time of 0 turns that state off. The event fired here starts at the pipeline head
    // and passes through this handler's userEventTriggered, which forwards it.
    ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());

    // connection is now valid and authorized we can start sending data...

    // send the server id to the agent...
    AgentServerInitMessage asInitMsg = new AgentServerInitMessage();
    // The reply carries the local server id, the verification id and the feature set. It is sent
    // only after the identity check and the registration.
    asInitMsg.setId(localServerId);

    // include the config test verification id...
    asInitMsg.setConfigTestVerifyId(VerifyServerConfigMessage.VERIFICATION_ID.toString());

    // advertise the server features that we support...
    asInitMsg.setFeatures(features);

    // send the init response to the agent...
    getSender(ctx).send(asInitMsg);

    // log the connected agent's details...
    log.info(String.format("Agent connected: ch=%s local=%s remote=%s remoteId=%s ver=%s invoc=%s invoct=%d hwfp=%s ip=%s port=%d hwaddr=%s dir=[%s] pid=%d features=%s relay=%s activejava=%s configjava=%s",
        ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), remoteId,
        msg.getVersion(), msg.getInvocationId(), msg.getInvocationTime(),
        msg.getHardwareFingerprint(), msg.getIp(), msg.getPort(), msg.getHardwareAddress(),
        msg.getAgentHome(), msg.getPid(), msg.getFeatures(), msg.getRelayInfo(),
        msg.getActiveJavaInfo(), msg.getConfiguredJavaInfo()));

    // do not expect any further messages to be handled by this method; message handling occurs
    // in A2SServerChannelHandler.channelRead0...
  }

  /**
   * The helper is bound to the first context seen and reused after that, which holds because each
   * instance serves exactly one channel.
   */
  private SendHelper getSender(ChannelHandlerContext ctx) {
    if (sender == null) {
      sender = sendHelperFactory.createFromContext(ctx);
    }

    return sender;
  }

  /**
   * Same lazy pattern as getSender. NOIDLE frames, the init frame and later messages all share
   * this one RecvHelper.
   */
  private RecvHelper getRecver(ChannelHandlerContext ctx) {
    if (recver == null) {
      recver = recvHelperFactory.createFromContext(ctx);
    }

    return recver;
  }
}
