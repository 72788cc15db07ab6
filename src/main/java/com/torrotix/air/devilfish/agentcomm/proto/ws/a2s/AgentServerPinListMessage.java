/*
 * Wraps a list of PinInfo entries as an AgentMessage. The list starts empty rather than null, but
 * setServerPins can replace it with null.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.ArrayList;
import java.util.List;

public class AgentServerPinListMessage
    extends AgentMessage {
    
    // instance data
    private List<PinInfo> serverPins = new ArrayList<>();

    public List<PinInfo> getServerPins() {
        return serverPins;
    }

    public void setServerPins(List<PinInfo> serverPins) {
        this.serverPins = serverPins;
    }
}
