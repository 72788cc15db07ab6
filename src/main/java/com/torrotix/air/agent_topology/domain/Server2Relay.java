/*
 * JPA entity for a directed server-to-relay link in top_server2relay. Both end columns are
 * annotated NotNull, and the id column holds the UUID in character form. The public constructor
 * checks both ends with Check.nonNull before assigning a generated id; JPA instead uses the
 * protected no-argument constructor and fills the fields itself.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.air.devilfish.agentcomm.RelayId;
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
 * Link entity that holds a connection from a server to a relay.
 */
@Entity
@Table(name = "top_server2relay")
@Cache( usage = CacheConcurrencyStrategy.NONE )
public class Server2Relay {

    @Id @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull @Column(name = "from_server_id")
    private ServerId fromServerId;

    @NotNull @Column(name = "to_relay_id")
    private RelayId toRelayId;

    protected Server2Relay() {
        // do nothing
    }

    /**
     * No duplicate check happens here: two calls with the same server and relay build two
     * entities, each with its own createID result.
     */
    public Server2Relay(ServerId fromServerId, RelayId toRelayId) {
        Check.nonNull(fromServerId);
        Check.nonNull(toRelayId);

        this.id = IDGenerator.createID();
        this.fromServerId = fromServerId;
        this.toRelayId = toRelayId;
    }

    public UUID getId() {
        return id;
    }

    public ServerId getFromServerId() {
        return fromServerId;
    }

    public RelayId getToRelayId() {
        return toRelayId;
    }

    @Override
    public String toString() {
        return String.format("%s@%08x{id=%s, fromServerId=%s, toRelayId=%s}",
                getClass().getSimpleName(),
                System.identityHashCode(this),
                id,
                fromServerId,
                toRelayId);
    }
}
