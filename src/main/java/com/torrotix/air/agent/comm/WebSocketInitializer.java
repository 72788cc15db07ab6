/*
 * Builds the pipeline of each new socket channel for a TLS WebSocket connection to one server URI,
 * going through an HTTP proxy when one is given. Handlers are added in this order: application
 * handshake timeout, proxy (only with an address), TLS, public-key pin check, HTTP codec,
 * aggregator, the client handler, and a final exception handler. Outbound data passes from the
 * client handler through HTTP encoding, TLS and then the proxy tunnel, and inbound bytes take the
 * reverse path.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.proxy.UCDHttpProxyHandler;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeTimeoutHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.util.Objects;

class WebSocketInitializer extends ChannelInitializer<SocketChannel> {
    private final URI uri;
    private final ProxyAddress proxyAddress;
    private final SslContext sslCtx;
    private final WebSocketClientHandler clientHandler;
    private final AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory;
    
    WebSocketInitializer(URI uri, ProxyAddress proxyAddress, SslContext sslCtx,
            WebSocketClientHandler handler,
            AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory) {
        this.uri = Objects.requireNonNull(uri);
        this.sslCtx = Objects.requireNonNull(sslCtx);
        this.clientHandler = Objects.requireNonNull(handler);
        this.agentPublicKeyPinHandlerFactory = Objects.requireNonNull(
                agentPublicKeyPinHandlerFactory);
        // Null means a direct connection, and no proxy handler is added.
        this.proxyAddress = proxyAddress;
    }
    
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        p.addLast(new ApplicationHandshakeTimeoutHandler(
                AgentTimeouts.getInitialRequestMillis()));
        
        if (proxyAddress != null) {
            UCDHttpProxyHandler proxyHandler = new UCDHttpProxyHandler(
                    proxyAddress.getResolvedInetSocketAddress());
            // 0 turns off the proxy handler's own connect timeout, leaving the timeout handler
            // added first with the initial-request limit.
            proxyHandler.setConnectTimeoutMillis(0);
            p.addLast(proxyHandler);
        }

        // Host and port go to the TLS engine as the peer; a URI with no explicit port gives -1
        // here.
        SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), uri.getHost(), uri.getPort());
        // 0 turns off SslHandler's own handshake timeout.
        sslHandler.setHandshakeTimeoutMillis(0);
        p.addLast("SSL", sslHandler);
        // The pin handler is made for the server host from the URI, not the proxy address.
        p.addLast(agentPublicKeyPinHandlerFactory.create(uri.getHost()));
        p.addLast(new HttpClientCodec());
        // Joins the upgrade response into the single FullHttpResponse that channelRead0 expects;
        // content over 8192 bytes makes aggregation fail.
        p.addLast(new HttpObjectAggregator(8192));
        // The same client handler instance given at construction is added to every channel this
        // initializer sets up.
        p.addLast(clientHandler);
        p.addLast(new GenericExceptionHandler());
    }
}
