/*
 * Sets up each new client socket: it tags the socket with the local and remote server ids and then
 * builds the pipeline. Inbound bytes pass through TLS decryption, the pin handler, HTTP decoding
 * and aggregation, and then reach S2SClientChannelHandler. Outbound writes from that handler go
 * back through the codec and TLS. The idle and write-timeout handlers sit nearest the socket, so
 * they see raw traffic, including TLS records.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class S2SClientChannelInitializer extends ChannelInitializer<SocketChannel> {
    private final URI uri;

    private final ServerId localId;

    private final ServerId remoteId;

    private final SslContext clientSslContext;

    private final S2SClientChannelHandler clientChannelHandler;

    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;

    public S2SClientChannelInitializer(
            URI uri,
            ServerId localId,
            ServerId remoteId,
            SslContext clientSslContext,
            S2SClientChannelHandler clientChannelHandler,
            S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory
    ) {
        this.uri = Objects.requireNonNull(uri);
        this.localId = Objects.requireNonNull(localId);
        this.remoteId = Objects.requireNonNull(remoteId);
        this.clientSslContext = Objects.requireNonNull(clientSslContext);
        this.clientChannelHandler = Objects.requireNonNull(clientChannelHandler);
        this.clientPublicKeyPinHandlerFactory = Objects.requireNonNull(clientPublicKeyPinHandlerFactory);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // The ids are stored as channel attributes before any handler runs, so handlers and logs
        // can read them from the first event on.
        EndpointIdAttrs.setLocalId(ch, localId);
        EndpointIdAttrs.setRemoteId(ch, remoteId);
        final ChannelPipeline p = ch.pipeline();
        p.addLast(new ChannelActivityLogHandler());
        // Idle events feed S2SClientChannelHandler.userEventTriggered: read idle closes the
        // channel and write idle sends NOIDLE. The all-idle timer is disabled by passing 0.
        p.addLast(new IdleStateHandler(
                ServerTimeouts.getWSServerReadIdleMillis(), ServerTimeouts.getWSServerWriteIdleMillis(), 0L, TimeUnit.MILLISECONDS));
        // Netty's WriteTimeoutHandler fails with a WriteTimeoutException and closes the channel
        // when a write does not complete within the long write period.
        p.addLast(new WriteTimeoutHandler(ServerTimeouts.getLongWriteMillis(), TimeUnit.MILLISECONDS));
        // The TLS handler is registered under the name "SSL", so it can be looked up in the
        // pipeline by that name. The URI's host and port are passed to the SSL engine as peer
        // hints.
        p.addLast("SSL", clientSslContext.newHandler(ch.alloc(), uri.getHost(), uri.getPort()));
        // The pin handler sits directly after TLS and is built for this remote id and the URI's
        // host.
        p.addLast(clientPublicKeyPinHandlerFactory.create(remoteId, uri.getHost()));
        p.addLast(new HttpClientCodec());
        // The handler adds HTTP message parts into one response, so the upgrade response reaches
        // the client handler as a FullHttpResponse; content beyond 8192 bytes is rejected.
        p.addLast(new HttpObjectAggregator(8192));
        // This must be the same instance the factory registered promises on, so each channel gets
        // its own handler.
        p.addLast(clientChannelHandler);
        // It is added last, so exceptions that S2SClientChannelHandler forwards end here.
        p.addLast(new GenericExceptionHandler());
    }
}
