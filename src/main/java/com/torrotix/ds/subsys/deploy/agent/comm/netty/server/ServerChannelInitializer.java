/*
 * Builds the inbound pipeline for each accepted socket and records the local server id on the
 * channel. Inbound data passes through the handlers in the order they are added: handshake
 * timeout, activity logging, write timeout, TLS, public-key pin, HTTP decoding, the switch
 * handler, and a final generic exception handler. If setup fails the channel is closed and the
 * error rethrown; exceptions that reach this initializer are logged and the channel closed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeTimeoutHandler;
import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerChannelInitializer
extends ChannelInitializer<SocketChannel> {

    private static final Logger log =
            Logger.getLogger(ServerChannelInitializer.class);

    /**
     * Name of the SSL handler in the channel pipeline.
     */
    public static final String SSL_HANDLER = "SSL";

    private final ServerId localId;
    private final SslHandlerFactory sslHandlerFactory;
    private final ServerSwitchHandlerFactory switchHandlerFactory;
    private final ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory;
    private final AttrHelper attrHelper;

    public ServerChannelInitializer(
            ServerId localId,
            SslHandlerFactory sslHandlerFactory,
            ServerSwitchHandlerFactory switchHandlerFactory,
            ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory,
            AttrHelper attrHelper) {
        this.localId = Objects.requireNonNull(localId);
        this.sslHandlerFactory = Objects.requireNonNull(sslHandlerFactory);
        this.switchHandlerFactory = Objects.requireNonNull(switchHandlerFactory);
        this.publicKeyPinHandlerFactory = Objects.requireNonNull(publicKeyPinHandlerFactory);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // If something goes wrong in this method, then close the channel
        // and rethrow. Otherwise let things proceed and it will be closed
        // by one of the handlers as appropriate.
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "New connection to ac2017 port: ch=%s local={%s} remote={%s}",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress())));
            }
            // The id is stored before any handler is added, so every later handler can read it
            // from the channel.
            attrHelper.setLocalId(ch, localId);

            ChannelPipeline p = ch.pipeline();

            // TCP connect to app handshake complete
            long initialRequestMillis = ServerTimeouts.getInitialRequestMillis();
            p.addLast(new ApplicationHandshakeTimeoutHandler(initialRequestMillis));

            p.addLast(new ChannelActivityLogHandler());

            // Don't block any channel writes for longer than this period
            p.addLast(new WriteTimeoutHandler(
                    ServerTimeouts.getLongWriteMillis(),
                    TimeUnit.MILLISECONDS));

            // Disable the TLS handshake timeout
            SslHandler sslHandler = sslHandlerFactory.create(ch.alloc());
            // In Netty, 0 turns off SslHandler's own handshake timer, so the
            // ApplicationHandshakeTimeoutHandler added above bounds the TLS handshake as part of
            // its wider span.
            sslHandler.setHandshakeTimeoutMillis(0);
            // Registered under SSL_HANDLER so other code can find this handler in the pipeline by
            // name.
            p.addLast(SSL_HANDLER, sslHandler);

            // The pin handler comes after the SSL handler, so inbound events reach it only after
            // TLS processing.
            p.addLast(publicKeyPinHandlerFactory.create());

            // Decode HTTP
            p.addLast(new HttpServerCodec());

            // Added after the HTTP codec, so it receives decoded HTTP messages.
            p.addLast(switchHandlerFactory.create());

            // Handles exceptions not handled by earlier handlers
            p.addLast(new GenericExceptionHandler());
        }
        catch (Throwable t) {
            // If close itself fails, that failure is attached to the original throwable as
            // suppressed, so the original cause is the one rethrown.
            try {
                ch.close();
            }
            catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
    }

    /**
     * ChannelInitializer normally leaves the pipeline once initChannel finishes, so this mostly
     * sees failures that occur while the initializer is still installed.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Exceptions caught here are probably not handled by any other
        // handler in the channel pipeline.
        try {
            log.error("Connection to wss port failed: " + ctx.channel().remoteAddress(), cause);
        } finally {
            // It is possible for an exception to pass through the entire pipeline
            // without closing the channel. Make sure it gets closed since it
            // will be useless.
            ctx.close();
        }
    }
}
