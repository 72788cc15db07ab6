/*
 * Maps one commit as a read-only, cached Hibernate entity holding who committed, when, an optional
 * comment, and a list of per-path entries marked modified, deleted or purged. The static lazy
 * helpers let equality, hashing and printing work on uninitialized Hibernate proxies by reading
 * the identifier from the proxy's LazyInitializer, so nothing is loaded from the database. The
 * instance equals, hashCode and toString delegate to those helpers, and PersistentRecord reuses
 * them for its lazily fetched commit. Entries are added through the addPath methods and saved with
 * the commit by cascade; the getPath list methods filter those entries by type.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.CommitPathEntry.EntryType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Immutable;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.validator.constraints.Length;

/**
 * Immutable and held in the read-only vcCache region, so Hibernate ignores changes to a loaded
 * instance; all state, path entries included, must be in place before the first save.
 */
@Entity
@Table(name = "vc_commit")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY, region = "vcCache")
@Immutable
public class Commit
implements Comparable<Commit>, Serializable {
    /**
     * For Java serialization compatibility - changes to the class definition
     * must increment this number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the id without initializing a proxy, because a HibernateProxy's LazyInitializer
     * already holds the identifier; for a loaded instance it uses the plain getter. A null commit
     * fails with NullPointerException in that fallback.
     */
    static Long getIdLazily(Commit commit) {
        if (commit instanceof HibernateProxy) {
            LazyInitializer li = ((HibernateProxy) commit).getHibernateLazyInitializer();
            return (Long) li.getIdentifier();
        }

        return commit.getId();
    }

    /**
     * Mixes the class hash with the id, so a proxy and a loaded instance of the same row produce
     * the same hash.
     */
    static int hashCodeLazily(Commit commit) {
        int hash = 1;
        hash = hash * 31 + Commit.class.hashCode();
        hash = hash * 31 + getIdLazily(commit).hashCode();
        return hash;
    }

    /**
     * For id 42 this gives "Commit#42", whether the argument is a proxy or a loaded instance.
     */
    static String toStringLazily(Commit commit) {
        return Commit.class.getSimpleName() + "#" + getIdLazily(commit);
    }

    /**
     * Compares values that may be commits, commit proxies or null, matching commits by id alone;
     * two non-commit values fall back to their own equals.
     */
    static boolean equalsLazily(Object a, Object b) {
        // Both are the same instance, and might both be null.
        if (a == b) {
            return true;
        }

        boolean aIsCommit = a instanceof Commit;
        boolean bIsCommit = b instanceof Commit;
        // A Hibernate proxy of this entity is also an instance of Commit, so proxies and loaded
        // entities take the same id comparison.
        if (aIsCommit && bIsCommit) {
            // Both are hibernate entities, check for equal ids.
            return Objects.equals(getIdLazily((Commit) a), getIdLazily((Commit) b));
        }
        else if (aIsCommit || bIsCommit) {
            // Only one is a hibernate entity, they are automatically unequal.
            return false;
        }
        else {
            // Both are non-hibernate entities.
            return a.equals(b);
        }
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /** the primary key */
    @Id
    @Column(name = "id")
    private Long id;

    /** The time the commit was made. */
    @Column(name = "commit_time")
    private Long time;

    /** The user that made the commit. */
    @NotNull
    @Column(name = "commit_user")
    @Length(min = 1, max = 255)
    private String user;

    /** The optional comment. */
    @Column(name = "commit_comment")
    @Length(max = 1000)
    private String comment;

    /** The path entries for this commit */
    @OneToMany(mappedBy = "commit")
    @Cascade(CascadeType.ALL)
    private List<CommitPathEntry> pathEntries;

    //**********************************************************************************************
    // CTOR
    //**********************************************************************************************
    /**
     * CTOR
     */
    protected Commit() {
        // needed by hibernate
    }

    /**
     * CTOR
     * @param   id       the id
     * @param   user     the user
     * @param   comment  the comment
     */
    Commit(Long id, String user, String comment) {
        // The time comes from the local clock in milliseconds when the object is constructed, not
        // when it is saved.
        this.id = id;
        this.time = Long.valueOf(System.currentTimeMillis());
        this.user = user;
        this.comment = comment;

        // Starts empty; entries added here are saved together with the commit through the ALL
        // cascade on pathEntries.
        this.pathEntries = new ArrayList<CommitPathEntry>();
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /**
     * Adds a path modified entry.
     * @param   path  the path
     */
    void addPathModified(String path) {
        // Each entry holds a back reference to this commit, and that reference is the owning side
        // named by mappedBy, so it fills the commit_id column.
        this.pathEntries.add(new CommitPathEntry(this, path, EntryType.MODIFIED));
    }

    /**
     * Adds a path deleted entry.
     * @param   path  the path
     */
    void addPathDeleted(String path) {
        this.pathEntries.add(new CommitPathEntry(this, path, EntryType.DELETED));
    }

    /**
     * Adds a path purged entry.
     * @param   path  the path
     */
    void addPathPurged(String path) {
        this.pathEntries.add(new CommitPathEntry(this, path, EntryType.PURGED));
    }

    /**
     * @return  the id
     */
    public long getId() {
        // Unboxes id, so calling it on an instance whose id was never set throws
        // NullPointerException.
        return id;
    }

    /**
     * @return  the time
     */
    public long getTime() {
        return time;
    }

    /**
     * @return  the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return  the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return  the paths made in the commit
     */
    public List<String> getPathModifiedList() {
        // Walks all entries in insertion order and returns a new list on each call. Purged entries
        // appear in neither this list nor the deleted list.
        List<String> result = new ArrayList<String>();

        for (CommitPathEntry entry : this.pathEntries) {
            if (entry.getType() == EntryType.MODIFIED) {
                result.add(entry.getPath());
            }
        }

        return result;
    }

    /**
     * @return the paths that were deleted in the commit
     */
    public List<String> getPathDeletedList() {
        List<String> result = new ArrayList<String>();
        for (CommitPathEntry entry : this.pathEntries) {
            if (entry.getType() == EntryType.DELETED) {
                result.add(entry.getPath());
            }
        }
        return result;
    }

    /**
     * @see java.lang.Comparable
     */
    @Override
    public int compareTo(Commit other) {
        // Orders commits by ascending id.
        return this.id.compareTo(other.getId());
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to the id-based helper, so a proxy and the loaded instance of the same row are
        // equal.
        return equalsLazily(this, obj);
    }

    @Override
    public int hashCode() {
        return hashCodeLazily(this);
    }

    @Override
    public String toString() {
        return toStringLazily(this);
    }
}
