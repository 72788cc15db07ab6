package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.log4j.Logger;

/**
 * This class handles timeouts during the handshake phase of a connection. The timeout limits the
 * amount of time a connection may stay open without completing the handshake. The timer starts
 * when the channel becomes active; when it expires, the channel is closed.
 * 
 * <p>The timer stops on the earlier of channel inactivity or removal of this handler. This handler
 * removes itself when it receives an {@link ApplicationHandshakeCompleteEvent}, which is still
 * forwarded down the pipeline.</p>
 */
public class ApplicationHandshakeTimeoutHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(ApplicationHandshakeTimeoutHandler.class);

    /** The number of milliseconds allowed for the handshake phase */
    private final long timeoutMillis;

    /**
     * Set in handlerAdded before any channel event reaches this handler. start and cancel rely on
     * it being non-null.
     */
    private TimeoutTimer timer;

    /**
     * Creates a new instance with the given parameters.
     * 
     * @param timeoutMillis the timeout in milliseconds for closing a channel
     * @throws IllegalArgumentException if timeoutMillis is non-positive
     */
    public ApplicationHandshakeTimeoutHandler(long timeoutMillis) {
        // A zero or negative timeout is rejected.
        if (timeoutMillis <= 0L) {
            throw new IllegalArgumentException();
        }
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Starts the handshake timer and continues processing the pipeline.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        startHandshakeTimer(ctx.channel());
        // The timer starts before the event is forwarded, so time spent in later handlers counts
        // against the deadline.
        ctx.fireChannelActive();
    }

    /**
     * Cancels the handshake timer and continues processing the pipeline.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        cancelHandshakeTimer();
        ctx.fireChannelInactive();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        setTimer(new TimeoutTimer(ctx.channel()));
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Removal cancels the timer, so once the handshake completes and the handler removes
        // itself, the timer can no longer close the channel.
        cancelHandshakeTimer();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof ApplicationHandshakeCompleteEvent) {
            // Removal triggers handlerRemoved, which cancels the timer. The event is still
            // forwarded so later handlers see the completed handshake.
            ctx.pipeline().remove(this);
        }
        ctx.fireUserEventTriggered(evt);
    }

    private void startHandshakeTimer(Channel ch) {
        timer.start(timeoutMillis, new InitialRequestTimerTask(ch));
    }
    
    private void cancelHandshakeTimer() {
        timer.cancel();
    }
    
    /**
     * For testing. Do not call.
     * @return timer
     */
    TimeoutTimer getTimer() {
        return timer;
    }
    
    /**
     * For testing. Do not call.
     * @param timer
     */
    void setTimer(TimeoutTimer timer) {
        this.timer = timer;
    }

    /**
     * Inner class so run can read timeoutMillis for the log line.
     */
    class InitialRequestTimerTask implements Runnable {
        final Channel ch;
        
        InitialRequestTimerTask(Channel ch) {
            ch.getClass(); // null check
            this.ch = ch;
        }
        
        @Override
        public void run() {
            // Logs the channel id, both addresses, the peer name and the timeout in milliseconds,
            // then closes the channel.
            log.info(String.format("Closing idle connection during handshake: ch=%s local=%s " //
                    + "remote=%s peer=%s timeout=%d", //
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()), //
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), PinAttrs.getPeerName(ch), timeoutMillis));
            ch.close();
        }
    }
}
