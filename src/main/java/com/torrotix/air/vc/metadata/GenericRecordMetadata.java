/*
 * Stores one key/value pair of metadata attached to a record as a JPA-mapped row, tagged with the
 * fully qualified name of the class that produced it. Bean validation requires each of the three
 * strings to be non-null and 1 to 255 characters long, so an empty key or value passes the
 * constructor but fails validation.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_persistent_record_metadata")
public class GenericRecordMetadata extends RecordMetadata {
    private static final long serialVersionUID = 1L;
    
    // The name of the class that collected this data
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    protected String metadataGeneratorName;

    // The key for this data
    @NotNull
    @Column(name="metadata_key")
    @Length(min=1, max=255)
    String key;
    
    @NotNull
    @Column(name="metadata_value")
    @Length(min=1, max=255)
    String value;
    
    /**
     * No-argument constructor for the persistence provider; it leaves every field null.
     */
    protected GenericRecordMetadata() {
    }
    
    public GenericRecordMetadata(PersistentRecord record, Class<?> clazz, String key, String value) {
        super(record);
        this.metadataGeneratorName = clazz.getName();
        this.key = key;
        this.value = value;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return value;
    }

    public String getPath() {
        return record.getPath();
    }
}
