/*
 * Hibernate entity for table rt_deployment_request, keyed by a generated UUID. It links a root
 * application process request to the application requests recorded under it. The public
 * constructor sets both sides of the root link. The request list is the inverse side, has no
 * setter here and is filled by Hibernate from each request's deploymentRequest reference. Equality
 * is decided by the id alone.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Collections;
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
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;

/**
 * Tracks the process requests spawned by a single deployment operation.
 *
 * When an {@link ApplicationProcessRequest} is dispatched, all requests created
 * as a result of the root request is tracked by a DeploymentRequest.
 *
 */
@Entity
@Table(name="rt_deployment_request")
@FetchProfile(name = DeploymentRequest.FETCH_PROFILE_BACK_COMPAT,
              fetchOverrides = {
                      @FetchProfile.FetchOverride(
                              entity = DeploymentRequest.class,
                              association = "rootRequest",
                              mode = FetchMode.JOIN)
              })
public class DeploymentRequest
    extends AbstractEntity<UUID>
{
    private static final long serialVersionUID = 1L;

    // With this profile enabled on a session, rootRequest is fetched by a join in the same query
    // instead of lazily.
    public static final String FETCH_PROFILE_BACK_COMPAT = "deployment-request-back-compat";


    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    // updatable = false keeps the root link fixed once the row is inserted, because Hibernate
    // leaves this column out of its updates.
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "app_process_request_id", updatable = false)
    private ApplicationProcessRequest rootRequest;

    @OneToMany(mappedBy="deploymentRequest")
    private List<ApplicationProcessRequest> applicationProcessRequests;

    // Hibernate needs a no-argument constructor, and this one leaves id and rootRequest unset
    // until the entity is loaded.
    protected DeploymentRequest() {
    }

    // rootRequest must be non-null, because its setDeploymentRequest is called to set the
    // back-reference.
    public DeploymentRequest(ApplicationProcessRequest rootRequest) {
        this.id = IDGenerator.createID();
        this.rootRequest = rootRequest;
        rootRequest.setDeploymentRequest(this);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public ApplicationProcessRequest getRootRequest() {
        return rootRequest;
    }
    
    // A list that is null yields an empty list, and a loaded one is wrapped read-only, so callers
    // cannot change the mapping through the returned list.
    public List<ApplicationProcessRequest> getApplicationProcessRequestList() {
        if (applicationProcessRequests == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(applicationProcessRequests);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof DeploymentRequest) {
            DeploymentRequest other = (DeploymentRequest) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Worked out, hash = (31 + classHash) * 31 + idHash, and int overflow simply wraps around.
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // DeploymentRequest#id
        return getClass().getSimpleName() + "#" + getId();
    }
}
