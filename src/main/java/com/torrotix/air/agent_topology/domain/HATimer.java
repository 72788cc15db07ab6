/*
 * JPA entity holding one timer row, with a generated UUID key and a single long fired value.
 * fire() stamps that value with the current time, and the protected no-argument constructor is the
 * one JPA uses when loading rows.
 */
package com.torrotix.air.agent_topology.domain;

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

@Entity
@Table(name = "top_hatimer")
@Cache( usage = CacheConcurrencyStrategy.NONE )
public class HATimer {

    @Id @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull @Column(name = "fired")
    private long fired;

    protected HATimer() {
        // do nothing
    }

    /**
     * The starting value is stored unchanged; fired is a plain long, so zero or negative values
     * are accepted.
     */
    public HATimer(long initialValue) {
        this.id = IDGenerator.createID();
        this.fired = initialValue;
    }

    public UUID getId() {
        return id;
    }

    public long getFired() {
        return fired;
    }

    public void setFired(long fired) {
        this.fired = fired;
    }

    /**
     * Overwrites any earlier value with wall-clock epoch milliseconds, so it can move backwards if
     * the system clock is adjusted.
     */
    public void fire() {
        setFired(System.currentTimeMillis());
    }
}
