/*
 * Persists one grant of a role to a group, limited to a single team space; validation requires all
 * three references. Instances sort by their generated id through compareTo.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "sec_group_role_on_team")
public class GroupRoleForTeam extends AbstractEntity<String>
                              implements Comparable<GroupRoleForTeam> {
    private static final long serialVersionUID = -1634608162196657699L;

    @Id
    @NotNull
    @Column(name = "id")
    private String id;
    
    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_group_id")
    private Group group;
    
    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_role_id")
    private Role role;
    
    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;
    
    /**
     * Required by hibernate.
     */
    protected GroupRoleForTeam() {
    }
    
    /**
     * Creates a new assignment of a role to a group on a team space.
     * @param group the group
     * @param role the role to be assigned to the group
     * @param teamSpace the object on which the role is restricted
     */
    public GroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        // Each grant gets a fresh id, so building the same group, role and team space twice gives
        // two distinct grants.
        this.id = IDGenerator.createID().toString();
        this.group = group;
        this.role = role;
        this.teamSpace = teamSpace;
    }
    
    @Override
    public String getId() {
        return this.id;
    }
    
    public Group getGroup() {
        return this.group;
    }
    
    public Role getRole() {
        return this.role;
    }
    
    public TeamSpace getTeamSpace() {
        return this.teamSpace;
    }
    
    @Override
    public int compareTo(GroupRoleForTeam other) {
        // Orders by plain string comparison of ids, ignoring group, role and team space; for
        // example, an id starting with 1 sorts before one starting with a.
        return this.getId().compareTo(other.getId());
    }
}
