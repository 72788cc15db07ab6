/*
 * Value object pairing a team with a resource role, where the role may be the shared
 * STANDARD_OBJECT marker. Equality and hashing use both parts, comparing the team by equals and
 * the role null-safely, so mappings can be collected in hash sets without duplicates. The standard
 * marker is recognized by identity, and toString and getTypeName render it as Standard instead of
 * asking it for a name.
 */
package com.torrotix.ds.security;

import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;

import java.util.Objects;

/**
 * Simple holder for a team and a resource role. 
 */
class TeamTypeMapping {

    private final TeamSpace team;

    private final SecurityResourceRole type;

    TeamTypeMapping(TeamSpace team, SecurityResourceRole type) {
        this.team = team;
        // Only the team is required, because equals, hashCode and toString dereference it.
        Objects.requireNonNull(team);
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof TeamTypeMapping) {
            TeamTypeMapping rhs = (TeamTypeMapping) obj;
            return this.getTeam().equals(rhs.getTeam()) && Objects.equals(getType(), rhs.getType());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 13;
        // Example: hash starts at 13, becomes 31*13 plus the team hash, then 31 times that plus
        // the role hash, or plus 0 for a null role.
        hash = 31 * hash + getTeam().hashCode();
        hash = 31 * hash + Objects.hashCode(getType());
        return hash;
    }

    @Override
    public java.lang.String toString() {
        String typeName = "Standard";
        if (!isStandardType()) {
            typeName = getType().getName();
        }
        return String.format("(%s,%s)", getTeam().getName(), typeName);
    }

    public TeamSpace getTeam() {
        return team;
    }

    public String getTeamName() {
        return getTeam().getName();
    }

    public SecurityResourceRole getType() {
        return type;
    }

    public String getTypeName(Class<? extends UDSecured> securedClass) {
        Objects.requireNonNull(securedClass);
        if (isStandardType()) {
            return "Standard " + securedClass.getSimpleName();
        }
        else {
            return getType().getName();
        }
    }

    /**
     * Is this mapping the Standard-Resource mapping for the system team?
     */
    public boolean isSystemStandard() {
        return isSystemTeam() && isStandardType();
    }

    public boolean isDeletedType() {
        // The standard marker is excluded first, so only other roles are asked whether they are
        // deleted.
        return (!isStandardType() && getType().isDeleted());
    }

    private boolean isSystemTeam() {
        return TeamSpace.isSystem(getTeam());
    }

    private boolean isStandardType() {
        // Identity comparison: only the exact STANDARD_OBJECT instance counts, not an equal copy.
        return (getType() == SecuritySchemaHelper.STANDARD_OBJECT);
    }

}
