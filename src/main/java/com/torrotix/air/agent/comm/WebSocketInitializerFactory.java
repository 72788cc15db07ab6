/*
 * Holds the client SSL context and pin-handler factory shared by all connections, and combines
 * them with a per-connection URI, optional proxy address and client handler to build a
 * WebSocketInitializer.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;

import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.util.Objects;

public class WebSocketInitializerFactory {
    private final SslContext clientSslContext;
    private final AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory;

    public WebSocketInitializerFactory(
            SslContext clientSslContext, 
            AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory) {
        this.clientSslContext = Objects.requireNonNull(clientSslContext);
        this.agentPublicKeyPinHandlerFactory = Objects.requireNonNull(
                agentPublicKeyPinHandlerFactory);
    }
    
    /**
     * proxyAddress is not checked here; null gives a direct connection, while a null uri or
     * clientHandler makes the constructor throw.
     */
    public WebSocketInitializer create(URI uri, ProxyAddress proxyAddress, 
            WebSocketClientHandler clientHandler) {
        return new WebSocketInitializer(uri, proxyAddress, clientSslContext, clientHandler, 
                agentPublicKeyPinHandlerFactory);
    }
}
