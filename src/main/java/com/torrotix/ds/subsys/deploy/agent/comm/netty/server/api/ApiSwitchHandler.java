/*
 * Routes each HTTP request arriving on an agent-communication channel to its own chain of Netty
 * handlers, and decides after each response whether the connection stays open. For each request,
 * channelRead records the request details, validates the request through an ApiPathHelper and
 * splices the chosen chain into the pipeline right behind this handler. It then forwards the
 * request and its content to that chain. The ApiPathHandler callbacks choose the chain. On the
 * outbound side, write watches the response status; once the final content is written, it removes
 * the chain and either closes the channel or starts a keep-alive timer that closes an idle
 * connection. Identity and validity failures are answered here directly with 401 or 400 JSON
 * errors.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import static com.torrotix.air.devilfish.agentcomm.ACLoggers.formatSocketAddress;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.TimeoutTimer;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AbstractApiPathHandler;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiValidityException;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Keeps per-request state in plain fields, so each channel needs its own instance;
 * prepareForRequest resets that state for each new request.
 */
public class ApiSwitchHandler extends ChannelDuplexHandler {
    private final static Logger log = Logger.getLogger(ApiSwitchHandler.class);

    private final ApiHandlerChainFactory apiHandlerChainFactory;
    private final ProtocolSerializer serializer;
    private final AttrHelper attrHelper;
    private final TimeoutTimerFactory timerFactory;
    private final ApiPathHelperFactory apiPathHandlerFactory;
    /**
     * Handlers spliced in for the request in progress; null means no request is in progress. An
     * ApiPathHandler callback sets it, and removeHandlers clears it after the final response write
     * completes.
     */
    private List<ChannelHandler> currentHandlers;
    /**
     * Listener added to every outbound write: CLOSE_ON_FAILURE by default, and CLOSE once the
     * final response is known to end the connection.
     */
    private ChannelFutureListener closeHandler;
    /**
     * Once true, inbound messages are released without being forwarded and no new request is
     * started; it is never reset.
     */
    private boolean closingChannel;
    /**
     * True after this handler has answered a request itself, so the rest of that request's body is
     * dropped instead of reaching a chain; cleared when the next request gets a chain.
     */
    private boolean discardContent;
    /**
     * Makes the remote identity check run only on the first inbound message.
     */
    private boolean channelRemoteIdSet;
    private boolean clientRequestingKeepAlive;
    private boolean clientExpects100Continue;
    private boolean requestPossiblyLarge;
    /**
     * Number of requests started on this channel, logged as n.
     */
    private long requestCounter;
    private String requestMethod;
    private String requestPath;
    private UUID requestId;
    private int requestAttempt;
    /**
     * Status code of the latest response seen, 0 until one is written; the close decision depends
     * on it.
     */
    private int responseStatus;
    private TimeoutTimer keepAliveTimer;
    /**
     * Makes the handshake-complete event fire only for the first request.
     */
    private boolean initialRequestReceived;
    
