/*
 * Adds a settable relay id to ApiRequest for requests tied to one relay.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.RelayId;

public class RelayApiRequest
extends ApiRequest {
    private RelayId relayId;

    public void setRelayId(RelayId id) {
        this.relayId = id;
    }

    public RelayId getRelayId() {
        return relayId;
    }

}
