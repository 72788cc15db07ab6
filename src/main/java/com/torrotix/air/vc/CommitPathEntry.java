/*
 * Maps one row of vc_commit_path_entry, recording that a path was modified, deleted or purged in a
 * given commit. Rows are created through the public constructor, which assigns a fresh UUID, and
 * are read-only afterwards because the entity is immutable and cached read-only. The getters are
 * protected; Commit uses them to filter its path lists by type.
 */
package com.torrotix.air.vc;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "vc_commit_path_entry")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY, region = "vcCache")
@Immutable
public class CommitPathEntry
implements Serializable {
    private static final long serialVersionUID = 8136593811108836488L;

    /**
     * Stored by constant name (EnumType.STRING), so renaming a constant breaks reading existing
     * rows, while reordering the constants does not.
     */
    public static enum EntryType {
        MODIFIED,
        DELETED,
        PURGED
    }
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /** the primary key */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /** the associated commit */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "commit_id")
    private Commit commit;

    /** the associated path */
    @NotNull
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    /** the entry type */
    @NotNull
    @Column(name = "entry_type")
    @Enumerated(EnumType.STRING)
    private EntryType type;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /**
     * CTOR
     */
    protected CommitPathEntry() {
        // needed by hibernate
    }

    /**
     * CTOR
     * @param  commit  the commit
     * @param  path    the path
     * @param  type    the type
     */
    public CommitPathEntry(Commit commit, String path, EntryType type) {
        // The key comes from IDGenerator when the object is constructed rather than from the
        // database, so it is already set before the entry is saved.
        this.id = IDGenerator.createID();
        this.commit = commit;
        // The path must be 1 to 255 characters under the validation constraints; nothing here
        // checks it, so a violation only shows up when the entity is validated.
        this.path = path;
        this.type = type;
    }

    /**
     * @return   the id
     */
    protected UUID getId() {
        return this.id;
    }

    /**
     * @return  the path
     */
    protected String getPath() {
        return this.path;
    }

    /**
     * @return the type
     */
    protected EntryType getType() {
        return this.type;
    }
}
