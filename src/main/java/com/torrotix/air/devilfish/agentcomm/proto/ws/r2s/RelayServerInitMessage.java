/*
 * Relay message carrying a single ServerId, stored and returned as given through a plain getter
 * and setter.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.ServerId;

public class RelayServerInitMessage extends RelayMessage {
    private ServerId id;

    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }
}
