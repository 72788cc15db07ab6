/*
 * A Netty duplex handler that passes every read, write, open and close event on unchanged while
 * logging it. Instance fields count read and write operations and their byte sizes, and each log
 * line shows the running totals. On open, it stores a start time in a channel attribute that the
 * close handler uses to log the connection duration. When the write-time logger is enabled, a
 * listener on each write promise logs the time from the write call to its completion. Each
 * logger's level is checked before any formatting is done.
 */
package com.torrotix.air.devilfish.agentcomm;

import static com.torrotix.air.devilfish.agentcomm.ACLoggers.formatSocketAddress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import org.apache.log4j.Logger;

/**
 * Logs channel open and close, reads, writes and write completion times.
 */
public class ChannelActivityLogHandler extends ChannelDuplexHandler {

    private static final Logger state = ACLoggers.conn.state;
    private static final Logger read = ACLoggers.conn.raw.read;
    private static final Logger write = ACLoggers.conn.raw.write;
    private static final Logger timeWrite = ACLoggers.time.raw.write;
    
    /**
     * AttributeKey.valueOf returns the same key for the same name anywhere in the process, so the
     * value lives on the channel itself, not on this handler.
     */
    private static final AttributeKey<Long>
        ConnStart = AttributeKey.valueOf("ChannelActivityLogHandler_ConnStart");
    
    /**
     * Pre-increment makes operation numbers start at 1; the byte totals cover only messages whose
     * size is known.
     */
    private long writeOpCounter;
    private long readOpCounter;
    private long writeByteCounter;
    private long readByteCounter;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        long op = nextReadOp();
        int len = size(msg);
        
        // A size of -1 for an unknown message type is not added, and a zero-length buffer leaves
        // the total unchanged; the total is updated before logging, so "in" includes this message.
        if (len > 0) {
            readByteCounter += len;
        }
        
        if (read.isDebugEnabled()) {
            Channel ch = ctx.channel();
            String bytes = "<unknown>";
            
            // Zero-length buffers are logged as "0"; only unknown types show "<unknown>".
            if (len >= 0)
                bytes = String.valueOf(len);
            
            read.debug(String.format(
                "Read: ch=%s local=%s remote=%s in=%d out=%d rd=%d bytes=%s",
                ch.id(),
                formatSocketAddress(ch.localAddress()),
                formatSocketAddress(ch.remoteAddress()),
                readByteCounter,
                writeByteCounter,
                op,
                bytes
            ));
        }
        
        // Forwarding is required, otherwise later inbound handlers never see the message.
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        long op = nextWriteOp();
        int len = size(msg);
        
        if (len > 0) {
            writeByteCounter += len;
        }
        
        if (write.isDebugEnabled()) {
            Channel ch = ctx.channel();
            String bytes = "<unknown>";
            
            if (len >= 0)
                bytes = String.valueOf(len);
            
            write.debug(String.format(
                "Write: ch=%s local=%s remote=%s remoteId=%s in=%d out=%d wr=%d bytes=%s ",
                ch.id(),
                formatSocketAddress(ch.localAddress()),
                formatSocketAddress(ch.remoteAddress()),
                EndpointIdAttrs.getFormattedRemoteId(ch),
                readByteCounter,
                writeByteCounter,
                op,
                bytes
            ));
        }
        
        if (timeWrite.isDebugEnabled()) {
            // The listener is created now, so its start time is the moment of the write call
            // rather than the flush.
            promise.addListener(new WriteTimeListener(op));
        }
        
        // The same promise is passed on so the listener fires when this write completes or fails.
        ctx.write(msg, promise);
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        long start = System.nanoTime();
        Channel ch = ctx.channel();
        
        // nanoTime is only meaningful as a difference, which is all channelInactive uses it for.
        ch.attr(ConnStart).set(start);
        
        if (state.isDebugEnabled()) {
            state.debug(String.format(
                "Open: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(),
                formatSocketAddress(ch.localAddress()),
                formatSocketAddress(ch.remoteAddress()),
                EndpointIdAttrs.getFormattedRemoteId(ch)
            ));
        }
        
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        long end = System.nanoTime();
        
        if (state.isDebugEnabled()) {
            Channel ch = ctx.channel();
            // If no start was stored, the end time is used as the default, giving a logged
            // duration of 0.000000000.
            long start = getConnStart(ch, end);
            // Nanoseconds become seconds; 1,500,000 ns prints as 0.001500000.
            double duration = (end - start)/1e9;
            
            state.debug(String.format(
                "Close: ch=%s local=%s remote=%s remoteId=%s in=%d out=%d duration=%.9f",
                ch.id(),
                formatSocketAddress(ch.localAddress()),
                formatSocketAddress(ch.remoteAddress()),
                EndpointIdAttrs.getFormattedRemoteId(ch),
                readByteCounter,
                writeByteCounter,
                duration
            ));
        }
        
        ctx.fireChannelInactive();
    }

    long nextWriteOp() {
        return ++writeOpCounter;
    }

    long nextReadOp() {
        return ++readOpCounter;
    }

    long getConnStart(Channel ch, long defaultValue) {
        Long v = ch.attr(ConnStart).get();
        if (v == null) return defaultValue;
        return v.longValue();
    }
    
    /** Estimates the number of bytes in a message; -1 if unknown. */
    int size(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        
        return -1;
    }
    
    private static final class WriteTimeListener implements ChannelFutureListener {

        private final long op;
        private final long start;
        
        WriteTimeListener(final long op) {
            this.op = op;
            this.start = System.nanoTime();
        }
        
        @Override
        public void operationComplete(final ChannelFuture future) {
            final long end = System.nanoTime();
            
            // The level is checked again because it may have changed between the write and its
            // completion.
            if (timeWrite.isDebugEnabled()) {
                final double duration = (end - start)/1e9;
                final boolean success = future.isSuccess();
                
                final Channel ch = future.channel();
                
                timeWrite.debug(String.format(
                    "Write time: ch=%s local=%s remote=%s remoteId=%s wr=%d duration=%.9f success=%s",
                    ch.id(),
                    formatSocketAddress(ch.localAddress()),
                    formatSocketAddress(ch.remoteAddress()),
                    EndpointIdAttrs.getFormattedRemoteId(ch),
                    op,
                    duration,
                    success
                ));
            }
        }
    }
}
