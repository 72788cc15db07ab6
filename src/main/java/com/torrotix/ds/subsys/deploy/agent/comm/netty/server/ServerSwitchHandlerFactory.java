/*
 * Builds ServerSwitchHandler instances from one shared set of collaborators: the Api, A2S, S2S and
 * R2S channel handler factories and the ProtocolSerializer, all fixed at construction. Each create
 * call passes these same objects to a new handler but gives it a fresh AttrHelper, so handlers
 * share the factories and serializer but never a helper.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;

public class ServerSwitchHandlerFactory {

    private final ApiSwitchHandlerFactory apiSwitchHandlerFactory;
    private final A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory;
    private final S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory;
    private final R2SServerChannelHandlerFactory r2sServerChannelHandlerFactory;
    private final ProtocolSerializer serializer;

    public ServerSwitchHandlerFactory(ApiSwitchHandlerFactory apiSwitchHandlerFactory,
            A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory,
            S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory,
            R2SServerChannelHandlerFactory r2sServerChannelHandlerFactory, ProtocolSerializer serializer) {

        this.apiSwitchHandlerFactory = apiSwitchHandlerFactory;
        // Each getClass() call is there only for its side effect: a null argument throws
        // NullPointerException here, at construction, rather than later inside create or the
        // handler.
        apiSwitchHandlerFactory.getClass();
        this.a2sServerChannelHandlerFactory = a2sServerChannelHandlerFactory;
        a2sServerChannelHandlerFactory.getClass();
        this.s2sServerChannelHandlerFactory = s2sServerChannelHandlerFactory;
        s2sServerChannelHandlerFactory.getClass();
        this.r2sServerChannelHandlerFactory = r2sServerChannelHandlerFactory;
        r2sServerChannelHandlerFactory.getClass();
        this.serializer = serializer;
        serializer.getClass();
    }

    public ServerSwitchHandler create() {
        return new ServerSwitchHandler(apiSwitchHandlerFactory, a2sServerChannelHandlerFactory,
                s2sServerChannelHandlerFactory, r2sServerChannelHandlerFactory, serializer, new AttrHelper());
    }

}
