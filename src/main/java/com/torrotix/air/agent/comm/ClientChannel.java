/*
 * Pairs a connection future with its WebSocketClientHandler, and gives access to the channel and
 * its close, handshake and first-message futures.
 */
package com.torrotix.air.agent.comm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.Objects;

public class ClientChannel {
    private final WebSocketClientHandler handler;
    private final ChannelFuture connectionFuture;

    public ClientChannel(
            WebSocketClientHandler handler,
            ChannelFuture connectionFuture) {
        this.handler = Objects.requireNonNull(handler);
        this.connectionFuture = Objects.requireNonNull(connectionFuture);
    }

    /**
     * The channel comes from the connection future, which holds it even before the connect
     * completes.
     */
    public Channel getChannel() {
        return connectionFuture.channel();
    }

    public ChannelFuture getCloseFuture() {
        return getChannel().closeFuture();
    }

    public ChannelFuture getConnectionFuture() {
        return connectionFuture;
    }

    /**
     * The handshake future, like the first-message future below, is looked up on the handler on
     * every call, using this channel.
     */
    public ChannelFuture getWebSocketHandshakeFuture() {
        return handler.getHandshakeFuture(getChannel());
    }
    
    public ChannelFuture getFirstMessageFuture() {
        return handler.getFirstMessageFuture(getChannel());
    }
}
