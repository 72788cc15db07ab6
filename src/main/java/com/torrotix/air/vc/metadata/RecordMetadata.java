/*
 * Base of the rows that index a PersistentRecord by some property of the stored object. Each
 * concrete subclass is an entity with its own table holding a UUID id and the
 * persistent_record_id of the record it describes; generators build them while a commit is
 * written, and the transaction saves them right after the records.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class RecordMetadata
implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id;

    /** the record this metadata describes */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "persistent_record_id", nullable = false, updatable = false)
    protected PersistentRecord record;

    /**
     * For the persistence provider.
     */
    protected RecordMetadata() {
    }

    protected RecordMetadata(PersistentRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("Metadata needs a record");
        }
        this.id = IDGenerator.createID();
        this.record = record;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        RecordMetadata other = (RecordMetadata) obj;
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
