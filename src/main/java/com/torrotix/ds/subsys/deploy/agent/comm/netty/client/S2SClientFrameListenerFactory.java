/*
 * Builds one S2SClientFrameListener per outgoing connection. Every listener shares this server's
 * id, the manager and the helper factories, while each one gets its own remote id and per-channel
 * connection state.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;

public class S2SClientFrameListenerFactory {

    // Configuration
    private final ServerId localId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SClientConnectionFactory clientConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    public S2SClientFrameListenerFactory(ServerId localId,
            AgentCommunicationManager agentCommunicationManager, S2SClientConnectionFactory clientConnectionFactory,
            RecvHelperFactory recvHelperFactory, SendHelperFactory sendHelperFactory) {
        // Each field is assigned inside requireNonNull, so a null argument makes construction fail
        // with NullPointerException instead of surfacing on first use.
        Objects.requireNonNull(this.localId = localId);
        Objects.requireNonNull(this.agentCommunicationManager =
                agentCommunicationManager);
        Objects.requireNonNull(this.clientConnectionFactory =
                clientConnectionFactory);
        Objects.requireNonNull(this.recvHelperFactory = recvHelperFactory);
        Objects.requireNonNull(this.sendHelperFactory = sendHelperFactory);
    }

    /**
     * Returns a fresh listener on every call because a listener keeps per-channel state; a null
     * remoteId is rejected by the listener's constructor.
     */
    public S2SClientFrameListener create(ServerId remoteId) {
        return new S2SClientFrameListener(localId, remoteId, agentCommunicationManager, clientConnectionFactory,
                recvHelperFactory, sendHelperFactory);
    }

}
