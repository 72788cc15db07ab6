/*
 * A persistent entity that links one application process request to one component version. It
 * records an index giving the version's position in that request's mapping list. The table allows
 * each request and version pair only once. Identity, equality and hashing rest solely on a
 * generated UUID.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity(
)
@Table(
        name = "rt_app_proc_req_to_version",
        uniqueConstraints = {
                @UniqueConstraint(columnNames = { "app_process_request_id", "version_id" })
        }
)
public class RequestVersionMapping extends AbstractEntity<UUID> implements VersionMapping {
    private static final long serialVersionUID = -9158496608386412787L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="app_process_request_id")
    private ApplicationProcessRequest request;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="version_id")
    private Version componentVersion;
    
    @NotNull
    @Column(name="index_order")
    private Integer index;

    // Used only when the persistence layer loads a row. The id stays null until that layer fills
    // it in.
    protected RequestVersionMapping() {}

    // The index is the request's current mapping-list size, so the first mapping gets 0 and the
    // next gets 1. The constructor does not add itself to that list, so each new mapping must be
    // added before the next one is built. Otherwise two mappings would share an index.
    protected RequestVersionMapping(ApplicationProcessRequest request, Version version) {
        this.id = IDGenerator.createID();
        this.request = request;
        this.index = request.getVersionMappingList().size();
        this.componentVersion = version;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public ApplicationProcessRequest getRequest() {
        return request;
    }

    @Override
    public Version getComponentVersion() {
        return componentVersion;
    }

    // Compares ids only, so two instances loaded for the same row are equal. If the other
    // instance's id is still null, the call throws NullPointerException.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof RequestVersionMapping) {
            RequestVersionMapping other = (RequestVersionMapping) obj;
            result = other.getId().equals(getId());
        }

        return result;
    }

    // Combines the class hash with the id hash, which keeps it consistent with equals. It needs a
    // non-null id.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = 31 * hash + getClass().hashCode();
        hash = 31 * hash + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
