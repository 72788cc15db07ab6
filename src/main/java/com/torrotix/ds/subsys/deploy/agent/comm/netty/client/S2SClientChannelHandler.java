/*
 * Netty inbound handler that drives one client connection. When the channel becomes active it
 * sends the WebSocket upgrade request, and the first message it reads completes that upgrade.
 * Every later text frame goes to the frame listener together with the app-handshake promise. The
 * two handshake promises are shared with S2SClientChannel, either side may create them first, and
 * the synchronized trySet methods keep exactly one of each. Idle events either close a silent
 * connection or send a NOIDLE keep-alive. Exceptions are passed on down the pipeline and fail any
 * handshake promise that is still pending.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Handles handshakes and messages
 */
public class S2SClientChannelHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger log = Logger.getLogger(S2SClientChannelHandler.class);

    private final Handshaker handshaker;

    private final S2SClientFrameListener frameHandler;

    private final SendHelperFactory sendHelperFactory;

    /**
     * The sender is created lazily by getSender on first use and then reused; only the writer-idle
     * path uses it.
     */
    private SendHelper sender;

    /**
     * These fields are volatile so that the unlocked reads in the get…Promise methods see a
     * promise set on another thread, such as S2SClientChannelFactory's caller.
     */
    private volatile ChannelPromise websocketHandshakePromise;

    private volatile ChannelPromise appHandshakePromise;

    /**
     * This is a thin wrapper over Netty's handshaker, so that the package-private constructor can
     * take a replacement without a real WebSocketClientHandshaker.
     */
    static class Handshaker {
        private final WebSocketClientHandshaker handshaker;

        Handshaker(WebSocketClientHandshaker handshaker) {
            this.handshaker = Objects.requireNonNull(handshaker);
        }

        void handshake(Channel ch) {
            handshaker.handshake(ch);
        }

        boolean isHandshakeComplete() {
            return handshaker.isHandshakeComplete();
        }

        void finishHandshake(Channel ch, FullHttpResponse msg) {
            handshaker.finishHandshake(ch, msg);
        }

    }

    public S2SClientChannelHandler(WebSocketClientHandshaker handshaker,
                                   S2SClientFrameListener frameHandler,
                                   SendHelperFactory sendHelperFactory) {
        this(new Handshaker(handshaker), frameHandler, sendHelperFactory);
    }

    S2SClientChannelHandler(Handshaker handshaker,
                            S2SClientFrameListener frameHandler,
                            SendHelperFactory sendHelperFactory) {
        this.handshaker = Objects.requireNonNull(handshaker);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.frameHandler = Objects.requireNonNull(frameHandler);
    }

    /**
     * The first writer wins: if a promise is already set, the argument is ignored and the existing
     * one is returned, so callers must use the returned promise, not the one they passed in.
     */
    public synchronized ChannelPromise trySetWebsocketHandshakePromise(ChannelPromise websocketHandshakePromise) {
        if (this.websocketHandshakePromise != null) {
            return this.websocketHandshakePromise;
        }
        this.websocketHandshakePromise = websocketHandshakePromise;
        return websocketHandshakePromise;
    }

    public synchronized ChannelPromise trySetAppHandshakePromise(ChannelPromise appHandshakePromise) {
        if (this.appHandshakePromise != null) {
            return this.appHandshakePromise;
        }
        this.appHandshakePromise = appHandshakePromise;
        return appHandshakePromise;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The upgrade request goes out as soon as the channel is active; its response comes back
        // through channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("WebSocket Client disconnected");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            final IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // READER_IDLE means nothing was received for the read-idle period, so the connection
            // is closed.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE && handshaker.isHandshakeComplete()) {
                log.debug("Sending NOIDLE");
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
        }
        else {
            // Other events are forwarded so that later handlers still see them.
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        if (!handshaker.isHandshakeComplete()) {
            // Before the upgrade completes, the only expected message is the aggregated HTTP
            // response. A different type fails the cast, and an invalid upgrade response makes
            // finishHandshake throw; either way the exception reaches exceptionCaught, which fails
            // both promises.
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            getWebsocketHandshakePromise(ctx).setSuccess();
            frameHandler.websocketHandshakeComplete(ctx);
            return;
        }

        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse)msg;
            // After the upgrade, another HTTP response is out of protocol. Throwing sends it to
            // exceptionCaught, failing any promise that is still pending.
            throw new IllegalStateException("Unexpected FullHttpResponse: status=" + response.status());
        }

        WebSocketFrame frame = (WebSocketFrame) msg;

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    PinAttrs.getPeerName(ch),
                    frame.getClass().getSimpleName()
            ));
        }

        // Only text frames are handed on. Binary frames and control frames such as ping and close
        // are logged and dropped.
        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(ctx, (TextWebSocketFrame) frame, getAppHandshakePromise(ctx));
        }
        else {
            log.info("Received unimplemented websocket frame type: " + frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is forwarded first so GenericExceptionHandler still sees it. tryFailure
        // does nothing on a promise that has already completed, so an error after a successful
        // handshake leaves that promise succeeded.
        ctx.fireExceptionCaught(cause);
        getWebsocketHandshakePromise(ctx).tryFailure(cause);
        getAppHandshakePromise(ctx).tryFailure(cause);
    }

    ChannelPromise getWebsocketHandshakePromise(ChannelHandlerContext ctx) {
        // This is the fast path, with no lock. If no promise is set yet, one is made from ctx and
        // passed through trySet, and whichever promise won is returned.
        ChannelPromise promise = websocketHandshakePromise;
        if (promise == null) {
            promise = trySetWebsocketHandshakePromise(ctx.newPromise());
        }
        return promise;
    }

    ChannelPromise getAppHandshakePromise(ChannelHandlerContext ctx) {
        ChannelPromise promise = appHandshakePromise;
        if (promise == null) {
            promise = trySetAppHandshakePromise(ctx.newPromise());
        }
        return promise;
    }

    /**
     * Returns null until one of the setters or getters has created the promise.
     */
    ChannelFuture getWebsocketHandshakeFuture() {
        return websocketHandshakePromise;
    }

    ChannelFuture getAppHandshakeFuture() {
        return appHandshakePromise;
    }

    private SendHelper getSender(ChannelHandlerContext ctx) {
        SendHelper sender = this.sender;
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
            this.sender = sender;
        }
        return sender;
    }
}
