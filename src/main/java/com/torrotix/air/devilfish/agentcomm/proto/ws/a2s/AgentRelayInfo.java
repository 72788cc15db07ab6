package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * Encapsulates agent relay related information.
 */
public class AgentRelayInfo
        implements Cloneable {
    // instance data
    private RelayId relayId;
    
    // public methods
    /**
     * Return the relay entity id.
     */
    public RelayId getRelayId() {
        return relayId;
    }

    /**
     * Set the relay entity id.
     * @param relayId
     */
    public void setRelayId(RelayId relayId) {
        this.relayId = relayId;
    }

    @Override
    public String toString() {
        return String.format("{id=%s}", relayId);
    }

    @Override
    public AgentRelayInfo clone() {
        try {
            // Shallow copy: the clone shares the same RelayId instance.
            return (AgentRelayInfo) super.clone();
        }
        catch (CloneNotSupportedException impossible) {
            // Cannot happen because the class implements Cloneable. It is wrapped unchecked so
            // clone() needs no throws clause.
            throw new RuntimeException(impossible);
        }
    }
}
