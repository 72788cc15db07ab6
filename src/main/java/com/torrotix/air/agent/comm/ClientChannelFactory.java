/*
 * Builds a Netty client channel that opens a WebSocket connection to the event endpoint under a
 * server connection path's WebSocket URI. create joins that base URI with a fixed event path and
 * makes a handler for the result. It then configures a Bootstrap on the shared event loop group,
 * storing the server URI, proxy and path as channel attributes, and starts an asynchronous
 * connect. Send and receive helpers are attached to the new channel, and the handler and connect
 * future are wrapped in a ClientChannel.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Holds only the collaborators passed in, so one instance can create any number of channels on the
 * same event loop group.
 */
public class ClientChannelFactory {
    private final EventLoopGroup group;
    private final WebSocketClientHandlerFactory wschFactory;
    private final WebSocketInitializerFactory webSocketInitializerFactory;
    private final SendHelperFactory sendHelperFactory;
    private final RecvHelperFactory recvHelperFactory;

    public ClientChannelFactory(EventLoopGroup group,
            WebSocketClientHandlerFactory wschFactory,
            WebSocketInitializerFactory webSocketInitializerFactory,
            SendHelperFactory sendHelperFactory,
            RecvHelperFactory recvHelperFactory) {
        this.group = Objects.requireNonNull(group);
        this.wschFactory = Objects.requireNonNull(wschFactory);
        this.webSocketInitializerFactory = Objects.requireNonNull(webSocketInitializerFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
    }
    
    /**
     * Returns without waiting for the connect, so whether the connection succeeded is only known
     * through the future held by the returned ClientChannel.
     */
    public ClientChannel create(ServerConnectionPath path) {
        // combine event uri with base uri
        URI eventUri = join(path.getWebSocketURI(), "/agent-api/v1/wss/event");
        
        // The same handler goes to the pipeline initializer and to the returned ClientChannel, so
        // both refer to one instance.
        WebSocketClientHandler wsch = wschFactory.create(eventUri);
        
        Bootstrap bootstrap = new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .attr(UCDAttrKeys.ServerUri, path.getWebSocketURI())
            .attr(UCDAttrKeys.ProxyAddress, path.getProxy())
            .attr(UCDAttrKeys.ServerConnectionPath, path)
            .handler(webSocketInitializerFactory.create(eventUri, path.getProxy(), wsch));
        
        int port = eventUri.getPort();
        if (port == -1) {
            String scheme = eventUri.getScheme();
            port = ("wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ? 443 : 80;
        }
        ChannelFuture connectionFuture = bootstrap.connect(eventUri.getHost(), port);
        // ChannelFuture.channel() returns the channel before the connect completes, which lets the
        // helpers be attached right away.
        Channel channel = connectionFuture.channel();
        channel.attr(UCDAttrKeys.Sender).set(sendHelperFactory.createFromChannel(channel));
        channel.attr(UCDAttrKeys.Recver).set(recvHelperFactory.createFromChannel(channel));
        return new ClientChannel(wsch, connectionFuture);
    }
    
    private URI join(URI base, String path) {
        String baseString = base.toString();
        while(baseString.endsWith("/")) {
            baseString = baseString.substring(0, baseString.length() - 1);
        }
        while(path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            return new URI(baseString + "/" + path);
        }
        catch(URISyntaxException e) {
            // Wraps the syntax error in an unchecked exception so create declares none; the
            // message shows the original base and the already trimmed path.
            throw new RuntimeException(String.format("cannot join URI: uri=%s path=%s", base, path), e);
        }
    }
}
