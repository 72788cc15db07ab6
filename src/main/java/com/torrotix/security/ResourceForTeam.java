/*
 * Persists one link between a security resource and a team space, optionally narrowed by a
 * resource role, as a row of sec_resource_for_team. The public constructor assigns a freshly
 * generated id and refuses deleted roles. The protected no-argument constructor serves the
 * persistence provider. All three associations load lazily unless the back-compat fetch profile is
 * enabled, which switches each of them to a join. Equality and hashing use the three associations
 * and never the id.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;

/**
 * This represents a mapping of a SecurityResource to a TeamSpace.
 */
@Entity
@Table(name = "sec_resource_for_team")
@FetchProfile(
    name = ResourceForTeam.FETCH_PROFILE_BACK_COMPAT,
    fetchOverrides = {
        @FetchProfile.FetchOverride(
            entity = ResourceForTeam.class,
            association = "resource",
            mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = ResourceForTeam.class,
                association = "teamSpace",
                mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(
                entity = ResourceForTeam.class,
                association = "resourceRole",
                mode = FetchMode.JOIN),
    }
)
public class ResourceForTeam implements Serializable {

    private static final long serialVersionUID = 2170465844622380405L;

    // Name under which the fetch profile above is registered; a session that enables it by this
    // name join-fetches the resource, team space and role in one query.
    public static final String FETCH_PROFILE_BACK_COMPAT = "resource-for-team-back-compat";

    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne(fetch = FetchType.LAZY)
    @NotNull
    @JoinColumn(name = "sec_resource_id")
    private SecurityResource resource;

    @ManyToOne(fetch = FetchType.LAZY)
    @NotNull
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    // Nullable: there is no @NotNull here, and a null role means the standard semantics described
    // on getResourceRole.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    protected ResourceForTeam() {
        // Nothing to do
    }

    /**
     * Constructor.
     * @param resourceRole can be null
     * @param resource cannot be null
     * @param teamSpace cannot be null
     */
    public ResourceForTeam(
            SecurityResourceRole resourceRole,
            SecurityResource resource,
            TeamSpace teamSpace) {

        // A null role skips the deletion check; only a non-null role whose isDeleted() is true is
        // rejected.
        if (resourceRole == null ? false : resourceRole.isDeleted()) {
            throw new TranslatableException(
                    "Cannot add new mappings to deleted resource roles.");
        }

        // The id is created here rather than by the database, so two mappings with the same
        // resource, team and role still get distinct ids while comparing equal.
        this.id = IDGenerator.createID().toString();
        this.resource = resource;
        this.teamSpace = teamSpace;
        this.resourceRole = resourceRole;
    }

    public String getId() {
        return this.id;
    }

    /**
     * @return the resource
     */
    public SecurityResource getResource() {
        return this.resource;
    }

    /**
     * @return the team space, never null
     */
    public TeamSpace getTeamSpace() {
        return this.teamSpace;
    }

    /**
     * @return the resource role, can be null (standard semantics imply no role)
     */
    public SecurityResourceRole getResourceRole() {
        return this.resourceRole;
    }

    /**
     * @return true if the associated team space is the system team space
     */
    public boolean isForSystemTeam() {
        return TeamSpace.isSystem(getTeamSpace());
    }

    /**
     * Overrides Object.equals.
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof ResourceForTeam) {
            ResourceForTeam rhs = (ResourceForTeam) other;
            // The id is left out, so an unsaved mapping equals a stored one that links the same
            // three objects; ObjectUtils.equals treats two nulls as equal.
            return ObjectUtils.equals(rhs.resource, resource)
                        && ObjectUtils.equals(rhs.resourceRole, resourceRole)
                        && ObjectUtils.equals(rhs.teamSpace, teamSpace);
        }
        return result;
    }

    /**
     * Overrides Object.hashCode.
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Each field folds in as hash = 13*hash + fieldHash, with null counting as 0; with all
        // three fields null the result is 31*13*13*13 = 68107.
        int hash = 31;

        hash = 13 * hash + ObjectUtils.hashCode(resource);
        hash = 13 * hash + ObjectUtils.hashCode(resourceRole);
        hash = 13 * hash + ObjectUtils.hashCode(teamSpace);

        return hash;
    }
}
