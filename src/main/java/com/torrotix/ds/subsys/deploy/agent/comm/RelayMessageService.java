/*
 * Sends a RelayMessage to one relay. The factory registers the communication manager's relay view
 * under this interface.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;

public interface RelayMessageService {

    void send(RelayId relayId, RelayMessage relayMessage);
    
}
