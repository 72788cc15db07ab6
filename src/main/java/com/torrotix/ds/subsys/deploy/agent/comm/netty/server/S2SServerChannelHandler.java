/*
 * Handles the WebSocket frames a peer server sends on an inbound server-to-server link, after TLS
 * and the WebSocket upgrade. The first text frame that is not a NOIDLE keepalive must be a
 * ServerInitMessage whose id equals the identity that attrHelper reads from the channel's
 * certificate. If it does, the handler starts idle pinging, replies with the local id, creates the
 * connection object and reports it to the AgentCommunicationManager. Later frames are decoded as
 * ServerMessage, and agent or relay connect and disconnect notices are forwarded to the manager,
 * tagged with the peer's id. The handler keeps mutable per-channel state, so each channel needs
 * its own instance.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteRelayConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteRelayConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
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

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class S2SServerChannelHandler
        extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger log =
            Logger.getLogger(S2SServerChannelHandler.class);

    /**
     * Identity sent to the peer in the reply ServerInitMessage once the peer's own init frame has
     * been verified.
     */
    private final ServerId localId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SServerConnectionFactory serverConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    private final AttrHelper attrHelper;

    /**
     * Peer identity taken from its verified init frame; it is null until initialize succeeds and
     * tags every remote agent and relay event.
     */
    private ServerId remoteId;
    /**
     * Null until the handshake succeeds. channelRead0 uses this null to send the first frame to
     * initialize, and channelInactive uses it to decide whether to report a destruction event.
     */
    private S2SServerConnection inboundServerConnection;
    /**
     * Set when the init frame is rejected, so that frames arriving before the asynchronous close
     * completes are dropped, NOIDLE frames included.
     */
    private boolean channelInsecure;
    /**
     * Created lazily by getSender from the first context it is given, then reused for the
     * channel's lifetime.
     */
    private SendHelper sender;
    private RecvHelper recver;

    public S2SServerChannelHandler(
            ServerId localId,
            AgentCommunicationManager agentCommunicationManager,
            S2SServerConnectionFactory serverConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory,
            AttrHelper attrHelper) {
        this.localId = Objects.requireNonNull(localId);
        this.agentCommunicationManager = Objects.requireNonNull(agentCommunicationManager);
        this.serverConnectionFactory = Objects.requireNonNull(serverConnectionFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }

    /**
     * These package-private accessors let code in the same package read or preset the handshake
     * state; presetting inboundServerConnection to non-null makes channelRead0 skip initialize.
     */
    S2SServerConnection getInboundServerConnection() {
        return inboundServerConnection;
    }

    void setInboundServerConnection(S2SServerConnection inboundServerConnection) {
        this.inboundServerConnection = inboundServerConnection;
    }

    boolean isChannelInsecure() {
        return channelInsecure;
    }

    void setChannelInsecure(boolean channelInsecure) {
        this.channelInsecure = channelInsecure;
    }

    ServerId getRemoteId() {
        return remoteId;
    }

    void setRemoteId(ServerId remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        Channel ch = ctx.channel();
        log.info(String.format(
                "Server disconnected: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                attrHelper.getFormattedRemoteId(ch)));
        // Only a channel that completed initialize reports a destruction, so rejected or
        // never-initialized channels produce no event.
        if (inboundServerConnection != null) {
            agentCommunicationManager.s2sServerConnectionDestroyed(
                new S2SServerConnectionDestructionEvent(inboundServerConnection));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
            throws Exception {
        Channel ch = ctx.channel();
        // The handshake-complete event is only logged here; it then falls through to
        // fireUserEventTriggered, so later handlers still receive it.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            String uri =
                    ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch),
                        uri));
            }
        } else if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.info(String.format(
                        "Closing idle server channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch)));
                // No reads within the read-idle period closes the channel, which leads to
                // channelInactive and the destruction event.
                ctx.close();
            } else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch)));
                }
                // After the write-idle period with no writes, a NOIDLE message is sent as a
                // keepalive for the peer.
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            return;
        }
        // Events other than idle events are passed down the pipeline unchanged.
        ctx.fireUserEventTriggered(evt);
    }

    /**
     * The checks run in a fixed order: insecure flag, frame type, NOIDLE, handshake, then message
     * dispatch. SimpleChannelInboundHandler releases the frame after this method returns.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame)
            throws Exception {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }
        // The insecure check comes first so that nothing at all is processed after a failed init.
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch)));
            }
            return;
        }
        // Binary and other non-text frames are logged and ignored, and the channel stays open.
        if (!(frame instanceof TextWebSocketFrame)) {
            log.info(String.format(
                    "Received unimplemented websocket frame class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
            return;
        }
        TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
        String text = textFrame.text();
        // Keepalives are checked before the handshake test, so a NOIDLE frame that arrives first
        // is not taken as the init frame. For example, a peer that sends NOIDLE and then its
        // ServerInitMessage still initializes.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }
        // With no connection yet, the frame is treated as the handshake frame.
        if (inboundServerConnection == null) {
            initialize(ctx, textFrame);
            return;
        }
        // A frame that cannot be decoded throws MessageDeserializationException out of
        // channelRead0 and into the pipeline's exception handling.
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Recv: src=%s ch=%s msg=%s", remoteId, ctx.channel().id(), text));
        }
        if (msg instanceof AgentConnectMessage) {
            agentConnect((AgentConnectMessage) msg);
        }
        else if (msg instanceof AgentDisconnectMessage) {
            agentDisconnect((AgentDisconnectMessage) msg);
        }
        else if (msg instanceof RelayConnectMessage) {
            relayConnect((RelayConnectMessage) msg);
        }
        else if (msg instanceof RelayDisconnectMessage) {
            relayDisconnect((RelayDisconnectMessage) msg);
        }
        else if (msg instanceof UnknownServerMessage) {
            UnknownServerMessage m = (UnknownServerMessage) msg;
            log.info(String.format(
                    "Deserialized unimplemented server message type: ch=%s local=%s remote=%s peer=%s type=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    m.getType()));
        }
        else {
            log.info(String.format(
                    "Deserialized unexpected server message class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    msg.getClass().getName()));
        }
    }

    /**
     * A missing id list becomes an empty list so the manager always receives a non-null list; the
     * three methods below do the same.
     */
    private void agentConnect(AgentConnectMessage msg) {
        List<AgentId> ids = msg.getAgentIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        agentCommunicationManager.remoteAgentConnectionCreated(
            new RemoteAgentConnectionCreationEvent(remoteId, ids));
    }

    private void agentDisconnect(AgentDisconnectMessage msg) {
        List<AgentId> ids = msg.getAgentIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        agentCommunicationManager.remoteAgentConnectionDestroyed(
            new RemoteAgentConnectionDestructionEvent(remoteId, ids));
    }

    private void relayConnect(RelayConnectMessage msg) {
        List<RelayId> ids = msg.getRelayIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        agentCommunicationManager.remoteRelayConnectionCreated(
            new RemoteRelayConnectionCreationEvent(remoteId, ids));
    }

    private void relayDisconnect(RelayDisconnectMessage msg) {
        List<RelayId> ids = msg.getRelayIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        agentCommunicationManager.remoteRelayConnectionDestroyed(
            new RemoteRelayConnectionDestructionEvent(remoteId, ids));
    }

    /**
     * Validates the peer's first frame against the identity from its certificate. Any mismatch
     * marks the channel insecure and closes it without replying; success installs pinging,
     * replies, and registers the connection.
     */
    private void initialize(ChannelHandlerContext ctx, TextWebSocketFrame frame)
            throws MessageDeserializationException {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch)));
        }

        // This is the identity from the peer's certificate, which the frame's claimed id must
        // match.
        ServerId certId = attrHelper.getRemoteServerId(ch);

        String text = frame.text();
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);

        // Expect the first message to be a ServerInitMessage with ID
        // matching the channel cert.
        if (!(msg instanceof ServerInitMessage)) {
            // The flag is set before close because close is asynchronous and more frames may still
            // be delivered to channelRead0.
            channelInsecure = true;
            log.error(String.format(
                    "Initial frame invalid frame: certid=%s", certId));
            ch.close();
            return;
        }
        ServerId frameId = ((ServerInitMessage) msg).getId();
        // A null frame id is rejected. A null certId is also rejected, because
        // frameId.equals(null) is false, so a channel without a certificate identity never
        // initializes.
        if (frameId == null || !frameId.equals(certId)) {
            channelInsecure = true;
            log.error(String.format(
                    "Client certificate identity does not match identity in initial frame: frameid=%s certid=%s",
                    frameId,
                    certId));
            ch.close();
            return;
        }

        // Start pinging
        ch.pipeline().addFirst(new IdleStateHandler(
                ServerTimeouts.getWSServerReadIdleMillis(),
                ServerTimeouts.getWSServerWriteIdleMillis(),
                0,
                TimeUnit.MILLISECONDS));

        // Fired from the pipeline head, so every handler receives it, including the
        // ApplicationHandshakeTimeoutHandler that ServerChannelInitializer installs. This handler
        // just forwards it.
        ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());

        // Send this server's ID
        ServerInitMessage initMsg = new ServerInitMessage();
        initMsg.setId(localId);
        // The reply goes out before remoteId and inboundServerConnection are set.
        getSender(ctx).send(initMsg);

        // After these assignments inboundServerConnection is non-null, so the next non-NOIDLE
        // frame goes to message dispatch instead of initialize.
        remoteId = frameId;
        inboundServerConnection =
                serverConnectionFactory.create(frameId, ch);
        agentCommunicationManager.s2sServerConnectionCreated(
            new S2SServerConnectionCreationEvent(inboundServerConnection));
        log.info(String.format(
                "Server connected: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                remoteId));
    }

    /**
     * This assumes the same context for every call; a sender built from the first context is
     * returned for all later ones.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }

    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromContext(ctx);
        }
        return recver;
    }
}
