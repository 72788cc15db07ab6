/*
 * Holds per-channel state for a handler that gates traffic, and exposes methods that mirror Netty
 * handler callbacks for the owning handler to call with its context. While buffering, which is the
 * initial state, inbound messages are queued, writes are held in a PendingWriteQueue, and flush
 * requests are only recorded. resumeDataFlow turns autoRead on, writes the held data, flushes if
 * one was asked for, then replays the queued reads. closeInsecureChannel sets closing, after which
 * new reads are released and new writes failed. channelInactive releases queued reads and fails
 * pending writes.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.PendingWriteQueue;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Buffers reads and writes until they can be processed or discarded.
 */
class IOController {
    private static final Logger log = Logger.getLogger(IOController.class);

    /**
     * Thin wrapper over Netty's PendingWriteQueue, so that another implementation can be supplied
     * through the factory.
     */
    static class WriteQueue {
        private final PendingWriteQueue queue;

        WriteQueue(ChannelHandlerContext ctx) {
            this.queue = new PendingWriteQueue(ctx);
        }

        public void add(Object msg, ChannelPromise promise) {
            queue.add(msg, promise);
        }

        public void removeAndWriteAll() {
            queue.removeAndWriteAll();
        }

        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public void removeAndFailAll(Throwable cause) {
            queue.removeAndFailAll(cause);
        }
    }

    static class WriteQueueFactory {
        WriteQueue create(ChannelHandlerContext ctx) {
            return new WriteQueue(ctx);
        }
    }

    /**
     * The initial capacity is 2; ArrayDeque grows as needed.
     */
    static class ReadQueueFactory {
        Queue<Object> create() {
            return new ArrayDeque<>(2);
        }
    }

    private final WriteQueueFactory writeQueueFactory;
    private final ReadQueueFactory readQueueFactory;
    /**
     * Stays null until the first buffered read. It is reset to null after a replay, so the next
     * pause starts a fresh queue.
     */
    private Queue<Object> readQueue;
    private WriteQueue writeQueue;
    private boolean buffering;
    private boolean closing;
    private boolean needsFlush;
    /**
     * Created lazily once and reused to fail every write that is discarded while closing.
     */
    private DiscardedWriteException closingWriteError;

    IOController() {
        this(new WriteQueueFactory(), new ReadQueueFactory());
    }

    IOController(WriteQueueFactory writeQueueFactory, ReadQueueFactory readQueueFactory) {
        this.writeQueueFactory = requireNonNull(writeQueueFactory);
        this.readQueueFactory = requireNonNull(readQueueFactory);
        // Starting in buffering mode means nothing passes in either direction until resumeDataFlow
        // is called.
        this.buffering = true;
    }

    boolean isClosing() {
        return closing;
    }

    void setClosing(boolean closing) {
        this.closing = closing;
    }

    boolean isBuffering() {
        return buffering;
    }

    void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    boolean isNeedsFlush() {
        return needsFlush;
    }

    void setNeedsFlush(boolean needsFlush) {
        this.needsFlush = needsFlush;
    }

    void setReadQueue(Queue<Object> readQueue) {
        this.readQueue = readQueue;
    }

    void setWriteQueue(WriteQueue writeQueue) {
        this.writeQueue = writeQueue;
    }

