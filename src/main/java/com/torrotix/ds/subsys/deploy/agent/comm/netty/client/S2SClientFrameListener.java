/*
 * Drives the application-level handshake and message dispatch on one outgoing server-to-server
 * WebSocket channel. After the WebSocket upgrade it sends this server's id. The peer's first
 * decoded frame must be a ServerInitMessage carrying the expected remote id; that frame registers
 * the connection with the AgentCommunicationManager and completes the handshake promise. Later
 * frames are decoded as ServerMessage, and wrapped agent or relay messages go to sendLocally. The
 * send and receive helpers are built lazily from the first channel seen, so one instance serves
 * one channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.apache.log4j.Logger;

public class S2SClientFrameListener {

    private static final Logger log = Logger.getLogger(S2SClientFrameListener.class);

    // Current configuration
    private final ServerId localId;
    /**
     * Identity the peer must announce in its first ServerInitMessage; any other id closes the
     * channel.
     */
    private final ServerId remoteId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SClientConnectionFactory clientConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    // Connection State
    private SendHelper sender;
    private RecvHelper recver;
    /**
     * Stays false until the peer's identity is accepted, so until then every decoded frame is
     * treated as the initial handshake frame.
     */
    private boolean registered;
    /**
     * Set when a failed handshake closes the channel; from then on, non-NOIDLE frames are dropped
     * without decoding.
     */
    private boolean closing;

    public S2SClientFrameListener(ServerId localId, ServerId remoteId,
            AgentCommunicationManager agentCommunicationManager, S2SClientConnectionFactory clientConnectionFactory,
            RecvHelperFactory recvHelperFactory, SendHelperFactory sendHelperFactory) {
        this.localId = Objects.requireNonNull(localId);
        this.remoteId = Objects.requireNonNull(remoteId);
        this.agentCommunicationManager =
                Objects.requireNonNull(agentCommunicationManager);
        this.clientConnectionFactory =
                Objects.requireNonNull(clientConnectionFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }

    /**
     * Runs once the WebSocket upgrade finishes, so the peer receives this server's id before its
     * own init frame is checked in frameReceived.
     */
    public void websocketHandshakeComplete(ChannelHandlerContext ctx) {
        ServerInitMessage event = new ServerInitMessage();
        event.setId(localId);
        getSender(ctx).send(event);
    }

    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame,
            ChannelPromise appHandshakeListener) throws Exception {
        Channel ch = ctx.channel();
        String text = textFrame.text();

        // Short Circuit "NOIDLE" Messages
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }

        // Discard any incoming frames after closing.
        if (closing) {
            if (log.isDebugEnabled()) {
                log.debug("Discarded frame on closing channel");
            }
            return;
        }

        // Receive message
        // FIXME: Assume we receive the complete message in a single WebSocket frame
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);

        // Check Validity of Initial Frame Received on Channel
        if (!registered) {
            if (msg instanceof ServerInitMessage) {
                ServerId id = ((ServerInitMessage) msg).getId();
                if (!remoteId.equals(id)) {
                    closing = true;
                    log.error(String.format("Server identity does not match expected identity: expectId=%s actualId=%s",
                            remoteId, id));
                    ch.close();
                } else {
                    // Registration comes before the flag is set and before the promise succeeds,
                    // so the manager already knows the connection when listeners of that promise
                    // run.
                    registerConnection(ctx);
                    registered = true;
                    log.info(String.format("Connected to server: ch=%s local=%s remote=%s remoteId=%s", ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()), remoteId));

                    // Signal Application Handshake Success
                    appHandshakeListener.setSuccess();
                }
            } else {
                closing = true;
                log.error(String.format("Initial frame invalid frame: expectId=%s", remoteId));
                ch.close();
            }
            return;
        }

        // Handle Received Messages
        if (msg instanceof AgentMessageWrapperMessage) {
            AgentMessageWrapperMessage m = (AgentMessageWrapperMessage) msg;
            agentCommunicationManager.sendLocally(m.getDestination(), m.getMessage());
        } else if (msg instanceof RelayMessageWrapperMessage) {
            RelayMessageWrapperMessage m = (RelayMessageWrapperMessage) msg;
            agentCommunicationManager.sendLocally(m.getDestination(), m.getMessage());
        } else if (msg instanceof UnknownServerMessage) {
            UnknownServerMessage m = (UnknownServerMessage) msg;
            log.info("Deserialized unimplemented server message type: " + m.getType());
        } else {
            log.info("Deserialized unexpected server message class: " + msg.getClass().getName());
        }
    }

    /**
     * Reports the new connection for remoteId and arranges for the matching destruction event when
     * the channel's close future completes, whatever the cause of the close.
     */
    private void registerConnection(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        S2SClientConnection connection = clientConnectionFactory.create(remoteId, channel);
        agentCommunicationManager.s2sClientConnectionCreated(new S2SClientConnectionCreationEvent(connection));
        channel.closeFuture().addListener(f -> agentCommunicationManager
                .s2sClientConnectionDestroyed(new S2SClientConnectionDestructionEvent(connection)));
    }

    /**
     * Built from the first context's channel and reused afterwards, so later calls ignore which
     * channel their context holds.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromChannel(ctx.channel());
        }
        return recver;
    }

    /**
     * Lazily built like the receive helper, so every later send goes to the first channel seen.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromChannel(ctx.channel());
        }
        return sender;
    }

}
