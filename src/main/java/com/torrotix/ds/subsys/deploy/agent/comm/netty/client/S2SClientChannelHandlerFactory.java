/*
 * Builds the per-connection S2SClientChannelHandler from a Netty WebSocket client handshaker for
 * the given URI and a frame listener made for the remote server id. The shared SendHelperFactory
 * is passed to every handler. Each call returns a new handler, because handlers carry one
 * connection's handshake state and promises.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.Objects;

public class S2SClientChannelHandlerFactory {
    private final S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory;

    private final SendHelperFactory sendHelperFactory;

    public S2SClientChannelHandlerFactory(
            S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory,
            SendHelperFactory sendHelperFactory
    ) {
        this.outboundServerConnectionFrameListenerFactory = Objects.requireNonNull(outboundServerConnectionFrameListenerFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }

    public S2SClientChannelHandler create(
            ServerId remoteId,
            URI uri
    ) {
        // The handshaker uses WebSocket version 13 with no subprotocol, extensions not allowed,
        // and an empty set of extra headers.
        WebSocketClientHandshaker wsClientHandshaker = WebSocketClientHandshakerFactory.newHandshaker(
                uri,
                WebSocketVersion.V13,
                null,
                false,
                new DefaultHttpHeaders()
        );
        S2SClientFrameListener frameListener =
                outboundServerConnectionFrameListenerFactory.create(remoteId);

        return new S2SClientChannelHandler(
                wsClientHandshaker,
                frameListener,
                sendHelperFactory);
    }
}
