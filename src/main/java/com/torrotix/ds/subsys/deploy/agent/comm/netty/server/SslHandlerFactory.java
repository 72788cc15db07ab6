/*
 * Wraps one SslContext and makes a new SslHandler from it for each ByteBufAllocator, rejecting a
 * null context or allocator with NullPointerException.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

public class SslHandlerFactory {

    final SslContext sslContext;

    public SslHandlerFactory(SslContext sslContext) {
        sslContext.getClass();
        this.sslContext = sslContext;
    }

    public SslHandler create(ByteBufAllocator alloc) {
        alloc.getClass();
        return sslContext.newHandler(alloc);
    }
}
