/*
 * Singleton for the NOIDLE text frame. It holds one read-only buffer, and each toFrame call wraps
 * a retained duplicate of it. Every frame therefore has its own indices, and releasing a frame
 * drops only the reference that call added.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.CharsetUtil;

/**
 * <pre>
 * NOIDLE
 * </pre>
 */
public final class NoIdleMessage {

    public static final NoIdleMessage INSTANCE = new NoIdleMessage();

    private final ByteBuf content = Unpooled.copiedBuffer("NOIDLE", CharsetUtil.UTF_8).asReadOnly();

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public TextWebSocketFrame toFrame() {
        return new TextWebSocketFrame(content.retainedDuplicate());
    }
}
