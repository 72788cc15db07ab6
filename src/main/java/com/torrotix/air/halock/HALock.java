/*
 * One row of hlk_lock: a cluster-wide lock shared by the servers that use the same database. The
 * owner column holds the random UUID of the lock manager (one per server start) that holds the
 * lock, or null when it is free. last_locked_heartbeat is a counter: the holder raises it at every
 * heartbeat, and other servers treat a held lock whose counter has not moved for the lock timeout
 * as abandoned. The same counter serves as a cluster-wide version number for
 * HALockManager.lockAndIncrementCounter.
 */
package com.torrotix.air.halock;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "hlk_lock")
public class HALock {

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /** the lock manager holding the lock, null when free */
    @Column(name = "owner")
    @Type(type = "uuid-char")
    private UUID owner;

    /** heartbeat counter, raised by the holder and by lockAndIncrementCounter */
    @Column(name = "last_locked_heartbeat", nullable = false)
    private long lastLockedHeartbeat;

    /** wall-clock time of the last acquisition, for diagnostics only */
    @Column(name = "locked_date")
    private Long lockedDate;

    protected HALock() {
        // for hibernate
    }

    public HALock(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("Lock id cannot be null");
        }
        this.id = id;
        this.lastLockedHeartbeat = 0;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean isLocked() {
        return owner != null;
    }

    public boolean isOwnedBy(UUID candidate) {
        return owner != null && owner.equals(candidate);
    }

    void acquire(UUID newOwner) {
        this.owner = newOwner;
        this.lockedDate = System.currentTimeMillis();
        this.lastLockedHeartbeat++;
    }

    void release() {
        this.owner = null;
    }

    long heartbeat() {
        return ++this.lastLockedHeartbeat;
    }

    public long getLastLockedHeartbeat() {
        return lastLockedHeartbeat;
    }

    public Long getLockedDate() {
        return lockedDate;
    }

    @Override
    public String toString() {
        return "HALock{" + id + ", owner=" + owner + ", heartbeat=" + lastLockedHeartbeat + "}";
    }
}
