/*
 * Server message holding a list of RelayId values; the list reference is stored and returned as
 * given, without copying or null checks.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.List;

public class RelayConnectMessage extends ServerMessage {
    private List<RelayId> relayIds;

    public List<RelayId> getRelayIds() {
        return relayIds;
    }

    public void setRelayIds(List<RelayId> relayIds) {
        this.relayIds = relayIds;
    }
}
