/*
 * Server message that pairs a RelayMessage with the RelayId it is addressed to; both fields are
 * plain mutable references, set and returned without null checks or copying, so either may be null
 * until set.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;

public class RelayMessageWrapperMessage extends ServerMessage {
    private RelayId destination;
    private RelayMessage message;

    public RelayId getDestination() {
        return destination;
    }

    public void setDestination(RelayId destination) {
        this.destination = destination;
    }

    public RelayMessage getMessage() {
        return message;
    }

    public void setMessage(RelayMessage message) {
        this.message = message;
    }
}
