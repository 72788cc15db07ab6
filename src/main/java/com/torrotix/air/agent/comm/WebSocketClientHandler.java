/*
 * Drives the client side of one WebSocket connection on a Netty channel. When the channel connects
 * it sends the upgrade request, and the first inbound message, the aggregated HTTP response,
 * finishes the handshake, records the local IP, completes the handshake promise and tells the
 * frame handler. After that, text frames go to the frame handler, pings get pongs and a close
 * frame closes the channel. Idle events close the channel or send a keep-alive, proxy events store
 * a valid relay ID on the channel for the init message, and errors fail the handshake promise if
 * it is still pending.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.comm.proxy.UCDProxyConnectionEvent;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Handler for establishing a WebSocket connection in client mode.
 */
class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
    
    private final static Logger log = Logger.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final AgentNetworkInfoLookup agentIPLookup;
    private final AgentWebSocketFrameHandler frameHandler;
    /**
     * Created lazily by getHandshakeFuture, so callers waiting for the handshake and the event
     * loop that completes or fails it share one promise.
     */
    private ChannelPromise handshakeFuture;
    /**
     * Read from the channel's Sender attribute on first use; while that attribute is null, each
     * call reads it again.
     */
    private SendHelper sender;

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker,
            AgentNetworkInfoLookup agentIPLookup, AgentWebSocketFrameHandler frameHandler) {
        this.handshaker = Objects.requireNonNull(handshaker);
        this.agentIPLookup = Objects.requireNonNull(agentIPLookup);
        this.frameHandler = Objects.requireNonNull(frameHandler);
    }

    /**
     * Synchronized so that two first callers cannot create two promises; the channel argument is
     * used only when no promise exists yet, and every later call returns the same one.
     */
    synchronized ChannelPromise getHandshakeFuture(Channel ch) {
        if (handshakeFuture != null) {
            return handshakeFuture;
        }
        return handshakeFuture = ch.newPromise();
    }
    
    ChannelPromise getFirstMessageFuture(Channel ch) {
        return frameHandler.getFirstMessageFuture(ch);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The upgrade request goes out as soon as the channel is active, and its response is
        // handled by the first call to channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("WebSocket client disconnected");
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // READER_IDLE means nothing was read for the configured period, so the connection is
            // treated as dead; WRITER_IDLE only means nothing was sent, so a NOIDLE message keeps
            // the link busy.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                log.debug("Sending NOIDLE");
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            // Idle events stop here and are not passed on, unlike proxy and other events, which
            // reach super.userEventTriggered.
            return;
        }
        else if (evt instanceof UCDProxyConnectionEvent) {
            UCDProxyConnectionEvent connEvt = (UCDProxyConnectionEvent) evt;
            HttpHeaders headers = connEvt.responseHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers) {
                    log.info(String.format("Proxy response header: %s=%s", e.getKey(), e.getValue()));
                }
                
                // With no header the attribute stays unset, and an invalid value is only logged;
                // in both cases ProxyRelayId stays null and the init message carries no relay
                // info.
                String id = headers.get("X-UCD-Relay-ID");
                if (id != null) {
                    if (!RelayId.isRelayId(id)) {
                        log.warn("Proxy reported invalid relay ID: relayId=" + id);
                    }
                    else {
                        RelayId relayId = new RelayId(id);
                        ctx.channel().attr(UCDAttrKeys.ProxyRelayId).set(relayId);
                    }
                }
            }
        }
        
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // Until the handshake is complete, the message is cast to FullHttpResponse, which
        // HttpObjectAggregator produces from the upgrade response.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            
            // record the local address used for this connection
            agentIPLookup.setIp(((InetSocketAddress) ch.localAddress()).getAddress().getHostAddress());
            
            // The promise succeeds before the frame handler hears of the handshake, so waiters are
            // released first.
            getHandshakeFuture(ch).setSuccess();
            frameHandler.handshakeComplete(ctx);
            return;
        }

        // Once upgraded, an HTTP response is unexpected; the exception goes to exceptionCaught,
        // where the handshake promise is already done.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.status()
                    + ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (log.isDebugEnabled()) {
        	log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s", 
        	        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch),
        	        frame.getClass().getSimpleName()));
        }
        
        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(ctx, (TextWebSocketFrame) frame);
        } else if (frame instanceof PingWebSocketFrame) {
            // The pong reuses the ping's buffer, and SimpleChannelInboundHandler releases the ping
            // after channelRead0 returns, so the extra reference keeps the buffer alive until the
            // pong is written.
            frame.content().retain();
            write(ctx, new PongWebSocketFrame(frame.content()));
        } else if (frame instanceof PongWebSocketFrame) {
            // noop
        } else if (frame instanceof CloseWebSocketFrame) {
            ctx.close();
        } else { // BinaryWebSocketFrame, ContinuationWebSocketFrame
            log.info("Received unimplemented websocket frame type: "
                    + frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The cause is passed on first; the promise is failed only while pending, so an error
        // after a successful handshake leaves it succeeded.
        ctx.fireExceptionCaught(cause);
        
        ChannelPromise handshakeFuture = getHandshakeFuture(ctx.channel());
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
    }
    
    private void write(ChannelHandlerContext ctx, Object msg) {
        // A failed write fires its exception into the pipeline and closes the channel.
        ctx.writeAndFlush(msg)
                .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }
    
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = ctx.channel().attr(UCDAttrKeys.Sender).get();
        }
        return sender;
    }
}
