/*
 * Holds one shared ProtocolSerializer and builds a SendHelper for a given channel or handler
 * context with it; a null serializer is rejected with NullPointerException, so the factory is
 * never built.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

public class SendHelperFactory {
    private final ProtocolSerializer serializer;

    public SendHelperFactory(ProtocolSerializer serializer) {
        this.serializer = serializer;
        Objects.requireNonNull(serializer);
    }

    public SendHelper createFromChannel(Channel channel) {
        return SendHelper.forChannel(channel, serializer);
    }

    public SendHelper createFromContext(ChannelHandlerContext context) {
        return SendHelper.forContext(context, serializer);
    }
}

// vim: set expandtab tabstop=4 shiftwidth=4 softtabstop=4 :
