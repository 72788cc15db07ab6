/*
 * JPA entity for table ds_cspointer that links an artifact set ID to a blob ID. The artifact set
 * ID is the primary key in column version_id, which is also the column used to join the component
 * version and the Java package, so a pointer shares its key with those rows. The constructor
 * stamps the creation time. The modified date is exposed through HasLastModified and stays 0 until
 * it is set.
 */
package com.torrotix.ds.repl.codestation;

import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;

import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_cspointer")
public class CodestationPointer implements HasLastModified {

    /** The artifact set ID. */
    @Id
    @Column(name = "version_id")
    @Type(type = "uuid-char")
    private UUID artifactSetId;

    /** The optimistic locking version. */
    @Version
    @NotNull
    @Column(name = "version")
    private long version;

    /** The blob ID. */
    @NotNull
    @Column(name = "blob_id")
    @Type(type = "uuid-char")
    private UUID blobId;

    /** Date when this pointer was created. */
    @NotNull
    @Column(name = "created_date")
    private long createdDate;

    /** Date when this pointer was most recently modified. */
    @NotNull
    @Column(name = "modified_date")
    private long modifiedDate;

    /** The component version with this pointer, if any. */
    @Immutable
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "version_id")
    private com.torrotix.ds.subsys.deploy.config.Version componentVersion;

    /** The Java package with this pointer, if any. */
    @Immutable
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "version_id")
    private JavaPackage javaPackage;
    
    /** The geo-tags for this pointer. */
    @Immutable
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "pointer")
    private List<CodestationGeoTag> tags;

    /**
     * No-argument constructor that JPA uses to create loaded rows; it sets no fields.
     */
    protected CodestationPointer() {
    }

    public CodestationPointer(UUID artifactSetId, UUID blobId) {
        this.artifactSetId = artifactSetId;
        // getClass() throws NullPointerException when an ID is null, so both IDs are required.
        this.artifactSetId.getClass();
        this.blobId = blobId;
        this.blobId.getClass();
        // Only the creation time is set here, so modifiedDate stays 0 until setModifiedDate or
        // setLastModified is called.
        this.createdDate = System.currentTimeMillis();
    }

    /**
     * The entity's ID is the artifact set ID.
     */
    public UUID getId() {
        return getArtifactSetId();
    }

    public UUID getArtifactSetId() {
        return artifactSetId;
    }

    public UUID getBlobId() {
        return blobId;
    }

    public void setBlobId(UUID blobId) {
        // Rejects null with NullPointerException before assigning, so blobId stays non-null.
        blobId.getClass();
        this.blobId = blobId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * Package-private, so only code in this package can overwrite the creation time.
     */
    void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public long getLastModified() {
        // The last-modified time is stored in modifiedDate, and setLastModified writes the same
        // field.
        return getModifiedDate();
    }

    @Override
    public void setLastModified(long lastModified) {
        setModifiedDate(lastModified);
    }

}
