/*
 * Tracks, for each metadata generator class, how far its scan of commits has progressed, as a JPA
 * entity keyed by a UUID. A new state records the generator's class name and version and the
 * commit number the scan must reach, and it starts newestScannedCommit at 0. Callers then move
 * newestScannedCommit forward through its setter and may also change the end commit.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_persistent_meta_gen_state")
public class RecordMetadataGeneratorState {
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    // The name of the class that collected this data
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    private String metadataGeneratorName;
    
    @NotNull
    @Column(name="metadata_generator_version")
    private int metadataGeneratorVersion;
    
    @NotNull
    @Column(name="scan_end_commit")
    private long scanEndCommit;

    @NotNull
    @Column(name="newest_scanned_commit")
    private long newestScannedCommit;

    protected RecordMetadataGeneratorState() {
    }

    public RecordMetadataGeneratorState(RecordMetadataGenerator generator, long endCommit) {
        // The id is assigned here rather than by the database, so it is already set before the
        // entity is saved.
        this.id = IDGenerator.createID();
        this.metadataGeneratorName = generator.getClass().getName();
        this.metadataGeneratorVersion = generator.getGeneratorVersion();
        this.scanEndCommit = endCommit;
        this.newestScannedCommit = 0;
    }
    
    public UUID getId() {
        return id;
    }

    public String getMetadataGeneratorName() {
        return metadataGeneratorName;
    }
    
    public int getMetadataGeneratorVersion() {
        return metadataGeneratorVersion;
    }
    
    /**
     * Package-private, so only this package can refresh the stored version from the generator's
     * current getGeneratorVersion(). The generator name stays as it was set at construction.
     */
    void setMetadataGeneratorVersion(RecordMetadataGenerator generator) {
        this.metadataGeneratorVersion = generator.getGeneratorVersion();
    }
    
    public long getNewestScannedCommit() {
        return newestScannedCommit;
    }
    
    public void setNewestScannedCommit(long newestScannedCommit) {
        this.newestScannedCommit = newestScannedCommit;
    }
    
    public long getScanEndCommit() {
        return scanEndCommit;
    }
    
    public void setScanEndCommit(long scanEndCommit) {
        this.scanEndCommit = scanEndCommit;
    }
    
}
