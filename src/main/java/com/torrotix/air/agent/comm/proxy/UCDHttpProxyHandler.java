/*
 * Opens a TCP tunnel by sending an HTTP CONNECT request through the proxy. netty's ProxyHandler
 * base class adds the codec, sends the request from newInitialMessage, and passes each decoded
 * response part to handleResponse until it returns true. It then removes the encoder and decoder.
 * The status and headers fields carry the response head across those calls for the one handshake.
 */
package com.torrotix.air.agent.comm.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.proxy.HttpProxyHandler.HttpProxyConnectException;
import io.netty.handler.proxy.ProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Opens a tunnel through an HTTP proxy (or relay) with CONNECT, without authentication, like
 * netty's HttpProxyHandler, and on success also fires a {@link UCDProxyConnectionEvent} holding
 * the headers of the proxy's answer. netty's handler is final and keeps those headers to itself.
 */
public class UCDHttpProxyHandler extends ProxyHandler {
    private static final String PROTOCOL = "http";
    private static final String AUTH_NONE = "none";

    /**
     * A single codec instance is used when adding and when removing, so the same object is taken
     * out of the pipeline.
     */
    private final HttpClientCodec codec = new HttpClientCodec();
    /**
     * Set by the first response head; once it is non-null, a second head is rejected.
     */
    private HttpResponseStatus status;
    private HttpHeaders inboundHeaders;

    public UCDHttpProxyHandler(SocketAddress proxyAddress) {
        super(proxyAddress);
    }

    @Override
    public String protocol() {
        return PROTOCOL;
    }

    @Override
    public String authScheme() {
        return AUTH_NONE;
    }

    @Override
    protected void addCodec(ChannelHandlerContext ctx) throws Exception {
        ChannelPipeline p = ctx.pipeline();
        // A null name lets netty generate one. The codec sits in front of this handler, so it
        // encodes the CONNECT request and decodes the reply before handleResponse sees it.
        p.addBefore(ctx.name(), null, codec);
    }

    @Override
    protected void removeEncoder(ChannelHandlerContext ctx) throws Exception {
        codec.removeOutboundHandler();
    }

    @Override
    protected void removeDecoder(ChannelHandlerContext ctx) throws Exception {
        codec.removeInboundHandler();
        // The emptied codec leaves the pipeline too: the WebSocket handshaker puts its frame
        // encoder at the first HttpClientCodec it finds, which must be the one after SslHandler.
        ctx.pipeline().remove(codec);
    }

    @Override
    protected Object newInitialMessage(ChannelHandlerContext ctx) throws Exception {
        InetSocketAddress raddr = destinationAddress();
        // Destination host example.com, port 443, gives the target "example.com:443". IPv6
        // literals get brackets, and the Host header repeats the same value.
        String hostString = HttpUtil.formatHostnameForHttp(raddr);
        String url = hostString + ":" + raddr.getPort();
        FullHttpRequest req = new DefaultFullHttpRequest(
                HttpVersion.HTTP_1_1, HttpMethod.CONNECT, url, Unpooled.EMPTY_BUFFER, false);
        req.headers().set(HttpHeaderNames.HOST, url);
        return req;
    }

    @Override
    protected boolean handleResponse(ChannelHandlerContext ctx, Object response) throws Exception {
        // Responses arrive in parts, a head and then content ending in LastHttpContent. A full
        // response is both, so both branches run on one message.
        if (response instanceof HttpResponse) {
            if (status != null) {
                throw new HttpProxyConnectException(exceptionMessage("too many responses"), null);
            }
            HttpResponse res = (HttpResponse) response;
            status = res.status();
            inboundHeaders = res.headers();
        }

        boolean finished = response instanceof LastHttpContent;
        if (finished) {
            if (status == null) {
                throw new HttpProxyConnectException(exceptionMessage("missing response"), inboundHeaders);
            }
            // Only exactly 200 opens the tunnel; a 407, for example, throws with the proxy's
            // headers attached.
            if (status.code() != 200) {
                throw new HttpProxyConnectException(exceptionMessage("status: " + status), inboundHeaders);
            }
            ctx.fireUserEventTriggered(new UCDProxyConnectionEvent(
                    protocol(), authScheme(), proxyAddress(), destinationAddress(), inboundHeaders));
        }
        // Returning true tells the base class the handshake succeeded.
        return finished;
    }
}
