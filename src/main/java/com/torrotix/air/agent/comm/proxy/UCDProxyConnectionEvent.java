package com.torrotix.air.agent.comm.proxy;

import io.netty.handler.codec.http.HttpHeaders;

import java.net.SocketAddress;

/**
 * Fired down the pipeline when an HTTP proxy has opened the tunnel to the server. Unlike netty's
 * ProxyConnectionEvent it carries the headers of the proxy's answer, through which a relay names
 * itself (X-UCD-Relay-ID).
 */
public final class UCDProxyConnectionEvent {
    private final String protocol;
    private final String authScheme;
    private final SocketAddress proxyAddress;
    private final SocketAddress destinationAddress;
    private final HttpHeaders responseHeaders;

    public UCDProxyConnectionEvent(
            String protocol,
            String authScheme,
            SocketAddress proxyAddress,
            SocketAddress destinationAddress,
            HttpHeaders responseHeaders) {
        this.protocol = protocol;
        this.authScheme = authScheme;
        this.proxyAddress = proxyAddress;
        this.destinationAddress = destinationAddress;
        this.responseHeaders = responseHeaders;
    }

    public String protocol() {
        return protocol;
    }

    public String authScheme() {
        return authScheme;
    }

    public <T extends SocketAddress> T proxyAddress() {
        @SuppressWarnings("unchecked")
        T a = (T) proxyAddress;
        return a;
    }

    public <T extends SocketAddress> T destinationAddress() {
        @SuppressWarnings("unchecked")
        T a = (T) destinationAddress;
        return a;
    }

    /**
     * The headers of the proxy's CONNECT answer; null if there were none.
     */
    public HttpHeaders responseHeaders() {
        return responseHeaders;
    }

    @Override
    public String toString() {
        return String.format("UCDProxyConnectionEvent(%s, %s, %s => %s)",
                protocol, authScheme, proxyAddress, destinationAddress);
    }
}