    public ApiSwitchHandler(ApiHandlerChainFactory apiHandlerChainFactory,
            ProtocolSerializer serializer, AttrHelper attrHelper,
            TimeoutTimerFactory timerFactory,
            ApiPathHelperFactory apiPathHandlerFactory) {
        this.apiHandlerChainFactory = Objects.requireNonNull(apiHandlerChainFactory);
        this.serializer = Objects.requireNonNull(serializer);
        this.attrHelper = Objects.requireNonNull(attrHelper);
        this.timerFactory = Objects.requireNonNull(timerFactory);
        this.apiPathHandlerFactory = Objects.requireNonNull(apiPathHandlerFactory);
    }
    
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // The timer is bound to the channel, which is known only once the handler is in a
        // pipeline, so it is created here rather than in the constructor.
        keepAliveTimer = timerFactory.create(ctx.channel());
    }
    
    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // Marks the channel as closing when a close passes through this handler, so reads still
        // queued are dropped instead of starting or feeding a request.
        closingChannel = true;
        super.close(ctx, promise);
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Stops a pending idle close once the connection is gone.
        cancelKeepAliveTimer();
        super.channelInactive(ctx);
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Every path ends by releasing msg in the finally block. When msg is forwarded it is
        // retained first, so the next handler receives it with the reference it had on arrival;
        // when it is dropped, the release frees it. Exceptions, including URISyntaxException from
        // a malformed URI, reach the pipeline after this release.
        try {
            final Channel ch = ctx.channel();
            HttpRequest request = null;
            if (msg instanceof HttpRequest) {
                request = (HttpRequest) msg;
            }
            
            // Runs before the request checks so that a channel without a remote identity gets its
            // 401 and closingChannel is set, which makes the block below skip the request.
            checkChannelIdentitySet(ctx);
            
            if (!closingChannel && (request != null)) {
                // Handlers are removed only after the previous response's final write completes,
                // so a request that arrives before then, such as a pipelined one, is rejected.
                if (currentHandlers != null) {
                    throw new RuntimeException("request already in progress: ch=" + ch.id());
                }
                
                final HttpRequestHelper helper = new HttpRequestHelper(request);
                requestId = helper.safeGetRequestId();
                requestAttempt = helper.safeGetRequestAttempt();
                
                // Method and path come from the client and go into log lines and error messages,
                // so they are escaped; only the URI path is kept, without the query string.
                requestMethod = StringUtil.escapeJava(request.method().name());
                requestPath = StringUtil.escapeJava(new URI(request.uri()).getPath());
                requestCounter++;
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Starting request: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                            ch.id(),
                            formatSocketAddress(ch.localAddress()),
                            formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getFormattedRemoteId(ctx),
                            requestCounter,
                            requestId,
                            requestAttempt,
                            requestMethod,
                            requestPath));
                }
                
                // Resets per-request state before validation, because the 401 and 400 paths below
                // read clientRequestingKeepAlive and responseStatus to decide whether to close.
                prepareForRequest(ctx, request);
                
                final ApiPathHelper apiPathHelper = apiPathHandlerFactory.create(ctx, request);
                try {
                    apiPathHelper.analyzeRequestValidity();
                } catch (ApiValidityException e) {
                    // Identity failures always end the connection; other validity failures get a
                    // 400 and may keep it open.
                    if (e.isCauseIdentityValidity()) {
                        log.error(String.format("Client identity invalid: %s: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                                e.getMessage(), ch.id(), formatSocketAddress(ch.localAddress()),
                                formatSocketAddress(ch.remoteAddress()), attrHelper.getFormattedRemoteId(ctx),
                                requestCounter, requestId, requestAttempt, requestMethod, requestPath));
                        if (log.isDebugEnabled()) {
                            log.debug("Stack trace for previous error", e);
                        }
                        closeWith401UnauthorizedResponse(ctx);
                    } else {
                        handleBadRequest(ctx, e);
                    }
                    // No chain was added, so this request's content falls into the discard path
                    // below.
                    return;
                }
                // The helper calls back an ApiPathHandler method for the route. Each of those
                // methods sets currentHandlers, except onUnimplementedApi, which throws.
                apiPathHelper.handleApiPath(new ApiPathHandler(ctx));
                if (currentHandlers == null) {
                    throw new RuntimeException(String.format(
                            "no handler chain: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                            ch.id(),
                            formatSocketAddress(ch.localAddress()),
                            formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getFormattedRemoteId(ctx),
                            requestCounter,
                            requestId,
                            requestAttempt,
                            requestMethod,
                            requestPath));
                }
                // Read only after a valid route is found. It stays false for requests rejected
                // above, so a 400 for those never triggers the large-request close rule.
                requestPossiblyLarge = apiPathHelper.isPossiblyLargeRequest();
                
                // Leaves the discard mode that a previously rejected request may have set, so this
                // request's body is forwarded.
                discardContent = false;
                int i = 0;
                final String base = ctx.name();
                String prev = base;
                // Each handler is added after the previous one, which keeps list order right
                // behind this handler. For a context named api, a two-handler chain becomes
                // api-sub-0 then api-sub-1, and messages this handler forwards reach the chain
                // first.
                for (ChannelHandler h : currentHandlers) {
                    final String name = base + "-sub-" + i;
                    if (log.isDebugEnabled()) {
                        log.debug("Adding handler " + name + ": " +
                                h.getClass().getName());
                    }
                    final ChannelPipeline pipeline = ctx.pipeline();
                    pipeline.addAfter(prev, name, h);
                    i++;
                    prev = name;
                }
            }
            
            if (msg instanceof HttpContent) {
                // Content with no request in progress is an error, unless it belongs to a request
                // being discarded or the channel is closing.
                if (!closingChannel && !discardContent && (currentHandlers == null)) {
                    throw new RuntimeException("no request in progress: ch=" +
                            ch.id());
                }
            }
            
            // The HttpRequest itself is forwarded as well, after its chain is in place, so the
            // first chain handler sees the request before its content.
            if (!closingChannel && !discardContent) {
                ReferenceCountUtil.retain(msg);
                ctx.fireChannelRead(msg);
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }
    
    /**
     * Sees every outbound message written by handlers after this one, including the spliced chain.
     * Writes started from this handler's own context, such as the 401 and 400 responses, bypass
     * it.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            throws Exception {
        final Channel ch = ctx.channel();
        
        if (msg instanceof HttpResponse) {
            // at least early in the request lifecycle... can still 100 continue
            // then a 200
            final HttpResponse response = (HttpResponse)msg;
            responseStatus = response.status().code();
            // The status must be recorded before this call because the close decision depends on
            // it. The header is set while the headers can still be encoded, so the client learns
            // the connection will close.
            addConnectionCloseHeaderBasedOnResponseStatus(response);
        }
        
        // Writes that are not final close only on failure; the final write may switch this to
        // CLOSE below.
        closeHandler = ChannelFutureListener.CLOSE_ON_FAILURE;
        
        if (msg instanceof LastHttpContent) {
            if (msg instanceof HttpResponse && is1xxInformationalStatus()) {
                /* 1xx responses (e.g. 100 Continue) are intermediate. Wait
                 * until the next non-informational response for it to be the
                 * actual request response. */
                promise.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                promise.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                ctx.write(msg, promise);
                return;
            }
            
            // The close decision is made only when the last piece of a non-informational response
            // is written.
            setCloseHandlerBasedOnResponseStatus();
            
            logRequestComplete(ch);
            
            // Captured now because closeHandler is a field that a later write could change before
            // this promise completes.
            final boolean needKeepAliveTimer = (closeHandler != ChannelFutureListener.CLOSE);
            // The chain stays in place for the whole response and is removed only once the final
            // write succeeds or fails. The idle timer starts only after a successful write on a
            // connection that stays open.
            promise.addListener(future -> {
                removeHandlers(ctx);
                if (future.isSuccess() && needKeepAliveTimer) {
                    startKeepAliveTimer(ctx);
                }
            });
        }
        
        // FIRE_EXCEPTION_ON_FAILURE passes write failures into the pipeline as exceptions.
        // closeHandler closes the channel on failure, or always for a closing final write.
        promise.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        promise.addListener(closeHandler);
        
        ctx.write(msg, promise);
    }
    
    /**
     * The status is printed zero-padded, so a response logged before any status is recorded shows
     * 000.
     */
    private void logRequestComplete(final Channel ch) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Finished request: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s} status=%03d",
                    ch.id(),
                    formatSocketAddress(ch.localAddress()),
                    formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getFormattedRemoteId(ch),
                    requestCounter,
                    requestId,
                    requestAttempt,
                    requestMethod,
                    requestPath,
                    responseStatus));
        }
    }
    
    /**
     * Sets closingChannel and discardContent first so every later inbound message is released
     * unread. The response is written from this handler's context and never passes through write,
     * so headers, status and closeHandler are set here by hand. With status 401,
     * isClosingAfterResponse always returns true, so the listener closes the channel once the
     * write finishes.
     */
    private void closeWith401UnauthorizedResponse(ChannelHandlerContext ctx) {
        closingChannel = true;
        discardContent = true;
        
        final HttpResponseStatus status = HttpResponseStatus.UNAUTHORIZED;
        final ErrorMessage error = createError("access denied");
        final FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1,
                status, encodeError(error));
        responseStatus = status.code();
        addJsonContentHeaders(response);
        addConnectionCloseHeaderBasedOnResponseStatus(response);
        setCloseHandlerBasedOnResponseStatus();
        
        logRequestComplete(ctx.channel());
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(closeHandler);
    }
    
    /**
     * Answers a validity failure with a 400 that carries the cause and the escaped call. Unlike
     * the 401 path, closingChannel stays false, so a later request on the same connection is
     * processed normally once this body has been discarded.
     */
    private void handleBadRequest(ChannelHandlerContext ctx,
            ApiValidityException cause) {
        discardContent = true;
        
        final Channel ch = ctx.channel();
        log.error(String.format("Bad request: %s: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                cause.getMessage(),
                ch.id(),
                formatSocketAddress(ch.localAddress()),
                formatSocketAddress(ch.remoteAddress()),
                attrHelper.getFormattedRemoteId(ctx),
                requestCounter,
                requestId,
                requestAttempt,
                requestMethod,
                requestPath));
        if (log.isDebugEnabled()) {
            log.debug("Stack trace for previous error", cause);
        }
        
        final HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
        final ErrorMessage error = createError(String.format("%s: call={%s %s}",
                cause.getMessage(), requestMethod, requestPath));
        final FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1,
                status, encodeError(error));
        responseStatus = status.code();
        addJsonContentHeaders(response);
        addConnectionCloseHeaderBasedOnResponseStatus(response);
        setCloseHandlerBasedOnResponseStatus();
        // Fires the completed event that matches the started event from prepareForRequest, since
        // no chain will finish this request.
        cancelRequestCompleteTimeoutTimer(ctx);
        
        logRequestComplete(ch);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(closeHandler);
        
        // There is no chain to remove, so the idle timer starts as soon as the write is queued,
        // not when it completes. With keep-alive requested and status 400, the close rule returns
        // false, because requestPossiblyLarge is still false here.
        if (closeHandler != ChannelFutureListener.CLOSE) {
            startKeepAliveTimer(ctx);
        }
    }
    
    private void addJsonContentHeaders(FullHttpResponse response) {
        final HttpHeaders headers = response.headers();
        headers.set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        // Content-Length lets the client find the end of the body on a kept-alive connection; it
        // equals the byte size of the encoded JSON.
        headers.set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
    }
    
    private void addConnectionCloseHeaderBasedOnResponseStatus(HttpResponse response) {
        // The header is added only when the client asked for keep-alive; otherwise the client
        // already expects the connection to end.
        if (clientRequestingKeepAlive && isClosingAfterResponse()) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        }
    }

    private void setCloseHandlerBasedOnResponseStatus() {
        if (isClosingAfterResponse()) {
            closeHandler = ChannelFutureListener.CLOSE;
        } else {
            closeHandler = ChannelFutureListener.CLOSE_ON_FAILURE;
        }
    }
    
    /**
     * Checks run in order and the first match wins. Example: a keep-alive client sends a possibly
     * large request and gets 413; without Expect: 100-continue, the 4xx rule returns true and the
     * channel closes. With Expect: 100-continue the request falls through, 413 is not 401, and the
     * connection stays open.
     */
    private boolean isClosingAfterResponse() {
        if (!clientRequestingKeepAlive) {
            /* Always close whenever the client is not requesting
             * keep-alive. */
            return true;
        }

        if (is5xxServerErrorStatus()) {
            /* Always close on server errors. */
            return true;
        }
        
        if (is4xxClientErrorStatus() && requestPossiblyLarge && !clientExpects100Continue) {
            /* Close on client errors for possibly large requests unless the
             * client expects 100 Continue. */
            return true;
        }
        
        if (is401UnauthorizedStatus()) {
            /* Always close on unauthorized responses. */
            return true;
        }

        return false;
    }
    
    /**
     * Does nothing on a closed channel or when the client did not ask for keep-alive. Otherwise
     * the task closes the channel after ServerTimeouts.getHTTPKeepAliveMillis milliseconds, unless
     * prepareForRequest or channelInactive cancels it first.
     */
    private void startKeepAliveTimer(ChannelHandlerContext ctx) {
        final Channel ch = ctx.channel();
        if (ch.isOpen() && clientRequestingKeepAlive) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Started keep alive timer: ch=%s local=%s remote=%s remoteId=%s timeout=%d",
                        ch.id(),
                        formatSocketAddress(ch.localAddress()),
                        formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getFormattedRemoteId(ctx),
                        ServerTimeouts.getHTTPKeepAliveMillis()));
            }
            
            keepAliveTimer.start(ServerTimeouts.getHTTPKeepAliveMillis(),
                    new KeepAliveTimerTask(ctx));
        }
    }
    
    /**
     * Fires ApplicationHandshakeCompleteEvent from the head of the pipeline, so every handler sees
     * it; initialRequestReceived limits it to the first request on the channel.
     */
    private void cancelInitialRequestTimer(ChannelHandlerContext ctx) {
        if (!initialRequestReceived) {
            initialRequestReceived = true;
            ctx.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());
        }
    }
    
    private void cancelKeepAliveTimer() {
        keepAliveTimer.cancel();
    }
    
    /**
     * Announces the start of a request to the other handlers as a pipeline-wide user event; no
     * timer is held in this class for it.
     */
    private void startRequestCompleteTimeoutTimer(ChannelHandlerContext ctx) {
        ctx.pipeline().fireUserEventTriggered(new HttpRequestStartedEvent());
    }
    
    private void cancelRequestCompleteTimeoutTimer(ChannelHandlerContext ctx) {
        ctx.pipeline().fireUserEventTriggered(new HttpRequestCompletedEvent());
    }
    
    /**
     * Removes handlers by instance rather than by name and clears currentHandlers so the next
     * request can install its chain; it throws when no request is in progress.
     */
    private void removeHandlers(ChannelHandlerContext ctx) {
        if (currentHandlers == null) {
            throw new RuntimeException("no request in progress: ch=" +
                    ctx.channel().id());
        }
        
        final ChannelPipeline pipeline = ctx.pipeline();
        for (ChannelHandler h : currentHandlers) {
            pipeline.remove(h);
        }
        
        currentHandlers = null;
    }
    
    /**
     * These factories let timer and path-helper creation be changed by passing the handler
     * different factory instances.
     */
    static class TimeoutTimerFactory {
        TimeoutTimer create(Channel ch) {
            return new TimeoutTimer(ch);
        }
    }
    
    static class ApiPathHelperFactory {
        public ApiPathHelper create(ChannelHandlerContext ctx,
                HttpRequest request) {
            return new ApiPathHelper(ctx, request);
        }
    }
    
    /**
     * Receives the route decision from ApiPathHelper.handleApiPath. Each callback stores the chain
     * built by apiHandlerChainFactory in the outer handler's currentHandlers, where channelRead
     * picks it up and splices it in.
     */
    class ApiPathHandler extends AbstractApiPathHandler {
        final ChannelHandlerContext ctx;
        
        ApiPathHandler(ChannelHandlerContext ctx) {
            this.ctx = Objects.requireNonNull(ctx);
        }
        
        @Override
        public void onGetCommand(UUID commandId) {
            currentHandlers = apiHandlerChainFactory.createGetCommandHandlerChain(commandId);
        }
        
        @Override
        public void onGetCommands() {
            currentHandlers = apiHandlerChainFactory.createGetCommandsHandlerChain();
        }
        
        @Override
        public void onSetAgentProperties() {
            currentHandlers = apiHandlerChainFactory.createSetAgentPropertiesHandlerChain();
        }
        
        @Override
        public void onGetPluginList() {
            currentHandlers = apiHandlerChainFactory.createGetPluginListHandlerChain();
        }
        
        @Override
        public void onSetPluginListVersion() {
            currentHandlers = apiHandlerChainFactory.createSetPluginListVersionHandlerChain();
        }
        
        @Override
        public void onSetCommTestResult() {
            currentHandlers = apiHandlerChainFactory.createSetCommTestResultHandlerChain();
        }
        
        @Override
        public void onSetRelayCommTestResult() throws Exception {
            currentHandlers = apiHandlerChainFactory.createSetRelayCommTestResultHandlerChain();
        }
        
        @Override
        public void onSetCommandOutcome(UUID commandId) {
            currentHandlers = apiHandlerChainFactory.createSetCommandOutcomeHandlerChain(commandId);
        }
        
        @Override
        public void onSetCommandState(UUID commandId) {
            currentHandlers = apiHandlerChainFactory.createSetCommandStateHandlerChain(commandId);
        }
        
        @Override
        public void onSetLogStreamingMode(UUID commandId) {
            currentHandlers = apiHandlerChainFactory.createSetLogStreamingModeHandlerChain(commandId);
        }
        
        @Override
        public void onSetCommandLog(UUID commandId) {
            currentHandlers = apiHandlerChainFactory.createSetCommandLogHandlerChain(commandId);
        }
        
        @Override
        public void onSetAgentLog() {
            currentHandlers = apiHandlerChainFactory.createSetAgentLogHandlerChain();
        }
        
        @Override
        public void onSetRelayLog() {
            currentHandlers = apiHandlerChainFactory.createSetRelayLogHandlerChain();
        }
        
        @Override
        public void onGetValidServer() {
            currentHandlers = apiHandlerChainFactory.createGetValidServerHandlerChain();
        }
        
        @Override
        public void onUnimplementedApi() throws Exception {
            // Throws so that channelRead fails for a route with no chain; the exception reaches
            // the pipeline after the message is released.
            final Channel ch = ctx.channel();
            throw new RuntimeException(String.format(
                    "unimplemented API handler: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                    ch.id(),
                    formatSocketAddress(ch.localAddress()),
                    formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getFormattedRemoteId(ctx),
                    requestCounter,
                    requestId,
                    requestAttempt,
                    requestMethod,
                    requestPath));
        }
    }
    
    /**
     * Runs when the keep-alive timer expires. The close sits in a finally block, so a logging
     * failure cannot keep an idle connection open; a failed close is only logged.
     */
    class KeepAliveTimerTask implements Runnable {
        final ChannelHandlerContext ctx;
        
        KeepAliveTimerTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }
        
        @Override
        public void run() {
            final Channel ch = ctx.channel();
            // Skips a channel that something else has already closed.
            if (ch.isOpen()) {
                try {
                    log.info(String.format("Closing idle connection: ch=%s local=%s remote=%s remoteId=%s timeout=%d",
                            ch.id(),
                            formatSocketAddress(ch.localAddress()),
                            formatSocketAddress(ch.remoteAddress()),
                            EndpointIdAttrs.getFormattedRemoteId(ctx),
                            ServerTimeouts.getHTTPKeepAliveMillis()));
                } finally {
                    ctx.close().addListener((ChannelFutureListener)future -> {
                        if (!future.isSuccess()) {
                            log.error("Close failed: ch=" + future.channel().id(), future.cause());
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Only the first inbound message checks the identity. The flag is set even when the check
     * fails, since the 401 path has already marked the channel as closing.
     */
    private void checkChannelIdentitySet(ChannelHandlerContext ctx) {
        if (!channelRemoteIdSet) {
            final EndpointId remoteId = attrHelper.getRemoteId(ctx);
            if (remoteId == null) {
                final Channel ch = ctx.channel();
                log.debug(String.format("No valid remote identity: ch=%s local=%s remote=%s remoteId=%s",
                        ch.id(),
                        formatSocketAddress(ch.localAddress()),
                        formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getFormattedRemoteId(ctx)));
                // No request fields are set yet on the first message, so the error body carries a
                // null request id and attempt 0.
                closeWith401UnauthorizedResponse(ctx);
            }
            channelRemoteIdSet = true;
        }
    }
    
    private ErrorMessage createError(String message) {
        String msg = message;
        // Trims the message, and a null or blank message becomes unknown cause; for example "  "
        // gives unknown cause and " bad id " gives "bad id".
        if ((msg == null) || (msg = msg.trim()).isEmpty()) {
            msg = "unknown cause";
        }
        final ErrorMessage msg2 = new ErrorMessage();
        msg2.setRequestId(requestId);
        msg2.setRequestAttempt(requestAttempt);
        msg2.setMessage(msg);
        return msg2;
    }
    
    /**
     * Copies the JSON as UTF-8 into a new unpooled buffer, which becomes the content of the
     * response built from it.
     */
    private ByteBuf encodeError(ErrorMessage msg) {
        final String json = serializer.serialize(msg);
        return Unpooled.copiedBuffer(json, StandardCharsets.UTF_8);
    }
    
    /**
     * Stops the idle timer because the connection is busy again, sends the started and handshake
     * events, and then resets the per-request flags from the new request.
     */
    private void prepareForRequest(ChannelHandlerContext ctx, HttpRequest request) {
        cancelKeepAliveTimer();
        startRequestCompleteTimeoutTimer(ctx);
        cancelInitialRequestTimer(ctx);
        requestPossiblyLarge = false;
        responseStatus = 0;
        // Netty treats HTTP/1.1 as keep-alive unless Connection: close is sent, and HTTP/1.0 only
        // with Connection: keep-alive.
        clientRequestingKeepAlive = HttpUtil.isKeepAlive(request);
        clientExpects100Continue = HttpUtil.is100ContinueExpected(request);
    }
    
    /**
     * Covers 100 Continue, which write passes on without ending the request or removing its chain.
     */
    private boolean is1xxInformationalStatus() {
        return responseStatus >= 100 && responseStatus < 200;
    }
    
    private boolean is4xxClientErrorStatus() {
        return (responseStatus >= 400) && (responseStatus < 500);
    }
    
    private boolean is401UnauthorizedStatus() {
        return responseStatus == 401;
    }
    
    private boolean is5xxServerErrorStatus() {
        return (responseStatus >= 500) && (responseStatus < 600);
    }
}
