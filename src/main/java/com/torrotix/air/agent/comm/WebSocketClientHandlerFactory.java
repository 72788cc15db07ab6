/*
 * Builds one WebSocketClientHandler per server URI, pairing a new version 13 handshaker for that
 * URI with a new frame handler from the supplied factory, while every handler shares the same
 * network info lookup.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentNetworkInfoLookup;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.Objects;

public class WebSocketClientHandlerFactory {
    private final AgentNetworkInfoLookup agentIPLookup;
    private final AgentWebSocketFrameHandlerFactory wsfhFactory;
    
    public WebSocketClientHandlerFactory(AgentNetworkInfoLookup agentIPLookup,
            AgentWebSocketFrameHandlerFactory wsfhFactory) {
        this.agentIPLookup = Objects.requireNonNull(agentIPLookup);
        this.wsfhFactory = Objects.requireNonNull(wsfhFactory);
    }

    public WebSocketClientHandler create(URI uri) {
        // No subprotocol, extensions not allowed, and an empty set of extra request headers.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
        AgentWebSocketFrameHandler frameHandler = wsfhFactory.create();
        
        WebSocketClientHandler handler = new WebSocketClientHandler(
                handshaker, agentIPLookup, frameHandler);
        return handler;
    }

}
