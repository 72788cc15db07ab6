/*
 * Base for Netty handlers that answer one agent API HTTP request. channelRead0 starts timing,
 * fires a completion event through the pipeline, reads the request ID and attempt, and lets the
 * subclass decode; it then releases the request and calls handleRequest. Subclasses usually run
 * themselves as an async DB operation and answer through the send helpers. The responseSent flag
 * makes sure at most one final response is written. Closing the channel or removing the handler
 * cancels the in-flight operation, so the CancellationException that follows is logged as an abort
 * instead of producing a 500.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Promise;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public abstract class BaseApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Flips to true on the first final response; sendResponse and send500ServerError claim it with
     * compareAndSet, so a second response is never written.
     */
    protected final AtomicBoolean responseSent;
    protected final DBOperator dbOperator;
    protected final ProtocolSerializer serializer;
    /**
     * Run by completeRequest when not null; nothing in this class assigns it.
     */
    protected Runnable requestCompletionCallback;
    /**
     * Captured in handlerAdded; every send helper and encodeString use it, so none may be called
     * before the handler joins a pipeline.
     */
    protected ChannelHandlerContext ctx;
    /**
     * Created lazily by getLog.
     */
    private Logger log;
    protected String requestDescription;
    /**
     * nanoTime stamps; a zero value means the stamp is unset, and logRequestDuration skips the log
     * line while either one is zero.
     */
    protected long requestStartNanos;
    protected long requestEndNanos;
    /**
     * Request ID and attempt for the current request, echoed in error bodies and in every error
     * log line.
     */
    protected UUID requestId;
    protected int requestAttempt;
    /**
     * Promise of the in-flight DB operation; the wrapper in runAsyncDBOperation clears it on
     * success or failure, so null means nothing is left to cancel.
     */
    private Promise<?> asyncOperationPromise;
    /**
     * Set by cancelAsyncOperation and cleared whenever a new non-null promise is installed.
     */
    private boolean asyncOperationCanceled;
    /**
     * Set once in channelInactive and never reset.
     */
    private boolean connectionClosed;

    public BaseApiHandler(final DBOperator dbOperator, final ProtocolSerializer serializer) {
        // false turns off automatic release, so the request stays readable through decodeRequest;
        // the finally block in channelRead0 is then the only release.
        super(false);

        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.serializer = Objects.requireNonNull(serializer);

        this.responseSent = new AtomicBoolean();
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    @Override
    public void handlerRemoved(final ChannelHandlerContext ctx) throws Exception {
        // Removing the handler cancels any pending DB operation, so the operation does not go on
        // to answer through a context that is no longer in use.
        cancelAsyncOperation(ctx);
        super.handlerRemoved(ctx);
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // Set before canceling, so both flags checked by isCauseConnectionAbort are already true
        // when the canceled operation reports its failure.
        connectionClosed = true;
        cancelAsyncOperation(ctx);
        super.channelInactive(ctx);
    }

    protected abstract void handleRequest() throws Exception;

    protected abstract void decodeRequest(final FullHttpRequest request) throws Exception;

    /**
     * Does nothing when no operation is pending. The canceled flag is set whether or not cancel
     * succeeds, so a later CancellationException is still classified as an abort.
     */
    protected void cancelAsyncOperation(final ChannelHandlerContext ctx) {
        if (asyncOperationPromise != null) {
            if (getLog().isDebugEnabled()) {
                final Channel ch = ctx.channel();
                getLog().debug(String.format("Canceling async operation: ch=%s local=%s remote=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress())));
            }
            asyncOperationCanceled = true;
            // cancel(false) does not interrupt a running operation; it returns false if the
            // promise has already completed. The only effect of that result is whether the second
            // debug line appears.
            if (asyncOperationPromise.cancel(false)) {
                if (getLog().isDebugEnabled()) {
                    final Channel ch = ctx.channel();
                    getLog().debug(String.format(
                            "Async operation immediately canceled: ch=%s local=%s remote=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress())));
                }
            }
        }
    }

    /**
     * Uses getClass(), so log lines carry the concrete subclass's logger category.
     */
    protected Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(getClass());
        }
        return log;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request)
            throws Exception {

        // The request is released in the finally block before handleRequest runs, so subclasses
        // must copy whatever they need from it in decodeRequest.
        try {

            /*
             * Decoding failures are answered with 400, any other failure with 500.
             */

            startRequestTiming(request);

            try {
                // The event goes to the pipeline's head, so every inbound handler in the pipeline
                // can see it, not just the ones after this handler.
                cancelRequestCompleteTimeoutTimer();
                initRequestInfo(request);
                decodeRequest(request);
            } catch (final Exception e) {
                // After a decode failure the method returns early, so handleRequest never runs on
                // a request that failed to decode.
                send400BadRequest(e);
                return;
            } finally {
                ReferenceCountUtil.release(request);
            }

            handleRequest();
        } catch (final Throwable e) {
            // Catches failures from handleRequest and from writing the 400 itself; if a response
            // was already sent, send500ServerError closes the channel instead.
            send500ServerError(e);
        }
    }

    protected void startRequestTiming(final HttpRequest request) {
        requestStartNanos = System.nanoTime();
        // For example, a GET for /cmds is described as "GET /cmds".
        requestDescription = request.method() + " " + request.uri();
    }

    protected boolean isResponseSent() {
        return responseSent.get();
    }

    /**
     * sendResponse leaves Content-Length unset for a 204, so this response carries no length
     * header.
     */
    protected ChannelFuture send204NoContent() {
        final DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.NO_CONTENT);
        return sendResponse(response);
    }

    /**
     * An empty serialized string becomes a shared empty buffer with Content-Length 0.
     */
    protected ChannelFuture send200OkWithJson(final Object object) {
        final String json = serializer.serialize(object);
        final ByteBuf content = encodeString(json);
        final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.OK, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }

    protected ChannelFuture send409ConflictWithJson(final Object object) {
        final String json = serializer.serialize(object);
        final ByteBuf content = encodeString(json);
        final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.CONFLICT, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }

    /**
     * A null or blank exception message becomes "unknown cause" in the body; the failure is logged
     * at info level because it is the client's error.
     */
    protected ChannelFuture send400BadRequest(final Throwable cause) {
        final HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
        final ErrorMessage msg = createError(status.code(), cause.getMessage());

        getLog().info(String.format("HTTP bad request error: ch=%s req=%s:%d errId=%s message={%s}",
                ctx.channel().id(), requestId, requestAttempt, msg.getErrorId(), msg.getMessage()));

        final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                encodeError(msg));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }

    protected ChannelFuture send404NotFound(final String message) {
        final HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
        final ErrorMessage msg = createError(status.code(), message);

        getLog().info(String.format("HTTP not found error: ch=%s req=%s:%d errId=%s message={%s}",
                ctx.channel().id(), requestId, requestAttempt, msg.getErrorId(), msg.getMessage()));

        final DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                status, encodeError(msg));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }

    /**
     * Only the first call writes. Later calls log a warning and return an already-succeeded
     * future, so callers can attach listeners either way.
     */
    protected ChannelFuture sendResponse(final FullHttpResponse response) {

        if (responseSent.compareAndSet(false, true)) {
            final int status = response.status().code();
            // Content-Length is added for final statuses other than 204 and 304 when it is
            // missing. For example, a 200 with a 57-byte JSON body gets Content-Length 57.
            if (status >= 200 && status != 204 && status != 304
                    && !HttpUtil.isContentLengthSet(response)) {
                HttpUtil.setContentLength(response, response.content().readableBytes());
            }
            final ChannelFuture future = ctx.writeAndFlush(response);
            // Stamped once the write is queued; writeAndFlush is asynchronous, so the duration
            // excludes the time to send the bytes.
            requestEndNanos = System.nanoTime();
            logRequestDuration(response.status());
            return future;
        }

        getLog().warn("Cannot resend response: status=" + response.status());
        ReferenceCountUtil.release(response);
        return ctx.newSucceededFuture();
    }

    protected void send500ServerError(final Throwable cause) {
        final Logger log = getLog();

        // An abort caused by this handler's own cancellation sends nothing and does not close the
        // channel, because the channel is already inactive.
        if (isCauseConnectionAbort(cause)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Connection aborted: ch=%s req=%s:%d message={%s}", ctx.channel().id(),
                        requestId, requestAttempt,
                        createConnectionAbortMessage(cause)),
                        cause);
            }
        } else {
            final HttpResponseStatus status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
            final ErrorMessage msg = createError(status.code(), cause.getMessage());

            log.error(String.format(
                    "Internal server error: ch=%s req=%s:%d errId=%s message={%s}",
                    ctx.channel().id(), requestId, requestAttempt, msg.getErrorId(),
                    msg.getMessage()),
                    cause);

            // If a response already went out, the client cannot be told about the error, so the
            // channel is closed instead.
            if (responseSent.compareAndSet(false, true)) {
                final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        status, encodeError(msg));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE,
                        "application/json; charset=UTF-8");
                // Set unconditionally because this path bypasses sendResponse and its
                // Content-Length logic.
                HttpUtil.setContentLength(response, response.content().readableBytes());
                // The channel is closed only if the 500 itself fails to write.
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                requestEndNanos = System.nanoTime();
                logRequestDuration(response.status());
            } else {
                ctx.close();
            }
        }
    }

    /**
     * Writes directly and leaves responseSent alone, so this interim response does not block the
     * final one.
     */
    protected ChannelFuture send100Continue() {
        return getCtx().writeAndFlush(
                new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
    }

    /**
     * Throws RuntimeException when the channel carries no authenticated ID. Reached from
     * handleRequest in channelRead0, that exception ends in send500ServerError.
     */
    protected EndpointId getAuthenticatedEndpointId() {
        final EndpointId id = EndpointIdAttrs.getRemoteId(ctx);
        if (id != null) {
            return id;
        }
        throw new RuntimeException("no authenticated endpoint ID associated with channel");
    }

    protected AgentId getAuthenticatedAgentId() {
        final AgentId id = EndpointIdAttrs.getRemoteAgentId(ctx);
        if (id == null) {
            throw new RuntimeException("no authenticated agent ID associated with channel");
        }
        return id;
    }

    protected ServerId getAuthenticatedServerId() {
        final ServerId id = EndpointIdAttrs.getRemoteServerId(ctx);
        if (id == null) {
            throw new RuntimeException("no authenticated server ID associated with channel");
        }
        return id;
    }

    protected RelayId getAuthenticatedRelayId() {
        final RelayId id = EndpointIdAttrs.getRemoteRelayId(ctx);
        if (id == null) {
            throw new RuntimeException("no authenticated relay ID associated with channel");
        }
        return id;
    }

    /**
     * Does nothing when no callback is set.
     */
    protected void completeRequest() {
        if (requestCompletionCallback != null) {
            requestCompletionCallback.run();
        }
    }

    protected long getRequestStartNanos() {
        return requestStartNanos;
    }

    protected long getRequestEndNanos() {
        return requestEndNanos;
    }

    protected String getRequestDescription() {
        return requestDescription;
    }

    /**
     * For example, a start of 1000000000 and an end of 1250000000 are logged as
     * duration=0.250000000 seconds.
     */
    protected void logRequestDuration(final HttpResponseStatus status) {
        final long start = getRequestStartNanos();
        final long end = getRequestEndNanos();
        if (start != 0 && end != 0) {
            final Logger log = getLog();
            if (log.isDebugEnabled()) {
                final Channel ch = ctx.channel();
                final double duration = (end - start) / 1e9;
                log.debug(String.format(
                        "Agent API request complete: duration=%.9f request={%s} response=%d ch=%s local=%s remote=%s",
                        duration,
                        getRequestDescription(),
                        status.code(),
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress())));
            }
        }
    }

    /**
     * Runs before decodeRequest, so even a 400 answer carries the request ID and attempt.
     */
    protected void initRequestInfo(final HttpRequest request) {
        final HttpRequestHelper helper = new HttpRequestHelper(request);
        requestId = helper.getRequestId();
        requestAttempt = helper.getRequestAttempt();
    }

    /**
     * The message is trimmed, and null or blank text becomes "unknown cause"; for example "  bad
     * id \n" becomes "bad id".
     */
    protected ErrorMessage createError(final int status, final String message) {
        String msgText = message;

        if (msgText == null || (msgText = msgText.trim()).isEmpty()) {
            msgText = "unknown cause";
        }

        final ErrorMessage msg = new ErrorMessage();
        msg.setRequestId(requestId);
        msg.setRequestAttempt(requestAttempt);
        msg.setMessage(msgText);

        return msg;
    }

    protected ByteBuf encodeError(final ErrorMessage msg) {
        final String json = serializer.serialize(msg);
        return encodeString(json);
    }

    protected ChannelHandlerContext getCtx() {
        return ctx;
    }

    /**
     * Null or empty text gives the shared empty buffer. Other text is encoded as UTF-8 into a
     * buffer from the channel's allocator, and the buffer is handed to the response that wraps it.
     */
    protected ByteBuf encodeString(final String text) {
        if (text == null || text.isEmpty()) {
            return Unpooled.EMPTY_BUFFER;
        }
        return ByteBufUtil.encodeString(getCtx().alloc(), CharBuffer.wrap(text),
                StandardCharsets.UTF_8);
    }

    protected void cancelRequestCompleteTimeoutTimer() {
        ctx.pipeline().fireUserEventTriggered(new HttpRequestCompletedEvent());
    }

    /**
     * For example, "Broken pipe" gives "connection aborted: Broken pipe", while a null or blank
     * message gives just "connection aborted".
     */
    protected String createConnectionAbortMessage(final Throwable cause) {

        String msg = cause.getMessage();

        if (msg == null || (msg = msg.trim()).isEmpty()) {
            // no detail to append
            msg = "";
        } else {
            msg = ": " + msg;
        }

        return "connection aborted" + msg;
    }

    /**
     * Any other CancellationException, including one that arrives while the channel is still open,
     * is handled as an ordinary 500.
     */
    protected boolean isCauseConnectionAbort(final Throwable cause) {

        /*
         * A cancellation counts as a connection abort only when this handler canceled the async
         * operation and the channel has been closed.
         */

        return cause instanceof CancellationException && isAsyncOperationCanceled()
                && isConnectionClosed();
    }

    protected boolean isAsyncOperationCanceled() {
        return asyncOperationCanceled;
    }

    protected boolean isConnectionClosed() {
        return connectionClosed;
    }

    /**
     * The cast requires the subclass to implement DBOperation; otherwise a ClassCastException
     * reaches channelRead0 and becomes a 500.
     */
    protected void runSelfAsAsyncDBOperation() {
        runAsyncDBOperation((DBOperation) this);
    }

    /**
     * Wraps the operation so the promise field is cleared before the delegate's success or failure
     * callback runs. A close after that point therefore finds nothing to cancel. The operation is
     * run through dbOperator with the channel's executor.
     */
    protected void runAsyncDBOperation(final DBOperation op) {
        final class AsyncOperationPromiseWrapper extends DBOperation.Proxy {
            public AsyncOperationPromiseWrapper(final DBOperation op) {
                super(op);
            }

            @Override
            public void transactionSuccess() throws Exception {
                BaseApiHandler.this.setAsyncOperationPromise(null);
                super.transactionSuccess();
            }

            @Override
            public void transactionFailure(final Throwable cause) {
                BaseApiHandler.this.setAsyncOperationPromise(null);
                super.transactionFailure(cause);
            }
        }
        setAsyncOperationPromise(dbOperator.run(ctx.executor(),
                new AsyncOperationPromiseWrapper(op)));
    }

    protected void setAsyncOperationPromise(final Promise<?> asyncOperationPromise) {
        this.asyncOperationPromise = asyncOperationPromise;
        // Only a new non-null promise resets the canceled flag. Clearing the promise leaves the
        // flag as it is, so a canceled operation's failure is still classified as an abort.
        if (asyncOperationPromise != null) {
            asyncOperationCanceled = false;
        }
    }

    /**
     * Subclasses that implement DBOperation inherit this as their failure callback, so any failure
     * becomes a 500 unless it is a connection abort.
     */
    public void transactionFailure(final Throwable cause) {
        send500ServerError(cause);
    }

}
