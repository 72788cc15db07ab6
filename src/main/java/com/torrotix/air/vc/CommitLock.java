/*
 * Maps a row of vc_commit_lock whose only column is its primary key, name. The entity has no
 * behaviour of its own; its constructors let Hibernate and package code create a row keyed by a
 * unique name.
 */
package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vc_commit_lock")
public class CommitLock {
    /** the primary key */
    @Id
    @Column(name = "name")
    private String name;

    //**********************************************************************************************
    // CTOR
    //**********************************************************************************************
    /**
     * Needed by hibernate
     */
    protected CommitLock() {
        // nothing
    }

    /**
     * CTOR
     * @param  name the new lock name (just needs to be unique)
     */
    protected CommitLock(String name) {
        this.name = name;
    }
}
