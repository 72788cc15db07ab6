/*
 * Maps one row per path in vc_latest_version_entry, each pointing at the PersistentRecord that is
 * currently that path's newest version. The record-taking constructor copies the path, relative
 * version, deleted flag, directory and commit number out of the record into their own columns. The
 * protected setters let package code move an existing entry onto a newer record. Nothing links the
 * copied columns to the record afterwards, so each setter must be called to keep them in step.
 * equals and hashCode depend only on the path and the record.
 */
package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "vc_latest_version_entry")
public class LatestVersionEntry {

    /** the file path */
    @Id
    @NotNull
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    /** the record associated with the latest version of the path */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "persistent_record_id")
    private PersistentRecord record;

    /** the version */
    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;

    /** the deleted flag */
    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted;

    /** the directory */
    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;

    /** the commit associated with this version */
    @NotNull
    @Column(name = "commit_id")
    private Long commit;

    //**********************************************************************************************
    // CTOR
    //**********************************************************************************************
    /**
     * CTOR
     */
    protected LatestVersionEntry() {
        // needed by hibernate
    }

    /**
     * CTOR
     * @param  record  the record of the latest version
     */
    public LatestVersionEntry(PersistentRecord record) {
        // The record must be non-null; all the other columns are read from it here.
        this.record = record;
        // The path is the primary key, so there is at most one entry per path.
        this.path = record.getPath();
        this.relativeVersion = record.getRelativeVersion();
        this.deleted = record.isDeleted();
        this.directory = record.getDirectory();
        // getCommitNumber reads the id through Commit.getIdLazily, so a lazily loaded commit proxy
        // is not initialized just to fill this column.
        this.commit = record.getCommitNumber();
    }

    /**
     * @return the path
     */
    protected String getPath() {
        return this.path;
    }

    /**
     * @return the record
     */
    protected PersistentRecord getPersistentRecord() {
        return this.record;
    }

    /**
     * @param  record  the entry to set
     */
    protected void setPersistentRecord(PersistentRecord record) {
        // Changes only the link to the record; the relative version, deleted flag, directory and
        // commit columns keep their old values until their own setters are called.
        this.record = record;
    }

    /**
     * @return the relative version
     */
    protected Integer getRelativeVersion() {
        return this.relativeVersion;
    }

    /**
     * @param  version  the version to set
     */
    protected void setRelativeVersion(int version) {
        // Takes a primitive int, so this setter cannot store null, unlike the Boolean and Long
        // setters.
        this.relativeVersion = version;
    }

    /**
     * @return the deleted
     */
    protected Boolean isDeleted() {
        return this.deleted;
    }

    /**
     * @param  deleted  the deleted to set
     */
    protected void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the commit
     */
    protected Long getCommitNumber() {
        return this.commit;
    }

    /**
     * @param  commit  the commit to set
     */
    protected void setCommitNumber(Long commit) {
        this.commit = commit;
    }

    /**
     * @return the directory
     */
    protected String getDirectory() {
        return this.directory;
    }

    /**
     * @param  directory  the directory to set
     */
    protected void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof LatestVersionEntry) {
            LatestVersionEntry other = (LatestVersionEntry) obj;
            // Records are compared with PersistentRecord.equals, which matches on path and commit
            // id, so two entries whose records share a path and commit are equal even if the
            // record ids differ.
            result = other.path.equals(this.path) && other.record.equals(this.record);
        }

        return result;
    }

    /**
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.path.hashCode();
        // Uses the same path and record that equals compares; the record's hash is in turn built
        // from its path and commit id.
        hash = hash * 31 + this.record.hashCode();
        return hash;
    }
}
