/*
 * Stores one role-based eligibility rule for a task: a resource ID, a role ID and an optional
 * resource-role ID, kept as plain strings and resolved to entities through three factories only
 * when read. getEligibleUsers walks the resource's team mappings and keeps those whose resource
 * role matches this rule's. From each kept team it gathers every user who holds the role directly
 * or through a group. The factories are transient: the constructors inject them for new rows, and
 * the internal getters look them up lazily for rows loaded from the database, which arrive with
 * them unset.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Maps resources, roles, and resource roles to tasks.  When a resource, role, and resource role are 
 * assigned to a task, the users eligible for the task are defined by which users are in the given 
 * role within the given resource's team(s) as defined by the given resource-role combination.
 * 
 * @see Task
 */
@Entity
@Table(name = "tsk_task_resource_role_map")
public class TaskResourceRoleMapping
        extends AbstractEntity<UUID> {
    
    /** Explicitly set default version UID */
    private static final long serialVersionUID = -329482374L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    // Task
    //-----------------------------------------------------------------------------------------------------------------
    @NotNull
    @ManyToOne
    @JoinColumn(name = "task_id")
    private Task task;

    // Resource
    //-----------------------------------------------------------------------------------------------------------------
    @NotNull
    @Column(name = "sec_resource_id")
    @Length(min = 1, max = 64)
    private String resourceId;
    
    /**
     * Not persisted, so it is null after a load through the no-argument constructor; reads
     * therefore go through getSecurityResourceFactory rather than this field.
     */
    @Transient
    private transient SecurityResourceFactory securityResourceFactory;

    // Role
    //-----------------------------------------------------------------------------------------------------------------
    @NotNull
    @Column(name = "sec_role_id")
    @Length(min = 1, max = 64)
    private String roleId;
    
    /**
     * Not persisted; reads go through getRoleFactory, which refills it when a loaded row has it
     * null.
     */
    @Transient
    private transient RoleFactory roleFactory;

    // Resource Role
    //-----------------------------------------------------------------------------------------------------------------
    @Column(name = "sec_resource_role_id")
    @Length(min = 1, max = 64)
    private String resourceRoleId;
    
    /**
     * Not persisted; reads go through getResourceRoleFactory, which refills it when a loaded row
     * has it null.
     */
    @Transient
    private transient ResourceRoleFactory resourceRoleFactory;

    // Construction
    //-----------------------------------------------------------------------------------------------------------------
    protected TaskResourceRoleMapping() {
    }
    
    /**
     * Constructor.  Creates a new id.
     * 
     * @param task The task for which this mapping applies.
     * @param resource The resource.
     * @param role The role in the resource's team.
     * @param resourceRole The resource role for that team.
     */
    public TaskResourceRoleMapping(Task task, SecurityResource resource, Role role, 
            SecurityResourceRole resourceRole) {
        // Only the IDs are kept. resource and role must be non-null because they are dereferenced
        // here, while a null resourceRole becomes a null resourceRoleId, which matches team
        // mappings that have no resource role.
        this(task, resource.getId(), role.getId(), resourceRole == null ? null : resourceRole.getId());
    }
    
    /**
     * Constructor.  Creates a new id.
     * 
     * Accepts resource, role, and resource role by string ID.
     * 
     * @param task The task for which this mapping applies.
     * @param resourceId The ID of the resource.
     * @param roleId The ID of the role in the resource's team.
     * @param resourceRoleId The ID of the resource role for that team.
     */
    public TaskResourceRoleMapping(Task task, String resourceId, String roleId, String resourceRoleId) {
        // Supplies the shared factories from FactoryLookup; the package-private constructor below
        // takes them as arguments so other factory instances can be passed in.
        this(task, resourceId, roleId, resourceRoleId, 
                FactoryLookup.getSecurityResourceFactory(), FactoryLookup.getRoleFactory(), 
                FactoryLookup.getResourceRoleFactory());
    }
    
    /**
     * Constructor.  Creates a new id.
     * 
     * Accepts resource, role, and resource role by string ID.
     * 
     * @param task The task for which this mapping applies.
     * @param resourceId The ID of the resource.
     * @param roleId The ID of the role in the resource's team.
     * @param resourceRoleId The ID of the resource role for that team.
     * @param securityResourceFactory A SecurityResourceFactory object.
     * @param roleFactory A RoleFactory object.
     * @param resourceRoleFactory A ResourceRoleFactory object.
     */
    TaskResourceRoleMapping(Task task, String resourceId, String roleId, String resourceRoleId,
        SecurityResourceFactory securityResourceFactory, RoleFactory roleFactory, ResourceRoleFactory resourceRoleFactory) {
        
        // Every constructed mapping gets a new ID, so two mappings built with the same arguments
        // are two distinct rows.
        this.id = IDGenerator.createID();
        
        this.task = task;
        
        this.resourceId = resourceId;
        this.roleId = roleId;
        this.resourceRoleId = resourceRoleId;
        
        this.securityResourceFactory = securityResourceFactory;
        // Each factory is assigned before it is checked, but a null one still aborts construction
        // with NullPointerException, so a mapping built this way never lacks a factory.
        Objects.requireNonNull(this.securityResourceFactory);
        this.roleFactory = roleFactory;
        Objects.requireNonNull(this.roleFactory);
        this.resourceRoleFactory = resourceRoleFactory;
        Objects.requireNonNull(this.resourceRoleFactory);
    }
    
    // Getters
    //-----------------------------------------------------------------------------------------------------------------
    
    @Override
    public UUID getId() {
        return id;
    }

    
    /**
     * @return The task for which this mapping is valid.
     */
    public Task getTask() {
        return task;
    }
    
    /**
     * @return The ID of the resource.
     */
    public String getResourceId() {
        return resourceId;
    }
    
    /**
     * @return The ID of the role in the resource's team.
     */
    public String getRoleId() {
        return roleId;
    }
    
    /**
     * @return The ID of the resource role for that team.
     */
    public String getResourceRoleId() {
        return resourceRoleId;
    }
    
    /**
     * @return The resource.
     */
    public SecurityResource getResource() {
        // The entity is resolved again on every call and not cached; the result is whatever the
        // factory returns for the stored ID.
        return getSecurityResourceFactory().getResourceById(this.resourceId);
    }
    
    /**
     * @return The role.
     */
    public Role getRole() {
        return getRoleFactory().getRoleById(this.roleId);
    }
    
    /**
     * @return The resource role, or null if none.
     */
    public SecurityResourceRole getResourceRole() {
        // With no stored resource-role ID this returns null without asking the factory.
        SecurityResourceRole result = null;
        if (this.resourceRoleId != null) {
            result = getResourceRoleFactory().getResourceRoleById(this.resourceRoleId);
        }
        return result;
    }
    
    /**
     * @return The list of users eligible for the task.
     */
    public List<SecurityUser> getEligibleUsers(boolean includeSystemTeam) {
        // Results are collected in a set so that a user reached through several teams, or both
        // directly and through a group, appears once. The set is copied to a list at the end, so
        // the order of the list is not defined.
        Set<SecurityUser> resultSet = new HashSet<>();
        Role role = getRole();
        // If the role ID no longer resolves, no team mappings are examined and an empty list is
        // returned.
        if (role != null) {
            List<ResourceForTeam> teamMappings = 
                    getSecurityResourceFactory().getResourceTeamMappings(this.getResource());
            for (ResourceForTeam teamMapping : teamMappings) {
                // A team mapping is kept when system teams are allowed or its team is not a system
                // team, and when its resource role equals this rule's. this.getResourceRole() is
                // resolved again for each team mapping. ObjectUtils.equals treats two nulls as
                // equal, so a rule with no resource role matches only team mappings that have
                // none.
                if ((includeSystemTeam || !TeamSpace.isSystem(teamMapping.getTeamSpace()))
                        && ObjectUtils.equals(teamMapping.getResourceRole(), this.getResourceRole())) {
                    
                    // add all users in role
                    resultSet.addAll(teamMapping.getTeamSpace().getUsersInRole(role));

                    // add all users in all groups in role
                    for (Group group : teamMapping.getTeamSpace().getGroupsInRole(role)) {
                        resultSet.addAll(group.getUsers());
                    }
                }
            }
        }
        return new ArrayList<SecurityUser>(resultSet);
    }

    // Internal Getters
    //-----------------------------------------------------------------------------------------------------------------
    protected SecurityResourceFactory getSecurityResourceFactory() {
        // Reads the field once into a local; when it is null, the looked-up factory is cached back
        // into the field for later calls.
        SecurityResourceFactory f = securityResourceFactory;
        if (f == null) 
            securityResourceFactory = f = FactoryLookup.getSecurityResourceFactory(); 
        return f;
    }
    
    /**
     * Same lazy lookup and caching as getSecurityResourceFactory, for the resource-role factory.
     */
    protected ResourceRoleFactory getResourceRoleFactory() {
        ResourceRoleFactory f = resourceRoleFactory;
        if (f == null) 
            resourceRoleFactory = f = FactoryLookup.getResourceRoleFactory(); 
        return f;
    }      
    
    /**
     * Same lazy lookup and caching as getSecurityResourceFactory, for the role factory.
     */
    protected RoleFactory getRoleFactory() {
        RoleFactory f = roleFactory;
        if (f == null) 
            roleFactory = f = FactoryLookup.getRoleFactory(); 
        return f;
    }    

}
