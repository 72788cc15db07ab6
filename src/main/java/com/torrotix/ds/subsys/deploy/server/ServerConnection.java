/*
 * Records one directed link between two servers as seen by an owning server, which must be one of
 * the link's ends. Owner, from and to together form the key, and equals and hashCode use exactly
 * those three, so the creation time never tells two records apart. getRemoteId gives the end that
 * is not the owner.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name="ds_server_connection")
public class ServerConnection implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @NotNull
    @Column(name = "owner")
    private ServerId ownerId;

    @Id
    @NotNull
    @Column(name="from_id")
    private ServerId fromId;

    @Id
    @NotNull
    @Column(name="to_id")
    private ServerId toId;

    @NotNull
    @Column(name="created_date")
    private long connectionDate;  

    protected ServerConnection() {
        // for hibernate
    }

    public ServerConnection(ServerId owner, ServerId from, ServerId to) {
        this.ownerId = owner;
        // Each null check runs right after its field is set, so any null argument throws
        // NullPointerException and construction fails.
        Objects.requireNonNull(owner);
        this.fromId = from;
        Objects.requireNonNull(from);
        this.toId = to;
        Objects.requireNonNull(to);

        // With owner A, from A to B passes, while from B to C throws because A is neither end.
        if (!owner.equals(from) && !owner.equals(to)) {
            throw new IllegalArgumentException("Owner should only track to connections to or from itself");
        }

        this.connectionDate = System.currentTimeMillis();
    }

    public ServerId getOwnerId() {
        return ownerId;
    }

    public ServerId getFromId() {
        return this.fromId;
    }

    public ServerId getToId() {
        return this.toId;
    }

    public long getConnectionDate() {
        return this.connectionDate;
    }

    /**
     * With owner A, both A→B and B→A give B, and a self-link A→A gives A.
     */
    public ServerId getRemoteId() {
        if (this.ownerId.equals(this.fromId)) {
            return this.toId;
        }
        return this.fromId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fromId.hashCode();
        result = prime * result + toId.hashCode();
        result = prime * result + ownerId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ServerConnection))
            return false;
        ServerConnection other = (ServerConnection) obj;
        if (this.fromId.equals(other.fromId) &&
                this.toId.equals(other.toId) &&
                this.ownerId.equals(other.ownerId)) {
            return true;
        }
        return false;
    }
}
