/*
 * JPA entity holding a single UUID column, whose value is the id of the component passed to the
 * public constructor. It carries no other data, so a row only marks that component.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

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
@Table(name = "ds_comp_ver_int_rec")
public class ComponentVersionIntegrationRecord
implements Serializable {
   
    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")    
    private UUID id;


    /**
     * No-argument constructor that JPA uses when loading rows.
     */
    protected ComponentVersionIntegrationRecord() {
    }
    
    public ComponentVersionIntegrationRecord(UUID componentId) {
        this.id = componentId;
    }
}
