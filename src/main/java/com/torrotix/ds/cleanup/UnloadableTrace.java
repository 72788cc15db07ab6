/*
 * Persistent record whose only column is a UUID primary key, stored as characters in
 * rt_unloadable_trace.
 */
package com.torrotix.ds.cleanup;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "rt_unloadable_trace")
public class UnloadableTrace {
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /*
     * No-arg constructor required by JPA/Hibernate
     */
    protected UnloadableTrace() {
    }

    public UnloadableTrace(UUID id) {
        this.id = id;
        // Throws NullPointerException for a null id, after the field is assigned.
        id.getClass();
    }

    public UUID getId() {
        return id;
    }
}