    /**
     * {@link ChannelOutboundHandler#write}
     */
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // A discarded message is released here because no later handler will ever see it, and its
        // promise is failed so the writer learns of the loss.
        if (closing) {
            ReferenceCountUtil.safeRelease(msg);
            if (closingWriteError == null) {
                Channel ch = ctx.channel();
                closingWriteError = new DiscardedWriteException(String.format(
                        "discarding outgoing data on closing insecure channel: ch=%s local=%s remote=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress()));
            }
            promise.setFailure(closingWriteError);
        } else {
            // Writes are queued even when not buffering. Only flush drains the queue, so a write
            // with no following flush stays held.
            getWriteQueue(ctx).add(msg, promise);
        }
    }

    /**
     * {@link ChannelInboundHandler#channelRead}
     */
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Closing is checked before buffering, so a closing channel drops reads even while paused.
        if (closing) {
            ReferenceCountUtil.safeRelease(msg);
            if (log.isDebugEnabled()) {
                Channel ch = ctx.channel();
                log.debug(String.format(
                        "Discarding incoming data on closing insecure channel: ch=%s local=%s remote=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress()));
            }
        } else if (buffering) {
            getReadQueue().offer(msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * {@link ChannelOutboundHandler#flush}
     */
    public void flush(ChannelHandlerContext ctx) {
        // While buffering, a flush is only remembered. resumeDataFlow performs it after writing
        // the held data.
        if (buffering) {
            needsFlush = true;
        } else {
            getWriteQueue(ctx).removeAndWriteAll();
            ctx.flush();
        }
    }

    /**
     * {@link ChannelInboundHandler#channelReadComplete}
     */
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Dropped while buffering. The replay fires a single read-complete itself if it delivered
        // anything.
        if (!buffering) {
            ctx.fireChannelReadComplete();
        }
    }

    /**
     * {@link ChannelInboundHandler#channelInactive}
     */
    public void channelInactive(ChannelHandlerContext ctx) {
        // Buffered reads will never be delivered once the channel is inactive, so they are
        // released to free their buffers.
        if (readQueue != null) {
            Object msg;
            while ((msg = readQueue.poll()) != null) {
                ReferenceCountUtil.safeRelease(msg);
            }
        }

        // Fails the held writes so their promises complete instead of waiting forever.
        if (writeQueue != null && !writeQueue.isEmpty()) {
            Channel ch = ctx.channel();
            writeQueue.removeAndFailAll(new DiscardedWriteException(String.format(
                    "pending write discarded by inactive channel: ch=%s local=%s remote=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress())));
        }

        ctx.fireChannelInactive();
    }

    /**
     * Closes the channel. The {@code closing} flag is used to discard any further traffic on the
     * channel while it closes.
     */
    public void closeInsecureChannel(ChannelHandlerContext ctx) {
        // The flag is set before close, so any traffic that arrives while the close is in progress
        // is discarded.
        closing = true;
        ctx.channel().close();
    }

    /**
     * Buffers reads and writes until {@link #resumeDataFlow(ChannelHandlerContext)} is called.
     */
    public void pauseDataFlow(ChannelHandlerContext ctx) {
        buffering = true;
        // Stops the channel from requesting more reads. Messages that still arrive are queued by
        // channelRead.
        ctx.channel().config().setAutoRead(false);
    }

    /**
     * Resumes data flow on the channel. Any queued messages will be written or propagated to the
     * next handler before new messages.
     */
    public void resumeDataFlow(ChannelHandlerContext ctx) {
        // Held writes go out and are flushed before the queued reads are replayed to later
        // handlers.
        buffering = false;
        ctx.channel().config().setAutoRead(true);
        flushQueuedWrites(ctx);
        flushQueuedReads(ctx);
    }

    private void flushQueuedReads(ChannelHandlerContext ctx) {
        if (readQueue != null) {
            int consumed = 0;
            Object msg = null;
            while ((msg = readQueue.poll()) != null) {
                consumed++;
                ctx.fireChannelRead(msg);
            }
            // Read-complete fires only if at least one message was replayed. For example, three
            // queued messages give three channelRead events and one read-complete.
            if (consumed > 0) {
                ctx.fireChannelReadComplete();
            }
            readQueue = null;
        }
    }

    private void flushQueuedWrites(ChannelHandlerContext ctx) {
        // May create the queue, so there is always one to drain, even if it is empty.
        getWriteQueue(ctx).removeAndWriteAll();
        if (needsFlush) {
            needsFlush = false;
            ctx.flush();
        }
    }

    private WriteQueue getWriteQueue(ChannelHandlerContext ctx) {
        if (writeQueue == null) {
            writeQueue = writeQueueFactory.create(ctx);
        }
        return writeQueue;
    }

    private Queue<Object> getReadQueue() {
        if (readQueue == null) {
            readQueue = readQueueFactory.create();
        }
        return readQueue;
    }
}
