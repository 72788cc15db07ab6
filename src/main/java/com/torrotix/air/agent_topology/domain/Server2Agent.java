/*
 * JPA entity recording a directed link from one server to one agent, persisted in top_server2agent
 * with its UUID key stored as characters. The public constructor passes both ends to
 * Check.nonNull, then takes a fresh id from IDGenerator. There are no setters, so the ends and id
 * stay fixed afterwards. The protected no-argument constructor is the one JPA uses when loading
 * rows.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Link entity that holds a connection from a server to an agent.
 */
@Entity
@Table(name = "top_server2agent")
@Cache( usage = CacheConcurrencyStrategy.NONE )
public class Server2Agent {

    @Id @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull @Column(name = "from_server_id")
    private ServerId fromServerId;

    @NotNull @Column(name = "to_agent_id")
    private AgentId toAgentId;

    protected Server2Agent() {
        // do nothing
    }

    public Server2Agent(ServerId fromServerId, AgentId toAgentId) {
        Check.nonNull(fromServerId);
        Check.nonNull(toAgentId);

        this.id = IDGenerator.createID();
        this.fromServerId = fromServerId;
        this.toAgentId = toAgentId;
    }

    public UUID getId() {
        return id;
    }

    public ServerId getFromServerId() {
        return fromServerId;
    }

    public AgentId getToAgentId() {
        return toAgentId;
    }

    @Override
    public String toString() {
        // The %08x pads the identity hash to eight hex digits, so a hash of 123456 prints as
        // Server2Agent@0001e240{...}; this tells apart instances whose fields are identical.
        return String.format("%s@%08x{id=%s, fromServerId=%s, toAgentId=%s}",
                getClass().getSimpleName(),
                System.identityHashCode(this),
                id,
                fromServerId,
                toAgentId);
    }
}
