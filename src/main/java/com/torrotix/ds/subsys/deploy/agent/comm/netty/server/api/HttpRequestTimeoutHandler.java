/*
 * Closes a connection whose HTTP request has started but not completed in time. The handler
 * watches user events in the pipeline, arming a per-channel TimeoutTimer on
 * HttpRequestStartedEvent and cancelling it on HttpRequestCompletedEvent; if the timer fires, its
 * task logs the connection details and closes the context. The timer is created in handlerAdded,
 * so every other method assumes the handler is already in a pipeline. Channel deactivation and
 * handler removal also cancel the timer, and every event and the inactive signal are passed on.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.TimeoutTimer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * HttpRequestTimeoutHandler closes the connection when a
 * request has been started (HttpRequestStartedEvent) but
 * is not completed (HttpRequestCompletedEvent) within the
 * configured timeout interval.
 */
public class HttpRequestTimeoutHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(HttpRequestTimeoutHandler.class);

    /**
     * Used only by the timer task to put the peer name into the close log line.
     */
    private final AttrHelper attrHelper;
    private final long timeoutMillis;
    private TimeoutTimer timer;

    public HttpRequestTimeoutHandler(AttrHelper attrHelper,
                                     long timeoutMillis) {
        if (attrHelper == null) {
            throw new NullPointerException();
        }
        // A positive timeout in milliseconds is required; it is reused for every request on the
        // channel.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException();
        }
        this.attrHelper = attrHelper;
        this.timeoutMillis = timeoutMillis;
    }

    /*
     * Channel(Inbound)Handler Lifecycle Methods
     */

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The pending timer is cancelled before inactivity is propagated, so a channel that is
        // already gone is not closed again by the task.
        cancelReqeustCompleteTimer();
        ctx.fireChannelInactive();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // One timer per handler instance, bound to this channel; userEventTriggered and the cancel
        // paths dereference it, so they rely on this having run first.
        timer = new TimeoutTimer(ctx.channel());
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Removal from the pipeline also cancels, so the task never closes a channel this handler
        // no longer watches.
        cancelReqeustCompleteTimer();
    }

    /*
     * Event Handling Methods
     */

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx,
                                   Object evt) {
        if (evt instanceof HttpRequestStartedEvent) {
            startRequestCompleteTimer(ctx);
        }
        else if (evt instanceof HttpRequestCompletedEvent) {
            cancelReqeustCompleteTimer();
        }
        // Forwarded in every case, including start and completion events handled above, so later
        // handlers still receive them.
        ctx.fireUserEventTriggered(evt);
    }

    /*
     * Timer Methods
     */

    /**
     * Start the initial request complete timer.
     */
    private void startRequestCompleteTimer(ChannelHandlerContext ctx) {
        // A new task capturing this context is armed for each started request.
        timer.start(timeoutMillis, new InitialRequestTimerTask(ctx));
    }

    /**
     * Cancel a running initial request complete timer.
     */
    private void cancelReqeustCompleteTimer() {
        timer.cancel();
    }

    /*
     * Private Timer Task
     */

    class InitialRequestTimerTask implements Runnable {
        final ChannelHandlerContext ctx;

        InitialRequestTimerTask(ChannelHandlerContext ctx) {
            // The task needs the context both to reach the channel for logging and to close it.
            Objects.requireNonNull(ctx);
            this.ctx = ctx;
        }

        @Override
        public void run() {
            Channel ch = ctx.channel();
            log.info(String.format("Closing connection with incomplete request: " +
                                   "ch=%s local=%s remote=%s peer=%s " +
                                   "timeout=%d",
                                   ch.id(),
                                   ACLoggers.formatSocketAddress(ch.localAddress()),
                                   ACLoggers.formatSocketAddress(ch.remoteAddress()),
                                   attrHelper.getPeerName(ch),
                                   timeoutMillis));
            // Closing through the context starts the close from this handler's position in the
            // pipeline.
            ctx.close();
        }
    }
}
