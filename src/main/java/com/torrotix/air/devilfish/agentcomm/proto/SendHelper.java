/*
 * Stamps outgoing messages with a per-channel id and writes them as WebSocket text frames on one
 * Netty channel. Every send is moved onto the channel's event loop, where send0 assigns the id and
 * builds the frame: a NoIdleMessage builds its own, and anything else is serialized by
 * ProtocolSerializer and encoded as UTF-8 JSON. The frame is then written if the channel is
 * active, or released if it is not. Ids come from a generator stored as a channel attribute, so
 * all SendHelpers on one channel share one counter. Debug loggers record each send or drop, and an
 * optional listener logs how long each write took.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SendHelper {
    private static final Logger send = ACLoggers.msg.send;
    private static final Logger noidleSend = ACLoggers.noidle.send;

    private static final Logger timeSend = ACLoggers.time.msg.send;
    private static final Logger noidleTime = ACLoggers.time.noidle.send;

    /**
     * Channel attribute holding the shared id generator, one per channel however many helpers are
     * built for it.
     */
    private static final AttributeKey<MessageIdGenerator>
        SendHelperMessageIdGenerator =
            AttributeKey.valueOf("SendHelperMessageIdGenerator");

    private final ProtocolSerializer serializer;
    private final Channel channel;
    private final MessageIdGenerator idGenerator;
    /**
     * Target of the writes: a channel writes from the pipeline tail, while a handler context
     * writes from its own handler onward.
     */
    private final ChannelOutboundInvoker invoker;
    /**
     * Lazily cached remote endpoint id, filled in by getDestination.
     */
    private EndpointId destination;

    public static SendHelper forChannel(Channel channel,
            ProtocolSerializer serializer) {
        return new SendHelper(channel, channel, serializer);
    }

    public static SendHelper forContext(ChannelHandlerContext context,
            ProtocolSerializer serializer) {
        return new SendHelper(context.channel(), context, serializer);
    }

    private SendHelper(Channel channel, ChannelOutboundInvoker invoker,
            ProtocolSerializer serializer) {
        this.channel = Objects.requireNonNull(channel);
        this.invoker = Objects.requireNonNull(invoker);
        this.serializer = Objects.requireNonNull(serializer);
        MessageIdGenerator gen;
        Attribute<MessageIdGenerator> attr =
            channel.attr(SendHelperMessageIdGenerator);
        // Reuses an existing generator if there is one; otherwise setIfAbsent settles a race, so
        // if another helper installed one first, that one wins and the new one is discarded.
        if ((gen = attr.get()) == null) {
            gen = new MessageIdGenerator(channel.id());
            MessageIdGenerator g = attr.setIfAbsent(gen);
            if (g != null) {
                gen = g;
            }
        }
        this.idGenerator = gen;
    }

    public void send(final Object msg) {
        // It's possible to send messages from outside the event loop, so
        // always use the event loop thread for sends.
        if (channel.eventLoop().inEventLoop()) {
            send0(msg);
        }
        else {
            channel.eventLoop().execute(new Runnable() {
                @Override
                public void run() {
                    send0(msg);
                }
            });
        }
    }

    private void send0(Object msg) {
        // The id is taken before the active check, so a dropped message still uses a number; if
        // <short id>:1 is dropped, the next send gets <short id>:2.
        String messageId = newMessageId();
        // Only messages implementing HasMessageId carry the id; for any other message it appears
        // only in the logs.
        if (msg instanceof HasMessageId) {
            ((HasMessageId) msg).setMessageId(messageId);
        }

        TextWebSocketFrame frame ;
        String text = null;
        Logger sendLogger;
        Logger timeLogger;

        // NoIdleMessages have special handling.  We don't JSON-serialize them.
        if (msg instanceof NoIdleMessage) {
            frame = ((NoIdleMessage) msg).toFrame();
            sendLogger = noidleSend;
            timeLogger = noidleTime;
        }
        else {
            // A serialization failure throws here on the event loop thread before any frame
            // exists.
            text = serializer.serialize(msg);
            frame = new TextWebSocketFrame(encodeString(text));
            sendLogger = send;
            timeLogger = timeSend;
        }

        // On an inactive channel the frame is released unwritten and the drop is logged.
        if (channel.isActive()) {
            if (sendLogger.isDebugEnabled()) {
                if (text == null) {
                    text = frame.text();
                }
                sendLogger.debug(String.format(
                        "Send: ch=%s local=%s remote=%s dest=%s mid=%s",
                        channel.id(),
                        ACLoggers.formatSocketAddress(channel.localAddress()),
                        ACLoggers.formatSocketAddress(channel.remoteAddress()),
                        getDestination(),
                        messageId));
            }
            SendTimeListener timingListener = null;
            // The listener exists only when timing debug is on, and it reads its start time before
            // the write, so the logged duration spans from just before writeAndFlush to
            // completion.
            if (timeLogger.isDebugEnabled()) {
                timingListener =
                    new SendTimeListener(timeLogger, getDestination(),
                            messageId);
            }
            ChannelFuture future = invoker.writeAndFlush(frame);
            if (timingListener != null) {
                future.addListener(timingListener);
            }
            // On failure, the exception is fired down the pipeline and the channel is closed.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            future.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
        else {
            // Needed because the frame holds a reference-counted buffer that nothing else will
            // free.
            frame.release();
            if (sendLogger.isDebugEnabled()) {
                sendLogger.debug(String.format(
                        "Drop: channel inactive: ch=%s local=%s remote=%s " +
                            "dest=%s mid=%s",
                        channel.id(),
                        ACLoggers.formatSocketAddress(channel.localAddress()),
                        ACLoggers.formatSocketAddress(channel.remoteAddress()),
                        getDestination(),
                        messageId));
            }
        }
    }

    private String getDestination() {
        EndpointId dst = destination;
        if (dst == null) {
            // A null lookup result leaves the cache empty, so later calls retry the lookup.
            destination = dst = EndpointIdAttrs.getRemoteId(channel);
            if (dst == null) {
                return "<unknown>";
            }
        }
        return dst.toString();
    }

    private String newMessageId() {
        return idGenerator.newId();
    }

    private ByteBuf encodeString(String text) {
        // Null or empty text gets the shared empty buffer, with no allocation.
        if (text == null || text.isEmpty()) {
            return Unpooled.EMPTY_BUFFER;
        }

        // Encodes into a buffer from the channel's own allocator.
        return ByteBufUtil.encodeString(channel.alloc(), CharBuffer.wrap(text),
                StandardCharsets.UTF_8);
    }

    /**
     * Takes nanoTime at construction and, when the write completes, logs elapsed seconds and
     * success; for example, 1,500,000 ns logs duration=0.001500000.
     */
    private static final class SendTimeListener
            implements ChannelFutureListener {
        private final Logger timeLogger;
        private final Object destination;
        private final String messageId;
        private final long start;

        SendTimeListener(Logger timeLogger, Object destination,
                String messageId) {
            this.timeLogger = Objects.requireNonNull(timeLogger);
            this.destination = Objects.requireNonNull(destination);
            this.messageId = Objects.requireNonNull(messageId);
            this.start = System.nanoTime();
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            final long end = System.nanoTime();
            // The level is checked again because it may change between the write and its
            // completion.
            if (timeLogger.isDebugEnabled()) {
                final double duration = (end - start) / 1e9;
                final boolean success = future.isSuccess();
                final Channel ch = future.channel();

                timeLogger.debug(String.format(
                        "Send time: ch=%s local=%s remote=%s dest=%s mid=%s "+
                            "duration=%.9f success=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        destination,
                        messageId,
                        duration,
                        success));
            }
        }
    }

    /**
     * Ids are the channel's short id, a colon, then a counter that starts at 1, as in <short id>:1
     * then <short id>:2; AtomicLong keeps them distinct across threads.
     */
    private static final class MessageIdGenerator {
        private final String channelId;
        private final AtomicLong counter;

        MessageIdGenerator(ChannelId channelId) {
            this.channelId = Objects.requireNonNull(channelId).asShortText()
                + ":";
            this.counter = new AtomicLong();
        }

        String newId() {
            return channelId + counter.incrementAndGet();
        }
    }
}
