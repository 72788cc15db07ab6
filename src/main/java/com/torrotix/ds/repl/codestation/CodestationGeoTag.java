/*
 * Hibernate entity over ds_version_status, marked immutable so changes to loaded instances are not
 * written back. Each row has a UUID id stored as characters, a version counter, a name of 1 to 256
 * characters, and a many-to-one link to its pointer through the version_id column.
 */
package com.torrotix.ds.repl.codestation;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Read-only mapping of a named status to the version it points to.
 */
@Entity
@Immutable
@Table(name = "ds_version_status")
public class CodestationGeoTag {

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Version
    @Column(name = "version")
    private long version;

    @ManyToOne
    @JoinColumn(name = "version_id")
    private CodestationPointer pointer;


    @NotNull
    @Column(name = "status_name")
    @Length(min = 1, max = 256)
    private String name;

    /**
     * Hibernate needs this no-argument constructor to create rows; there are no setters, so the
     * fields are filled only by Hibernate.
     */
    protected CodestationGeoTag() {
        // used by hibernate
    }


    public UUID getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public CodestationPointer getPointer() {
        return pointer;
    }

    public String getName() {
        return name;
    }

}
