/*
 * Links one user to one role within one team, each link being a row with its own generated id.
 * TeamSpace holds these links in a sorted set, gets new ones from the team factory, and reads
 * their user and role to answer role queries.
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

@Entity
@Table(name = "sec_user_role_on_team")
public class UserRoleForTeam extends AbstractEntity<String> implements Comparable<UserRoleForTeam> {
    private static final long serialVersionUID = 2170465844622380405L;

    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @JoinColumn(name = "sec_user_id")
    private SecurityUser user;

    @ManyToOne
    @JoinColumn(name = "sec_role_id")
    private Role role;

    @ManyToOne
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    /**
     * For the persistence layer; leaves every field unset.
     */
    protected UserRoleForTeam() {
    }

    public UserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        this.id = IDGenerator.createID().toString();
        this.user = user;
        this.role = role;
        this.teamSpace = teamSpace;
    }

    @Override
    public String getId() {
        return id;
    }

    public SecurityUser getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }

    /**
     * Orders by id, so two links compare equal only when they share an id, and a TreeSet keeps
     * separate links even for the same user, role and team.
     */
    @Override
    public int compareTo(UserRoleForTeam other) {
        return getId().compareTo(other.getId());
    }
}
