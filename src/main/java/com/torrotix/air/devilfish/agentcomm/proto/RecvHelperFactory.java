/*
 * Holds one shared ProtocolSerializer and builds a RecvHelper for a given channel or handler
 * context with it; a null serializer is rejected with NullPointerException, so the factory is
 * never built.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

public class RecvHelperFactory {
    private final ProtocolSerializer serializer;

    public RecvHelperFactory(ProtocolSerializer serializer) {
        this.serializer = serializer;
        Objects.requireNonNull(serializer);
    }

    public RecvHelper createFromChannel(Channel channel) {
        return RecvHelper.forChannel(channel, serializer);
    }

    public RecvHelper createFromContext(ChannelHandlerContext context) {
        return RecvHelper.forContext(context, serializer);
    }
}

// vim: set expandtab tabstop=4 shiftwidth=4 softtabstop=4 :
