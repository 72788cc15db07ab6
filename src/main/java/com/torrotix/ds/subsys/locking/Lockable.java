/*
 * Stores one named lock as a row of ds_lockable that LockRequest rows refer to. The unique
 * constraint on lock_name means each name maps to at most one Lockable.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name= "ds_lockable", uniqueConstraints = @UniqueConstraint(columnNames = { "lock_name" }) )
public class Lockable extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    // Between 1 and 4000 characters; the constructor and setter both reject null or empty names.
    @NotNull
    @Length(min = 1, max = 4000)
    @Column(name = "lock_name")
    private String lockName;

    // LockableFactory always creates lockables with a value of 1.
    @NotNull
    @Column(name = "max_permits")
    private int maxPermits;

    protected Lockable() {
        super();
    }

    // Assigns a fresh ID so the entity can be saved at once.
    public Lockable(String lockName, int maxPermits) {
        Check.nonEmpty(lockName, "lockName");

        this.id = IDGenerator.createID();
        this.lockName = lockName;
        this.maxPermits = maxPermits;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public void setLockName(String lockName) {
        Check.nonEmpty(lockName, "lockName");
        this.lockName = lockName;
    }

    public String getLockName() {
        return lockName;
    }

    public int getMaxPermits() {
        return maxPermits;
    }

    public void setMaxPermits(int maxPermits) {
        this.maxPermits = maxPermits;
    }
}
