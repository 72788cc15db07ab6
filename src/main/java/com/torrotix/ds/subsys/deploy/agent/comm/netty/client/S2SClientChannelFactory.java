/*
 * Opens an outgoing WebSocket-over-TLS connection to another server and returns an
 * S2SClientChannel that tracks its stages. create derives the event endpoint URI and builds a new
 * channel handler for it. It installs that handler, together with the SSL context and the pin
 * handler factory, through S2SClientChannelInitializer, then starts a non-blocking connect on the
 * given worker group. Finally it registers handshake promises on the handler and bundles them with
 * the connect future. The factory holds only final collaborators, so one instance can build many
 * connections.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.log4j.Logger;

public class S2SClientChannelFactory {
    private static final Logger log = Logger.getLogger(S2SClientChannelFactory.class);

    private final S2SClientChannelHandlerFactory clientChannelHandlerFactory;

    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;

    private final SslContext clientSslContext;

    public S2SClientChannelFactory(S2SClientChannelHandlerFactory clientChannelHandlerFactory,
                                   S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory,
                                   SslContext clientSslContext) {
        this.clientChannelHandlerFactory = Objects.requireNonNull(clientChannelHandlerFactory);
        this.clientPublicKeyPinHandlerFactory = Objects.requireNonNull(clientPublicKeyPinHandlerFactory);
        this.clientSslContext = Objects.requireNonNull(clientSslContext);
    }

    public S2SClientChannel create(
            ServerId localId,
            ServerId remoteId,
            URI uri,
            EventLoopGroup workerGroup
    ) {
        URI eventUri = join(uri, "/agent-api/v1/wss/server-event");

        // Each connection gets its own handler, because the handler holds that connection's
        // handshake state and promises.
        S2SClientChannelHandler clientChannelHandler = clientChannelHandlerFactory.create(
                remoteId,
                eventUri
        );

        Bootstrap b = new Bootstrap();
        b.group(workerGroup)
         .channel(NioSocketChannel.class)
         .handler(new S2SClientChannelInitializer(eventUri, localId, remoteId, clientSslContext,
                 clientChannelHandler, clientPublicKeyPinHandlerFactory));

        // The connect is asynchronous: it returns at once with a future, and the channel it
        // carries already exists, so the next lines can create promises on it.
        ChannelFuture connectFuture = b.connect(
                eventUri.getHost(),
                eventUri.getPort() != -1 ? eventUri.getPort() : 443);
        Channel ch = connectFuture.channel();

        log.info(String.format("Connecting to server: ch=%s uri=%s remoteId=%s", ch.id(), uri, remoteId));

        // The handler may already have created its own promise if the event loop got ahead of this
        // thread, for example through exceptionCaught. trySet returns whichever promise was set
        // first, so this caller and the handler always share one promise per stage.
        ChannelPromise webSocketHandshakePromise = clientChannelHandler.trySetWebsocketHandshakePromise(ch.newPromise());
        ChannelPromise appHandshakePromise = clientChannelHandler.trySetAppHandshakePromise(ch.newPromise());

        return new S2SClientChannel(
                connectFuture,
                webSocketHandshakePromise,
                appHandshakePromise);
    }

    /**
     * Join paths '/', e.g.,
     * join('http://example.com', '/foo') -> 'http://example.com/foo'
     * join('http://example.com/', '/foo') -> 'http://example.com/foo'
     * join('http://example.com', 'foo') -> 'http://example.com/foo'
     * join('http://example.com/', 'foo') -> 'http://example.com/foo'
     * join('http://example.com/foo', 'bah') -> 'http://example.com/foo/bah'
     * join('http://example.com/foo', '/bah') -> 'http://example.com/foo/bah'
     */
    private URI join(URI uri, String uriPathToJoin) {
        String stringUri = uri.toString();
        while (stringUri.endsWith("/")) {
            stringUri = stringUri.substring(0, stringUri.length() - 1);
        }
        String nextPath = uriPathToJoin;
        while (nextPath.startsWith("/")) {
            nextPath = nextPath.substring(1);
        }
        stringUri = stringUri + "/" + nextPath;

        try {
            return new URI(stringUri);
        }
        catch (URISyntaxException e) {
            // The checked URISyntaxException is wrapped unchecked, so create needs no throws
            // clause.
            throw new RuntimeException(String.format("cannot join URI: uri=%s path=%s", uri, nextPath), e);
        }
    }
}
