/*
 * Serves the server side of a relay's WebSocket connection. It checks the relay's first text frame
 * against the identity bound to the channel, registers a relay connection with the communication
 * manager, and then keeps the link alive. Frames flow through channelRead0, which sends NOIDLE
 * keep-alives to the receiver, the first other text frame to initialize, and later frames to
 * deserialization and logging. Idle events either close a silent channel or send a NOIDLE.
 * channelInactive reports the connection's destruction. The sender, receiver, remote id,
 * connection and insecure flag are per-channel state, so each channel needs its own instance, as
 * the factory's create provides.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.UnknownRelayMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalRelayConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalRelayConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RelayConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RelayConnectionFactory;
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

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class R2SServerChannelHandler
extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger log = Logger.getLogger(R2SServerChannelHandler.class);

    private final AgentCommunicationManager agentCommunicationManager;

    private final RelayConnectionFactory relayConnectionFactory;

    private final RecvHelperFactory recvHelperFactory;

    private final SendHelperFactory sendHelperFactory;

    private final ServerId localServerId;

    private final AttrHelper attrHelper;

    /**
     * Created on first use from the handler context and reused for every later send on this
     * channel.
     */
    private SendHelper sender;

    /**
     * Created on first use from the handler context and reused for every later frame parsed on
     * this channel.
     */
    private RecvHelper recver;

    /**
     * Relay identity read from the channel's attributes during initialize; null until the first
     * non-NOIDLE text frame arrives.
     */
    private RelayId remoteId;

    /**
     * Null until initialize succeeds; its presence is what marks the channel as initialized, both
     * in channelRead0 and in channelInactive.
     */
    private RelayConnection relayConnection;

    /**
     * Set when the initial frame's id fails to match the channel's identity; once true, every
     * later frame is dropped while the channel closes.
     */
    private boolean channelInsecure;

    public R2SServerChannelHandler(
            final ServerId localServerId,
            final AgentCommunicationManager agentCommunicationManager,
            final RelayConnectionFactory relayConnectionFactory,
            final RecvHelperFactory recvHelperFactory,
            final SendHelperFactory sendHelperFactory,
            final AttrHelper attrHelper) {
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
        this.attrHelper = attrHelper;
        Objects.requireNonNull(this.attrHelper);
    }

    RelayConnection getRelayConnection() {
        return this.relayConnection;
    }

    /**
     * Setting a connection from outside makes channelRead0 treat the channel as initialized and
     * skip initialize for the next text frame.
     */
    void setRelayConnection(final RelayConnection conn) {
        this.relayConnection = conn;
    }

    boolean isChannelInsecure() {
        return this.channelInsecure;
    }

    void setChannelInsecure(final boolean insecure) {
        this.channelInsecure = insecure;
    }

    RelayId getRemoteId() {
        return this.remoteId;
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        Channel ch = ctx.channel();
        if (this.relayConnection != null) {
            log.info(String.format(
                    "Relay disconnected: ch=%s local=%s remote=%s remoteId=%s ip=%s port=%d hwaddr=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getFormattedRemoteId(ch),
                    this.relayConnection.getIp(),
                    this.relayConnection.getPort(),
                    this.relayConnection.getHardwareAddress()));
            this.agentCommunicationManager.localRelayConnectionDestroyed(
                    new LocalRelayConnectionDestructionEvent(this.relayConnection));
        }
        else {
            log.info(String.format(
                    "Relay disconnected: ch=%s local=%s remote=%s remoteId=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getFormattedRemoteId(ch)));
        }
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt)
    throws Exception {
        Channel ch = ctx.channel();
        // Handshake completion is only logged here and then still passed down the pipeline by the
        // call at the end.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        this.attrHelper.getPeerName(ch),
                        uri));
            }
        }
        else if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // A read-idle event closes the channel; channelInactive then runs and reports the
            // connection's destruction.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.info(String.format(
                        "Closing idle relay channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        this.attrHelper.getPeerName(ch)));
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            this.attrHelper.getPeerName(ch)));
                }
                this.getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            // Idle events are consumed here and never forwarded to later handlers.
            return;
        }
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    protected void channelRead0(
            final ChannelHandlerContext ctx,
            final WebSocketFrame frame) throws Exception {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }
        // Checked before any parsing, so frames that arrive after a failed identity check, before
        // the close completes, are never deserialized.
        if (this.channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        this.attrHelper.getPeerName(ch)));
            }
            return;
        }
        // Binary and other non-text frames are logged and dropped; the protocol is handled only in
        // text frames.
        if (!(frame instanceof TextWebSocketFrame)) {
            log.info(String.format(
                    "Received unimplemented websocket frame class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
            return;
        }
        TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
        String text = textFrame.text();
        // NOIDLE keep-alives are accepted in any state, even before initialize, and never count as
        // the initial frame.
        if (text.startsWith("NOIDLE")) {
            this.getRecver(ctx).recvNoIdle(text);
            return;
        }
        // The first non-NOIDLE text frame is parsed as the relay's init message; initialize either
        // creates the connection or marks the channel insecure.
        if (this.relayConnection == null) {
            this.initialize(ctx, text);
            return;
        }
        // After initialization no relay message is acted on here: unknown types are logged by type
        // name and every other class is logged as unexpected.
        RelayMessage msg = this.getRecver(ctx).recv(RelayMessage.class, text);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Recv: src=%s ch=%s msg=%s",
                    this.remoteId,
                    ch.id(),
                    text));
        }
        if (msg instanceof UnknownRelayMessage) {
            UnknownRelayMessage m = (UnknownRelayMessage) msg;
            log.info(String.format(
                    "Deserialized unimplemented relay message type: ch=%s local=%s remote=%s peer=%s type=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getPeerName(ch),
                    m.getType()));
        }
        else {
            log.info(String.format(
                    "Deserialized unexpected relay message class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getPeerName(ch),
                    msg.getClass().getName()));
        }
    }

    /**
     * Parses the init frame and compares its id with the identity bound to the channel. On a match
     * it creates the connection, notifies the manager, fires the application handshake event,
     * installs idle timeouts, and replies with the server's own id, in that order.
     */
    private void initialize(final ChannelHandlerContext ctx, final String text)
    throws MessageDeserializationException {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Initializing relay channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    this.attrHelper.getPeerName(ch)));
        }
        RelayInitMessage msg = this.getRecver(ctx).recv(RelayInitMessage.class, text);
        RelayId frameId = msg.getId();
        this.remoteId = this.attrHelper.getRemoteRelayId(ch);
        // A missing channel identity or any mismatch between frame id and cert id sets the
        // insecure flag before closing, so frames already queued are discarded; relayConnection
        // stays null, so channelInactive reports no destruction.
        if (this.remoteId == null || !this.remoteId.equals(frameId)) {
            this.channelInsecure = true;
            log.error(String.format(
                    "Client certificate identity does not match identity in initial frame: ch=%s frameid=%s certid=%s",
                    ch.id(),
                    frameId,
                    this.remoteId));
            ch.close();
            return;
        }
        // Assigning relayConnection here switches channelRead0 from init handling to regular
        // handling for every later frame.
        this.relayConnection = this.relayConnectionFactory.create(this.remoteId, msg, ch);
        this.agentCommunicationManager.localRelayConnectionCreated(
                new LocalRelayConnectionCreationEvent(this.relayConnection));
        ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());
        // Added at the front of the pipeline only after the identity check passes, so an unmatched
        // channel gets no idle timeouts from here; the 0 disables the all-idle timer.
        ch.pipeline().addFirst(new IdleStateHandler(
                ServerTimeouts.getWSRelayReadIdleMillis(),
                ServerTimeouts.getWSRelayWriteIdleMillis(),
                0,
                TimeUnit.MILLISECONDS));
        // Answers the relay's init with a RelayServerInitMessage carrying localServerId.
        RelayServerInitMessage asInitMsg = new RelayServerInitMessage();
        asInitMsg.setId(this.localServerId);
        this.getSender(ctx).send(asInitMsg);
        log.info(String.format(
                "Relay connected: ch=%s local=%s remote=%s remoteId=%s ver=%s invoc=%s invoct=%d hwfp=%s ip=%s port=%d hwaddr=%s dir={%s} pid=%d features=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                this.remoteId,
                msg.getVersion(),
                msg.getInvocationId(),
                msg.getInvocationTime(),
                msg.getHardwareFingerprint(),
                msg.getIp(),
                msg.getPort(),
                msg.getHardwareAddress(),
                msg.getRelayHome(),
                msg.getPid(),
                msg.getFeatures()));
    }

    /**
     * Binds the sender to the first context passed in and returns that same instance on every
     * later call, whatever context is given then.
     */
    private SendHelper getSender(final ChannelHandlerContext ctx) {
        if (this.sender == null) {
            this.sender = this.sendHelperFactory.createFromContext(ctx);
        }
        return this.sender;
    }

    /**
     * Binds the receiver to the first context passed in and returns that same instance on every
     * later call, whatever context is given then.
     */
    private RecvHelper getRecver(final ChannelHandlerContext ctx) {
        if (this.recver == null) {
            this.recver = this.recvHelperFactory.createFromContext(ctx);
        }
        return this.recver;
    }

}
