/*
 * Holds the chain factory and serializer shared by all connections, and builds a new
 * ApiSwitchHandler on each create call with fresh helper objects, so handlers never share helper
 * state.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import java.util.Objects;

public class ApiSwitchHandlerFactory {

    private final ApiHandlerChainFactory apiHandlerChainFactory;
    private final ProtocolSerializer serializer;

    public ApiSwitchHandlerFactory(final ApiHandlerChainFactory apiHandlerChainFactory,
            final ProtocolSerializer serializer) {

        // Both dependencies are checked here so that a missing one fails at construction rather
        // than later inside create.
        Objects.requireNonNull(apiHandlerChainFactory);
        Objects.requireNonNull(serializer);

        this.apiHandlerChainFactory = apiHandlerChainFactory;
        this.serializer = serializer;
    }

    public ApiSwitchHandler create() {
        return new ApiSwitchHandler(apiHandlerChainFactory, serializer, new AttrHelper(),
                new ApiSwitchHandler.TimeoutTimerFactory(), new ApiSwitchHandler.ApiPathHelperFactory());
    }

}
