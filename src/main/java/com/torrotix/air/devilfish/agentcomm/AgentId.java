/*
 * An agent identifier held as a validated string. Construction rejects strings that
 * Naming.isAgentId refuses. Equality, hashing, ordering and both accessors all use that one
 * string.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

public final class AgentId implements Serializable, Comparable<AgentId>, EndpointId {
    private static final long serialVersionUID = 1L;
    
    public static boolean isAgentId(String id) {
        return Naming.isAgentId(id);
    }
    
    private final String id;
    
    /**
     * The field is final and set only after validation, so every instance holds an accepted ID.
     */
    public AgentId(String id) {
        Check.nonNull(id);
        if (!isAgentId(id)) {
            throw new IllegalArgumentException("Invalid agent ID: " + id);
        }
        this.id = id;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal exactly when their strings are equal, which keeps equals
        // consistent with hashCode and compareTo.
        if (obj instanceof AgentId) {
            return id.equals(((AgentId) obj).id);
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public String toString() {
        return getId();
    }
    
    @Override
    public int compareTo(AgentId o) {
        // Ordering is plain String comparison, case-sensitive and by character value.
        return id.compareTo(o.id);
    }
    
    @Override
    public String getId() {
        return id;
    }

    /**
     * This returns the same string as getId and toString.
     */
    public String getEndpointId() {
        return id;
    }
}
