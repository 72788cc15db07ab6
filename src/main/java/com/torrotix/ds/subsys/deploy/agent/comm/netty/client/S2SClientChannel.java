/*
 * Bundles the futures that mark each stage of one outgoing connection: the TCP connect, the
 * WebSocket upgrade, the application handshake and the channel's close. Callers attach listeners
 * to these stages. The close future is reached through the connect future's channel, which exists
 * as soon as the connect starts, so close listeners can be added before the connection completes.
 * Under Netty's ChannelFuture contract, a listener added after a future has completed runs at
 * once.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Objects;

public class S2SClientChannel {
    private final ChannelFuture connectFuture;

    private final ChannelFuture webSocketHandshakeFuture;

    private final ChannelFuture appHandshakeFuture;

    public S2SClientChannel(ChannelFuture connectFuture, ChannelFuture webSocketHandshakeFuture,
                            ChannelFuture appHandshakeFuture) {
        // All three futures are required, so a null fails here with a NullPointerException rather
        // than later, when a listener is attached.
        this.connectFuture = Objects.requireNonNull(connectFuture);
        this.webSocketHandshakeFuture = Objects.requireNonNull(webSocketHandshakeFuture);
        this.appHandshakeFuture = Objects.requireNonNull(appHandshakeFuture);
    }

    public void addConnectListener(ChannelFutureListener listener) {
        getConnectFuture().addListener(listener);
    }

    public void addWebSocketHandshakeListener(ChannelFutureListener listener) {
        getWebSocketHandshakeFuture().addListener(listener);
    }

    /**
     * This fires whenever the channel closes, whether or not any handshake stage succeeded.
     */
    public void addCloseListener(ChannelFutureListener listener) {
        getCloseFuture().addListener(listener);
    }

    public void addAppHandshakeListener(ChannelFutureListener listener) {
        getAppHandshakeFuture().addListener(listener);
    }

    /**
     * Bootstrap.connect creates the channel before the connection completes, so this is available
     * even while the connect is still pending.
     */
    private Channel getChannel() {
        return connectFuture.channel();
    }

    private ChannelFuture getConnectFuture() {
        return connectFuture;
    }

    private ChannelFuture getWebSocketHandshakeFuture() {
        return webSocketHandshakeFuture;
    }

    private ChannelFuture getAppHandshakeFuture() {
        return appHandshakeFuture;
    }

    private ChannelFuture getCloseFuture() {
        return getChannel().closeFuture();
    }
}
