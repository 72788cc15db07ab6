/*
 * Closes a channel when an exception is reported from its pipeline, and also when an outbound
 * write, connect or bind completes with failure, logging the cause first. Inbound exceptions
 * arrive through exceptionCaught. Outbound failures are caught by listeners attached to each
 * operation's promise. Causes whose message chain looks like the peer dropping the connection are
 * logged at info, and all others at error. Logging goes through one helper per handler instance,
 * created lazily for the first channel seen with onlyLogFirstException set.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Catches any exceptions thrown on any handler and closes the channel.
 */
public class GenericExceptionHandler extends ChannelDuplexHandler {
    private static final Logger log = Logger.getLogger(GenericExceptionHandler.class);

    /**
     * Matches a whole message containing "connection" followed later by reset, closed, abort or
     * broken, or "broken" followed later by "pipe", ignoring case. For example, "Connection reset
     * by peer" matches. Because '.' does not cross line terminators here, a message that contains
     * a newline never matches.
     */
    private static final Pattern REMOTE_CLOSE_MESSAGE = Pattern.compile(
            "^.*(?:connection.*(?:reset|closed|abort|broken)|broken.*pipe).*$", Pattern.CASE_INSENSITIVE);

    private ChannelExceptionLoggingHelperFactory channelExceptionLoggingHelperFactory;
    /**
     * Cached across calls and bound to the channel passed on the first call, so every later log
     * line uses that channel.
     */
    private ChannelExceptionLoggingHelper helper;

    /**
     * Exists so the package-private constructor can supply a different helper source.
     */
    static class ChannelExceptionLoggingHelperFactory {
        ChannelExceptionLoggingHelper create(Logger logger, Channel channel, boolean onlyLogFirstException) {
            return new ChannelExceptionLoggingHelper(logger, channel, onlyLogFirstException);
        }
    }

    public GenericExceptionHandler() {
        this(new ChannelExceptionLoggingHelperFactory());
    }

    GenericExceptionHandler(ChannelExceptionLoggingHelperFactory channelExceptionLoggingHelperFactory) {
        this.channelExceptionLoggingHelperFactory = requireNonNull(channelExceptionLoggingHelperFactory);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            log(ctx.channel(), cause);
        } finally {
            // Closing in finally means the channel is closed even if logging itself throws.
            ctx.close();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        ctx.write(msg, injectExceptionHandling(promise));
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
            ChannelPromise promise) throws Exception {
        ctx.connect(remoteAddress, localAddress, injectExceptionHandling(promise));
    }

    @Override
    public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        ctx.bind(localAddress, injectExceptionHandling(promise));
    }

    private void log(Channel ch, Throwable cause) {
        ChannelExceptionLoggingHelper helper = getLoggingHelper(ch);
        if (isRemoteClose(cause)) {
            helper.info("Remote host closed channel", cause);
        } else {
            helper.error("Closing channel on exception", cause);
        }
    }

    /**
     * Returns the same promise with two listeners added. Netty notifies them in the order they
     * were added, so the failure is logged before CLOSE_ON_FAILURE closes the channel. Successful
     * completions trigger neither.
     */
    private ChannelPromise injectExceptionHandling(ChannelPromise promise) {
        return promise
            .addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        log(future.channel(), future.cause());
                    }
                }
            })
            .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

    private ChannelExceptionLoggingHelper getLoggingHelper(Channel ch) {
        if (helper == null) {
            helper = channelExceptionLoggingHelperFactory.create(log, ch, true);
        }
        return helper;
    }

    /**
     * Walks the whole cause chain. For example, a wrapper with no message around an IOException
     * saying "Broken pipe" still counts as a remote close.
     */
    private boolean isRemoteClose(Throwable cause) {
        for ( ; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && REMOTE_CLOSE_MESSAGE.matcher(message).matches()) {
                return true;
            }
        }
        return false;
    }
}
