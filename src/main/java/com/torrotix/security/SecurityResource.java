/*
 * Persists a securable item in sec_resource, with a string id made at construction, a name and a
 * lazily loaded resource type. It also declares a native query and its result mapping, which list
 * the actions a given user may perform on given resources, returned as SecResToAction rows. Teams
 * holding the resource are not stored on the entity; getTeamSpaces asks the team factory each
 * time. Equality and hashing use both name and id.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.NamedNativeQuery;
import org.hibernate.validator.constraints.Length;

/**
 * A resource is a particular entity or entities that can be involved with security
 * authorization. Ex: a database, a web-application, an application.
 */
@Entity
@Table(name = "sec_resource")
@SqlResultSetMapping(name = SecurityResource.SECRES_TO_ACTION_DTO,
                     classes = @ConstructorResult(
                                 targetClass = SecResToAction.class,
                                 columns = {@ColumnResult(name = "secres_id", type = String.class),
                                            @ColumnResult(name = "action_id", type = String.class)
                                           }
                                 ))
@NamedNativeQuery(name = SecurityResource.SECRES_TO_ACTION_QUERY, query =
"select \n"
  + "    res.id as secres_id, \n"
  + "    act.id as action_id \n"
  + "from \n"
  + "    {h-schema}sec_resource res \n"
  + "    inner join {h-schema}sec_action act on act.sec_resource_type_id = res.sec_resource_type_id \n"
  + "where \n"
  + "    res.id in (:" + SecurityResource.SECRES_TO_ACTION_SECRES_IDS_PARAM + ") \n"
  + "    and exists ( \n"
  + "        select \n"
  + "            1 \n"
  + "        from \n"
  + "            ( \n"
  + "                select \n"
  + "                    urt.sec_user_id as sec_user_id, \n"
  + "                    urt.sec_role_id as sec_role_id, \n"
  + "                    urt.sec_team_space_id as sec_team_space_id \n"
  + "                from \n"
  + "                    {h-schema}sec_user_role_on_team urt \n"
  + " \n"
  + "                union all \n"
  + " \n"
  + "                select \n"
  + "                    u2g.sec_user_id as sec_user_id, \n"
  + "                    grt.sec_role_id as sec_role_id, \n"
  + "                    grt.sec_team_space_id as sec_team_space_id \n"
  + "                from \n"
  + "                    {h-schema}sec_group_role_on_team grt \n"
  + "                    inner join {h-schema}sec_group grp on grp.id = grt.sec_group_id \n"
  + "                    inner join {h-schema}sec_user_to_group u2g on u2g.sec_group_id = grp.id \n"
  + "            ) xrt \n"
  + "            inner join {h-schema}sec_resource_for_team r4t on r4t.sec_team_space_id = xrt.sec_team_space_id \n"
  + "            inner join {h-schema}sec_role_action rac on rac.sec_role_id = xrt.sec_role_id \n"
  + "        where \n"
  + "            xrt.sec_user_id = :" + SecurityResource.SECRES_TO_ACTION_USER_ID_PARAM + " \n"
  + "            and rac.sec_action_id = act.id \n"
  + "            and r4t.sec_resource_id = res.id \n"
  + "            and ( \n"
  + "                rac.sec_resource_role_id = r4t.sec_resource_role_id \n"
  + "                or (rac.sec_resource_role_id is null and r4t.sec_resource_role_id is null) \n"
  + "            ) \n"
  + "    )",
  resultSetMapping = SecurityResource.SECRES_TO_ACTION_DTO)
public class SecurityResource extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = -8419495961298789741L;

    // The named query pairs each requested resource with every action of its type. It keeps a pair
    // only if the user holds a role on a team containing the resource, either directly or through
    // a group, and that role grants the action with the same resource role as the team's link to
    // the resource, where two null resource roles count as equal. For example, suppose resource R
    // sits in team T with no resource role, and the user's group holds role X on T, where X grants
    // Read with no resource role. Then the pair R and Read is returned.
    public static final String SECRES_TO_ACTION_QUERY = "SecResToAction-query";
    public static final String SECRES_TO_ACTION_DTO = "SecResToAction-dto";
    // Bind a collection of resource ids to the IN list and a single user id to the user parameter.
    public static final String SECRES_TO_ACTION_SECRES_IDS_PARAM = "secresIds";
    public static final String SECRES_TO_ACTION_USER_ID_PARAM = "userId";

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType type;

    // Not persisted. It is true only for objects made through the public constructor, so instances
    // built through the no-argument constructor report false.
    private transient boolean isNew;

    // Needed for Hibernate
    protected SecurityResource() {
        super();
    }

    /**
     * @param type The type of resource to create.
     * @param name The name of the new resource.
     */
    public SecurityResource(SecurityResourceType type, String name) {
        super();
        // The arguments are checked before any field is set, so a failed construction never
        // generates an id.
        if (type == null) {
            throw new NullPointerException("Resource Type is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        // The id exists before the entity is saved, which lets equals and hashCode work on unsaved
        // objects.
        this.id = IDGenerator.createID().toString();
        this.type = type;
        this.name = name;
        this.isNew = true;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * @see com.torrotix.security.Named#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TeamSpace> getTeamSpaces() {
        // Runs a factory query on every call; nothing is cached on the entity.
        return FactoryLookup.getTeamFactory().getAllTeamsWithResource(this);
    }

    /**
     * @return the resourceType
     */
    public SecurityResourceType getResourceType() {
        return type;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Dereferences the type, so the type must be non-null.
        return "Resource: " + getName() + " (type: " + getResourceType().getName() + ")";
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityResource)) {
            return false;
        }

        SecurityResource resource = (SecurityResource)obj;
        // Both name and id must match. Renaming with setName therefore changes equality and the
        // hash, and a resource stored in a hash-based collection before a rename will no longer be
        // found there.
        return resource.getName().equals(getName()) && resource.getId().equals(getId());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 7;
        // For example, with name hash n and id hash i, the result is 37 × (37 × 7 + n) + i,
        // computed in int arithmetic that wraps on overflow.
        hashCode = 37 * hashCode + getName().hashCode();
        hashCode = 37 * hashCode + getId().hashCode();
        return hashCode;
    }

    /**invoked by JPA/Hibernate*/
    @PostPersist
    public void postPersist() {
    }
}
