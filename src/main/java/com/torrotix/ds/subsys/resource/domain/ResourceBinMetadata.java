/*
 * Records who moved a resource to the recycle bin and when, as an entity that shares its primary
 * key with that resource. A package-level constructor stores the resource and the timestamp and
 * reads the binning user once from a UserLookupWrapper; the getters then expose the three values,
 * and getRootEntity returns the resource so RootAware callers treat it as the owner. When a
 * Hibernate session enables the fetch profile named by RECYCLE_BIN_LIST_PROFILE, the binning user
 * and the resource's agent, agent pool, role, component tag and bin metadata are loaded by join in
 * one query rather than lazily one by one.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.ds.persistence.RootAware;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.security.SecurityUser;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_resource_bin_metadata")
@FetchProfile(name = ResourceBinMetadata.RECYCLE_BIN_LIST_PROFILE, 
    fetchOverrides = {
        @FetchProfile.FetchOverride(
                entity = ResourceBinMetadata.class, 
                association = "binningUser", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = Resource.class, 
                association = "agent", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = Resource.class, 
                association = "agentPool", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = Resource.class, 
                association = "role", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = Resource.class, 
                association = "componentTag", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = Resource.class, 
                association = "binMetadata", 
                mode = org.hibernate.annotations.FetchMode.JOIN)
    })
public class ResourceBinMetadata implements Serializable, RootAware<Resource> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Profile for requesting binned Resources. Fetches their metadata and related
     * associations by join.
     */
    public static final String RECYCLE_BIN_LIST_PROFILE = "resource-bin-metadata-list";
    
    // No constructor sets this field; @MapsId on resource makes Hibernate copy the resource's id
    // into it on persist, so a bin metadata row always carries the same UUID as its resource.
    @Id 
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    // With @MapsId and optional = false, the single "id" column is both this row's primary key and
    // its foreign key to the resource, so metadata cannot exist without a resource.
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @MapsId
    @JoinColumn(name = "id")
    private Resource resource;
    
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "binned_user")
    @Type(type = "uuid-char")
    private SecurityUser binningUser;
    
    // The value is whatever the caller passes in; being a primitive long it is never null, so the
    // @NotNull check always passes.
    @NotNull
    @Column(name = "binned_date")
    private long dateBinned;
    
    /** Hidden constructor for Hibernate. */
    protected ResourceBinMetadata() { }
    
    // Convenience form that resolves the binning user through a newly created UserLookupWrapper;
    // the three-argument constructor lets a caller supply its own lookup.
    ResourceBinMetadata(Resource resource, long dateBinned) {
        this(resource, dateBinned, new UserLookupWrapper());
    }
    
    ResourceBinMetadata(Resource resource, long dateBinned, UserLookupWrapper userLookup) {
        this.resource = resource;
        // The user is resolved once, here, so later changes in what the lookup reports do not
        // alter the stored binning user.
        binningUser = userLookup.getUser();
        this.dateBinned = dateBinned;
    }

    @Override
    public Resource getRootEntity() {
        return getResource();
    }

    public Resource getResource() {
        return resource;
    }

    public SecurityUser getBinningUser() {
        return binningUser;
    }

    public long getDateBinned() {
        return dateBinned;
    }
}
