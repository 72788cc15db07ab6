/*
 * Maps one stored version of a path: the commit that made it, its relative version, its directory,
 * its deleted flag and its data. The data is held either as a gzip-compressed UTF-8 blob or, in
 * rows that carry it that way, as uncompressed text, so readers must check both fields. New
 * records compress their data on construction, and compressData converts a loaded uncompressed
 * record in place. The commit association is lazy; equality, hashing, printing and getCommitNumber
 * go through Commit's lazy helpers so a proxy commit is not loaded, and the back-compat fetch
 * profile can be enabled to join the commit instead. Metadata rows belong to the record and are
 * cascaded from metadataList.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.commons.util.IO;
import com.torrotix.persistence.IDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A version record (ie. a commit, path, relative version, and data).
 */
@Entity
@Table(name = "vc_persistent_record")
@FetchProfile(
name = PersistentRecord.FETCH_PROFILE_BACK_COMPAT,
fetchOverrides = {
    @FetchProfile.FetchOverride(
    entity = PersistentRecord.class,
    association = "commit",
    mode = FetchMode.JOIN) })
public class PersistentRecord
implements Serializable {
    /**
     * For Java serialization compatibility - changes to the class definition
     * must increment this number.
     */
    private static final long serialVersionUID = -8478218118264738328L;


    /**
     * Enabling this fetch profile in Hibernate joins the commit when loading
     * persistent records, more or less as if eager loading was turned on in
     * the ManyToOne annotation for commits.
     */
    public static final String FETCH_PROFILE_BACK_COMPAT = "persistent-record-back-compat";

    /**
     * Compresses a blob of data.  Can assume data is not null.
     * @param  data  the data blob to compress
     * @return       the compressed blob
     */
    private static byte[] compressData(String data) {
        // Encodes the string as UTF-8, gzips it into memory and returns the bytes, so readers must
        // gunzip and then decode as UTF-8 to recover the text. A null argument throws
        // NullPointerException from getBytes.
        try {
            try (InputStream dataStream = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                    ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipStream = new GZIPOutputStream(compressedStream)) {

                IO.copy(dataStream, gzipStream);

                // Writes the gzip trailer before the buffer is read. The try-with-resources closes
                // gzipStream only after the return value has been taken, so without finish the
                // returned bytes would be an incomplete gzip stream.
                gzipStream.finish();

                return compressedStream.toByteArray();
            }
        }
        catch (IOException e) {
            // In-memory streams still declare IOException; it is wrapped as an unchecked exception
            // so the constructor and compressData need no throws clause.
            throw new RuntimeException("Failed to compress vc persistent data.", e);
        }
    }


    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /** the primary key */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /** the file path */
    @NotNull
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    /** the commit associated with the version */
    @NotNull
    @ManyToOne(
    fetch = FetchType.LAZY)
    @JoinColumn(
    name = "commit_id",
    nullable = false,
    updatable = false)
    private Commit commit;

    /** the version */
    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;

    /** the directory */
    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;

    /**
     * A blob of data.
     * Once the record has been persisted either compressed or uncompressed form of
     * the data will be set.  Therefore everyone must always check both data and compressedData.
     */
    @Lob
    @Column(name = "persistent_data")
    private String data;

    /**
     * A blob of compressed data.
     * Once the record has been persisted either compressed or uncompressed form of
     * the data will be set.  Therefore everyone must always check both data and compressedData.
     */
    @Lob
    @Column(name = "compressed_data")
    private byte[] compressedData;

    /** the deleted flag */
    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted;

    // Has package access. GenericRecordMetadata rows point back through their record field and, by
    // the ALL cascade, are saved and deleted together with this record.
    @OneToMany(
    mappedBy = "record")
    @Cascade(CascadeType.ALL)
    List<GenericRecordMetadata> metadataList;

    //**********************************************************************************************
    // CTOR
    //**********************************************************************************************
    /**
     * CTOR
     */
    protected PersistentRecord() {
        // needed for hibernate
    }

    /**
     * CTOR
     * @param   path             the path to the record
     * @param   commit           the commit that created this version
     * @param   relativeVersion  the version of the path
     * @param   data             the data for the version
     * @param   deleted          true, if the record is simply marking a delete
     */
    PersistentRecord(
        String path,
        Commit commit,
        Integer relativeVersion,
        String data,
        boolean deleted) {

        this.path = path;
        this.commit = commit;
        this.relativeVersion = relativeVersion;
        // New records always store the compressed form, and data is set to null so that only one
        // form is ever set.
        this.compressedData = compressData(data);
        this.data = null;
        this.deleted = deleted;
        // The UUID key comes from IDGenerator, so the record has its id before it is saved.
        this.id = IDGenerator.createID();
        // The directory is the path up to its last slash, without the slash: "/a/b/file" gives
        // "/a/b". A path with no slash makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        this.directory = path.substring(0, path.lastIndexOf('/'));
        this.metadataList = new ArrayList<GenericRecordMetadata>();
    }

    /**
     * Compresses the data, if it is not compressed yet.
     */
    public void compressData() {
        // Does nothing once compressed data exists, so repeated calls are harmless. For a record
        // holding only text, it replaces that text with its compressed form and clears the text
        // field.
        if (this.compressedData == null) {
            this.compressedData = compressData(this.data);
            this.data = null;
        }
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /**
     * @return   the id
     */
    public UUID getId() {
        return this.id;
    }

    /**
     * @return  the commit
     */
    public Commit getCommit() {
        return this.commit;
    }

    public Long getCommitNumber() {
        // Reads the id from a proxy without initializing it, so the commit number is available
        // even when the commit was never fetched; getCommit instead returns the proxy itself.
        return Commit.getIdLazily(this.commit);
    }

    /**
     * @return  the version
     */
    public Integer getRelativeVersion() {
        return this.relativeVersion;
    }

    /**
     * @return  the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return   the data
     */
    String getData() {
        // Null for every new record and after compressData has run; callers must then fall back to
        // getCompressedData.
        return this.data;
    }

    /**
     * @return the compressed form of data.  Either this or getData() will be guaranteed
     * non null.
     */
    byte[] getCompressedData() {
        return this.compressedData;
    }

    /**
     * @return   the deleted flag
     */
    Boolean isDeleted() {
        return this.deleted;
    }

    /**
     * @return the directory
     */
    String getDirectory() {
        return this.directory;
    }

    /**
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PersistentRecord) {
            PersistentRecord other = (PersistentRecord) obj;
            // Matches on path and commit id only, never on the record id, so two records with the
            // same path in the same commit are equal.
            result = other.path.equals(this.path)
                && Commit.equalsLazily(other.commit, this.commit);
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
        // Uses the same path and commit as equals; the commit's share of the hash comes from its
        // id, so a proxy is not initialized.
        hash = hash * 31 + Commit.hashCodeLazily(this.commit);
        return hash;
    }

    @Override
    public String toString() {
        // Prints the commit as "Commit#<id>" through toStringLazily instead of loading it, and
        // leaves out both forms of data.
        return String.format(
            "{id: '%s', path: '%s' commit: '%s', relativeVersion: '%d', directory: '%s', deleted: '%b'}",
            this.id.toString(),
            this.path,
            Commit.toStringLazily(this.commit),
            this.relativeVersion,
            this.directory,
            this.deleted
            );
    }
}
