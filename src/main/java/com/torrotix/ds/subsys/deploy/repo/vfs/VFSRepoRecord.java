/*
 * JPA entity with only a UUID key, set from a component id. A row therefore marks one component
 * and stores nothing else.
 */
package com.torrotix.ds.subsys.deploy.repo.vfs;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Record keyed by component id.
 */
@Entity
@Table(name = "ds_vfs_repo_rec")
public class VFSRepoRecord
implements Serializable {
   
    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")    
    private UUID id;


    /**
     * No-argument constructor that JPA uses when loading rows.
     */
    protected VFSRepoRecord() {
    }
    
    public VFSRepoRecord(UUID componentId) {
        this.id = componentId;
    }
}
