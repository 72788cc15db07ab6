/*
 * JPA entity for the rt_deletable_trace table holding only a UUID key, stored as characters via
 * Hibernate's uuid-char type.
 */
package com.torrotix.ds.cleanup;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Supports tracking of deletable traces.
 */
@Entity
@Table(name="rt_deletable_trace")
public class DeletableTrace {

    @Id
    @Type(type="uuid-char")
    @Column(name = "id")
    private UUID id;

    @SuppressWarnings("unused")
    protected DeletableTrace() {
        // for ORM
    }

    /**
     * A trace cannot be created without an id; null is rejected here.
     */
    public DeletableTrace(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

    public UUID getId() {
        return this.id;
    }
}
