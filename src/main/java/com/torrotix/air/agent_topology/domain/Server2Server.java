/*
 * JPA entity for a directed link between two different servers, stored in top_server2server. The
 * public constructor checks both ids with Check.nonNull, refuses a link whose ends are equal, and
 * only then generates the UUID key. With no setters, the direction cannot change later, so the
 * reverse direction needs a separate entity with from and to swapped.
 */
package com.torrotix.air.agent_topology.domain;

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
 * This is the link entity that holds a connection between two distinct servers.
 */
@Entity
@Table(name = "top_server2server")
@Cache( usage = CacheConcurrencyStrategy.NONE )
public class Server2Server {

    @Id @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull @Column(name = "from_server_id")
    private ServerId fromServerId;

    @NotNull @Column(name = "to_server_id")
    private ServerId toServerId;

    protected Server2Server() {
        // do nothing
    }

    public Server2Server(ServerId fromServerId, ServerId toServerId) {
        Check.nonNull(fromServerId);
        Check.nonNull(toServerId);

        // The ends are compared with ServerId.equals rather than by identity, so the link is
        // refused whenever that method reports them equal; the message names the id.
        if ( fromServerId.equals(toServerId) ) {
            throw new IllegalArgumentException("Cannot connect server to self: " + fromServerId);
        }

        this.id = IDGenerator.createID();
        this.fromServerId = fromServerId;
        this.toServerId = toServerId;
    }

    public UUID getId() {
        return id;
    }

    public ServerId getFromServerId() {
        return fromServerId;
    }

    public ServerId getToServerId() {
        return toServerId;
    }

    @Override
    public String toString() {
        // Uses the same layout as the other link entities: simple class name, eight-digit hex
        // identity hash, then the id and both ends.
        return String.format("%s@%08x{id=%s, fromServerId=%s, toServerId=%s}",
                getClass().getSimpleName(),
                System.identityHashCode(this),
                id,
                fromServerId,
                toServerId);
    }
}
