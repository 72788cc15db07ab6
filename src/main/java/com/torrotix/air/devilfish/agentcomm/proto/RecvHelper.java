/*
 * Deserializes incoming JSON text for one Netty channel and logs each receipt at debug level with
 * the channel id, both addresses, the remote endpoint and the message id. A helper is bound to one
 * channel and one serializer, and the private constructor rejects either being null. recvNoIdle
 * only logs and parses nothing. The remote endpoint id is looked up lazily and cached once a
 * lookup succeeds.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.apache.log4j.Logger;

public class RecvHelper {
    private static final Logger recv = ACLoggers.msg.recv;
    private static final Logger noidleRecv = ACLoggers.noidle.recv;

    private final Channel channel;
    private final ProtocolSerializer serializer;
    /**
     * Cached remote endpoint id; it stays null until EndpointIdAttrs returns one, so the lookup is
     * repeated until then.
     */
    private EndpointId source;

    public static RecvHelper forChannel(Channel channel,
            ProtocolSerializer serializer) {
        return new RecvHelper(channel, serializer);
    }
    public static RecvHelper forContext(ChannelHandlerContext context,
            ProtocolSerializer serializer) {
        return new RecvHelper(context.channel(), serializer);
    }

    private RecvHelper(Channel channel, ProtocolSerializer serializer) {
        this.channel = Objects.requireNonNull(channel);
        this.serializer = Objects.requireNonNull(serializer);
    }

    /**
     * Logs on the no-idle logger only; no text is parsed and no message id is reported.
     */
    public void recvNoIdle(String text) {
        if (noidleRecv.isDebugEnabled()) {
            noidleRecv.debug(String.format(
                    "Recv: ch=%s local=%s remote=%s src=%s",
                    channel.id(),
                    ACLoggers.formatSocketAddress(channel.localAddress()),
                    ACLoggers.formatSocketAddress(channel.remoteAddress()),
                    getSource()));
        }
    }

    public <T> T recv(Class<T> type, String json)
            throws MessageDeserializationException {
        if (serializer == null) {
            throw new RuntimeException("can only receive no idle messsages");
        }
        T msg = null;
        try {
            msg = serializer.deserialize(type, json);
        }
        finally {
            if (recv.isDebugEnabled()) {
                String mid = "<none>";
                if (msg instanceof HasMessageId) {
                    mid = ((HasMessageId) msg).getMessageId();
                }

                recv.debug(String.format(
                        "Recv: ch=%s local=%s remote=%s src=%s mid=%s",
                        channel.id(),
                        ACLoggers.formatSocketAddress(channel.localAddress()),
                        ACLoggers.formatSocketAddress(channel.remoteAddress()),
                        getSource(),
                        mid));
            }
        }
        return msg;
    }

    private String getSource() {
        EndpointId src = source;
        if (src == null) {
            // A null lookup result leaves the cache empty, so the next call tries again.
            source = src = EndpointIdAttrs.getRemoteId(channel);
            if (src == null) {
                return "<unknown>";
            }
        }
        return src.toString();
    }
}
