/*
 * Models one node of a path-addressed resource tree, stored as an entity. Each node keeps a
 * slash-separated path built from its parent's path and its own name, and a rename or move
 * rewrites the stored paths of its descendants through the resource factory. Properties live in a
 * versioned property sheet group keyed by the node's id, which holds a "custom" sheet, one sheet
 * per role and an optional "prototype" sheet. Agent, impersonation, tag and role lookups walk up
 * the parent chain, while team-inheritance changes are pushed down to inheriting descendants. Many
 * operations briefly run as the system user and restore the caller's user in a finally block.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * When the fetch profile named by FETCH_PROFILE_BACK_COMPAT is enabled, the four lazy one-to-one
 * associations listed here are loaded in the same query as the resource instead of on first
 * access.
 */
@Entity
@Table(name = "ds_resource")
@FetchProfile(name = "resource-back-compat", fetchOverrides = {
    @FetchProfile.FetchOverride(entity = Resource.class, association = "role", mode = FetchMode.JOIN),
    @FetchProfile.FetchOverride(entity = Resource.class, association = "agentPool", mode = FetchMode.JOIN),
    @FetchProfile.FetchOverride(entity = Resource.class, association = "componentTag", mode = FetchMode.JOIN),
    @FetchProfile.FetchOverride(entity = Resource.class, association = "agent", mode = FetchMode.JOIN)
})
public class Resource extends SecuredExecutableAbstractEntity 
    implements Comparable<Resource>, Taggable, ResourceBase<Resource>, Ghostable {
    
    private final static Logger log = Logger.getLogger(Resource.class);

    private final static long serialVersionUID = -7513683712122639256L;

    // Must stay equal to the name given in the @FetchProfile annotation above, because callers
    // enable the profile by this string.
    public static final String FETCH_PROFILE_BACK_COMPAT = "resource-back-compat";
    
    // Cuts the path at its last slash. For example "/a/b" gives "/a", and "/a" gives the empty
    // string, which marks a top-level path. A null path has no parent and gives null. A non-null
    // path that is shorter than two characters or lacks a leading slash is rejected with
    // IllegalArgumentException.
    public static String getParentPath(String path) {
        String result;
        
        if (path != null) {
            if ((path.length() < 2) || (path.startsWith("/") == false)) {
                throw new IllegalArgumentException("Path must start with / and be at least 2 characters");
            }
            
            int endIdx = path.lastIndexOf('/');
            
            result = path.substring(0, endIdx);
        }
        else {
            // the path is null, hence there is no parent.
            result = null;
        }
        
        return result;
    }
    
    // A null path counts as root. Otherwise the path is root when its parent part is empty, so
    // "/a" gives true and "/a/b" gives false. Malformed paths throw from getParentPath.
    public static boolean isRootResourcePath(String path) {
        if (path == null) {
            return true;
        }
        
        return getParentPath(path).equals("");
    }
    

    // Assigned once in the public constructor. It is the only input to equals and part of
    // hashCode, and it is embedded in the property sheet group path, so it must never change after
    // construction.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    // Always "/" + name for a top-level resource, or the parent's path + "/" + name below it.
    // setPaths recomputes it after every name or parent change.
    @NotNull
    @Column(name = "path")
    private String path;

    // When true, this resource's team mappings are copied from its parent by applyInheritance and
    // fixInheritance. setInheritTeam refuses true while there is no parent.
    @NotNull
    @Column(name = "inherit_team")
    @Type(type = "yes_no")
    private boolean inheritTeam;

    // Zero means the resource is live, and isDeleted tests exactly that. setGhostedDate allows a
    // nonzero value to be written only once.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @Column(name = "description")
    @Length(max = 256)
    private String description;

    // Only directly attached tags are stored here; hasTag also consults ancestors.
    @ManyToMany
    @JoinTable(
        name = "ds_resource_to_tag",
        joinColumns = @JoinColumn(name = "resource_id"),
        inverseJoinColumns = @JoinColumn(name = "tag_id")
    )
    private Set<Tag> tags;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private ResourceRole role;

    // setAgent clears agentPool and setAgentPool clears agent, so through those setters at most
    // one of the two is set at a time.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_id")
    private Agent agent;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_pool_id")
    private AgentPool agentPool;

    // Null for a top-level resource. Many lookups recurse through this link up to the root.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private Resource parent;
    
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_template_id")
    private ResourceTemplate resourceTemplate;
    
    @Column(name = "impersonation_user")
    @Length(max = 256)
    private String impersonationUser;

    // Holds the encrypted form written by setImpersonationPassword. getImpersonationPassword
    // decrypts it on read.
    @Column(name = "impersonation_password")
    @Length(max = 256)
    private String impersonationPassword;
    
    @Column(name = "impersonation_group")
    @Length(max = 256)
    private String impersonationGroup;
    
    // Nullable column; isImpersonationSudo treats null as false.
    @Column(name = "impersonation_sudo")
    @Type(type = "yes_no")
    private Boolean impersonationSudo;

    // Initialised to false by the public constructor. A forced value on an agent or an ancestor
    // takes precedence in getImpersonationToken.
    @Column(name = "impersonation_force")
    @Type(type = "yes_no")
    private Boolean impersonationForce;
    
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_tag_id")
    private Tag componentTag;
    
    @Column(name = "discovery_failed")
    @Type(type="yes_no")
    private boolean discoveryFailed;

    // Turning this on through setPrototype also makes sure the "prototype" property sheet exists.
    @Column(name = "prototype")
    @Type(type="yes_no")
    private boolean prototype;
    
    @ManyToMany
    @JoinTable(
        name = "ds_environment_to_resource",
        joinColumns = @JoinColumn(name = "resource_id"),
        inverseJoinColumns = @JoinColumn(name = "environment_id")
    )
    private List<Environment> environments;
    
    // Inverse side of the link; the foreign key is owned by the resource field of
    // ResourceBinMetadata, and the row may be absent.
    @OneToOne(fetch = FetchType.EAGER, mappedBy = "resource", optional = true)
    private ResourceBinMetadata binMetadata;

    // Cache that is never persisted. getPropSheetGroup fills it on first use, and
    // getChildPathToResourceTreeMap can fill it for many resources in one batch.
    private transient PropSheetGroup propSheetGroup;

    /** hibernate constructor */
    protected Resource() {
    }


    // The id is generated first because the property sheet group path is built from it. The name
    // is then trimmed and validated, a versioned group is created with an empty "custom" sheet,
    // and the resource starts as top-level until setParentAndPath gives it a parent.
    public Resource(String name, SecurityResource resource) throws TranslatableException {
        super(resource);
        this.id = IDGenerator.createID();
        this.tags = new HashSet<Tag>();
        this.impersonationForce = false;
        this.name = validateNameAfterTrim(name);

        // This string must match getPropSheetGroupPath, which later reloads the group by the same
        // path.
        propSheetGroup = getPropSheetGroupFactory().createVersionedPropSheetGroup(
            "resources/" + id + "/propSheetGroup");
        
        // Creates the "custom" sheet that getPropSheet, getPropSheetDef and extractPropsJsonObject
        // read.
        getPropSheetFactory().createVersionedPropSheet(null, propSheetGroup, "custom");
        
        // A top-level path for now; setParentAndPath rewrites it when a parent is attached.
        path = "/" + this.name;
    }


    public UUID getId() {
        return this.id;
    }
    
    
    public String getName() {
        return this.name;
    }

    
    public String getPath() {
        return this.path;
    }
    
    
    public String getParentPath() {
        return getParentPath(path);
    }
    
    // Trims the input to null, rejects blank or null input, then enforces a length of 1 to 255 and
    // Validate's safe path name rules. For example "  web  " becomes "web", and "   " throws
    // "Invalid name provided".
    private String validateNameAfterTrim(String name) throws TranslatableException {
        name = StringUtil.trimToNull(name);
        if (name == null) {
            throw new TranslatableException("Invalid name provided");
        }
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.validateSafePathName(name);
        return name;
    }

    
    // Nothing happens when the argument equals the current name exactly. Otherwise the steps run
    // in order: validate the name, check edit permission, check role placement under the current
    // parent, and reject a name that another resource already uses under the same parent and
    // template. Only after all checks pass are the security resource name, the field and the paths
    // updated.
    public void setName(String name) throws TranslatableException {
        if (!Objects.equals(name, this.name)) {
            
            name = validateNameAfterTrim(name);
            assertFieldEdit(this.name, name);
            assertNameAndParentHasAllowedParentRole(name, parent, this.role);
            Resource duplicateCheck = getResourceFactory().getResourceForName(name, parent, resourceTemplate);
            // Finding this same resource under the name is not a conflict.
            if (duplicateCheck != null && !duplicateCheck.equals(this)) {
                throw new TranslatableException("The name %s is already in use by another resource.", name);
            }
            
            this.getSecurityResource().setName(name);
            this.name = name;
            setPaths();
        }
    }
    
    // Rebuilds the path from the parent and the name. If a saved resource's path changed, the
    // factory rewrites stored paths that start with the old prefix, within this resource's
    // template. For example, renaming "/a/b" to "c" calls updateResourcePaths("/a/b", "/a/c",
    // template). New resources skip that call because nothing has been stored for them yet.
    private void setPaths() {
        String currentPath = path;
        if (parent != null) {
            path = parent.getPath() + "/" + name;
        }
        else {
            path = "/" + name;
        }
        if (!StringUtils.equals(path, currentPath) && (!isNew())) {
            // The path has changed
            getResourceFactory().updateResourcePaths(currentPath, path, resourceTemplate);
        }
    }


    // Changes name and parent in one step with a single duplicate check against the new parent.
    // Unlike setName it does not trim the name. Unlike setParent it assigns the parent directly,
    // without the Manage Children, deleted-parent or loop checks and without applying team
    // inheritance.
    public void updateNameAndParent(String name, Resource parent) {
        assertFieldEdit(this.name, name);
        assertNameAndParentHasAllowedParentRole(name, parent, this.role);
        Validate.validateSafePathName(name);
        Resource duplicateCheck = getResourceFactory().getResourceForName(name, parent, resourceTemplate);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException("The name %s is already in use by another resource.", name);
        }
        
        this.getSecurityResource().setName(name);
        this.name = name;
        this.parent = parent;
        setPaths();
    }

    public boolean isDeleted() {
        return ghostedDate != 0;
    }

    public long getGhostedDate() {
        return ghostedDate;
    }

    public boolean isInheritTeam() {
        return inheritTeam;
    }

    
    // Only stores the flag; team mappings change only when applyInheritance or fixInheritance
    // runs. A top-level resource may turn inheritance off but never on.
    public void setInheritTeam(boolean inherit) {
        if (parent == null) {
            if (inherit) {
                throw new UnsupportedOperationException("Cannot inherit the team on top level resource.");
            }
        }
        this.inheritTeam = inherit;
    }


    // A one-way switch: once a nonzero date is stored, any further call throws. Writing zero first
    // leaves the resource live and the date still settable.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }


    public String getDescription() {
        return this.description;
    }


    // Unsaved resources skip the edit assertion so that they can be set up before their first
    // save.
    public void setDescription(String description) {
        if (!isNew()) {
            assertFieldEdit(this.description, description);
        }
        this.description = description;
    }


    // On first call, loads the group stored at getPropSheetGroupPath and caches it in the
    // transient field; later calls reuse the cached group.
    public PropSheetGroup getPropSheetGroup() {
        if (propSheetGroup == null) {
            Handle handle = new Handle(getPropSheetGroupPath(), -1);
            propSheetGroup = getPropSheetGroupFactory().getPropSheetGroupForHandle(handle);
        }
        return propSheetGroup;
    }
    
    public String getPropSheetGroupPath() {
        return "resources/" + this.id + "/propSheetGroup";
    }


    // Reads the "custom" sheet as the system user, so the caller's permissions are not applied to
    // this read. The caller's user is restored in finally, even if the read throws.
    public PropSheet getPropSheet() {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            return getPropSheetGroup().getPropSheet("custom");
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }


    // Unlike getPropSheet, this does not switch to the system user.
    public PropSheetDef getPropSheetDef() {
        return getPropSheetGroup().getPropSheetDef("custom");
    }


    public ResourceRole getRole() {
        return role;
    }
    
    
    public Collection<Resource> createDefaultChildren() {
        return createDefaultChildren(null, null);
    }
    
    
    // Returns only the children created by this call, and an empty set when there is no role or
    // the system setting for default children is off. alreadyExists, when given, names children
    // that are known to exist, so the children are not loaded; otherwise each default name is
    // compared case-sensitively with the loaded children's names. teamMappings defaults to this
    // resource's own mappings, and each new child gets a new security resource with those teams.
    public Collection<Resource> createDefaultChildren(Set<String> alreadyExists, List<ResourceForTeam> teamMappings) {
        Set<Resource> created = new HashSet<Resource>();
        if (role == null) {
            return created;
        }
        if (!SystemConfiguration.getInstance().isCreateDefaultChildren()) {
            return created;
        }
        
        Set<String> defaultChildren = role.getDefaultChildFolders();
        Set<String> childrenToCreate = new HashSet<String>();
        Resource childResource;
        SecurityResource secResource;

        // Save current user and run as the system user
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // For example, defaults {"bin", "conf"} with alreadyExists {"bin"} leave only "conf"
            // to create.
            if (alreadyExists != null) {
                for (String childName : defaultChildren) {
                    if (!alreadyExists.contains(childName)) {
                        childrenToCreate.add(childName);
                    }
                }
            }
            else {
                List<Resource> children = getChildren();
                boolean found;
                for (String childName : defaultChildren) {
                    found = false;
                    for (Resource child : children) {
                        if (child.getName().equals(childName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        childrenToCreate.add(childName);
                    }
                }
            }
    
            if (!childrenToCreate.isEmpty()) {
                if (teamMappings == null) {
                    teamMappings = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(this
                        .getSecurityResource());
                }
                for (String childName : childrenToCreate) {
                    secResource = getResourceFactory().createResourceWithTeams(Resource.class, childName, teamMappings);
                    childResource = getResourceFactory().createResource(childName, this, secResource, true);
                    // The field is set directly rather than through setInheritTeam; the child
                    // already has this resource as its parent.
                    childResource.inheritTeam = true;
                    created.add(childResource);
                }
            }
        }
        finally {
            UserLookup.setUser(curUser);
        }
        
        return created;
    }


    // Checks role placement before assigning the role. A null role only clears it. If a sheet for
    // the new role's definition exists it is reused, and the given properties overwrite its
    // values; otherwise a sheet is created from those properties. When the role actually changes,
    // the old role's sheet is only flagged deleted, not removed.
    public void setResourceRole(ResourceRole role, Map<String, String> properties) {
        ResourceRole oldRole = this.role;
        assertNameAndParentHasAllowedParentRole(name, parent, role);
        this.role = role;
        if (role != null) {
            PropSheet ps = this.getPropSheetGroup().getPropSheet(role.getPropSheetDef());
            if (ps != null) {
                if (properties != null) {
                    ps.setPropValues(properties);
                }
            }
            else {
                getPropSheetFactory().createVersionedPropSheet(null, getPropSheetGroup(), 
                        role.getPropSheetDef(), properties);
            }
        }

        if (oldRole != null && !oldRole.equals(role)) {
            // Soft Delete the property sheet with the default name for the old role.
            PropSheet ps = this.getPropSheetGroup().getPropSheet(oldRole.getPropSheetDef());
            if (ps != null && ps.getPersistenceData() != null) {
                ps.getPersistenceData().setDeleted(true);
            }
        }
    }


    public List<Resource> getRecursiveChildList() {
        return getRecursiveChildList(false);
    }
    
    
    public List<Resource> getRecursiveChildList(ResourceTemplate resTemp) {
        return getRecursiveChildList(false, resTemp);
    }
    
    
    // Passes a one-element list to the factory; with includeRoot false the result holds
    // descendants only.
    public List<Resource> getRecursiveChildList(boolean includeRoot) {
        return getResourceFactory().getRecursiveChildList(Collections.singletonList(this), includeRoot);
    }
    
    
    public List<Resource> getRecursiveChildList(boolean includeRoot, ResourceTemplate resTemp) {
        return getResourceFactory().getRecursiveChildList(Collections.singletonList(this), includeRoot, resTemp);
    }
    
    
    // applyInheritance passes this map to getDescendantsToUpdate, which treats the first entry as
    // this resource and relies on the map's iteration order.
    public LinkedHashMap<SecurityResource, Resource> getRecursiveChildSecurityList() {
        return getResourceFactory().getRecursiveChildSecurityList(this);
    }


    public List<Resource> getResourcesWithRole(ResourceRole role) {
        return getResourcesWithRoles(Collections.singletonList(role));
    }
    
    
    // The search is delegated to the factory and covers resources below this one.
    public List<Resource> getResourcesWithRoles(List<ResourceRole> roles) {
        return getResourceFactory().getAllLowerLevelResourcesWithRoles(this, roles);
    }


    public List<Resource> getResourcesWithComponentTag(Tag tag) {
        return getResourcesWithComponentTags(Collections.singletonList(tag));
    }

    
    public List<Resource> getResourcesWithComponentTags(List<Tag> tags) {
        return getResourceFactory().getAllLowerLevelResourcesWithComponentTags(this, tags);
    }


    /**
     * Fetch the property sheet for the current role. Returns null if no role is set.
     * @return Property Sheet for Current Role
     */
    public PropSheet getPropertiesForRole() {
        PropSheet propSheet = null;
        if (role != null) {
            propSheet = this.getPropSheetGroup().getPropSheet(role.getPropSheetDef());
        }
        return propSheet;
    }


    public Agent resolveAgent() {
        return resolveAgent(null);
    }


    // Precedence is this resource's own agent, then the agent its pool picks for agentId, then the
    // same search on the parent. The result is null if no level up to the root has an agent or a
    // pool. agentId is passed up the chain unchanged.
    public Agent resolveAgent(UUID agentId) {
        Agent result = null;

        if (agent != null) {
            result = agent;
        }
        else if (agentPool != null) {
            result = agentPool.resolveAgent(agentId);
        }
        else if (parent != null) {
            result = parent.resolveAgent(agentId);
        }
        return result;
    }
    
    
    // Uses the same precedence as resolveAgent, but when a pool is found it reports the pool's
    // status rather than one agent's. Returns null when nothing is found up to the root.
    public Agent.AgentStatus getAgentStatus() {
        if (agent != null) {
            return agent.getAgentStatus();
        }
        else if (agentPool != null) {
            return agentPool.getStatus();
        }
        else if (parent != null) {
            return parent.getAgentStatus();
        }
        
        return null;
    }
    
    
    /**
     * hasAgent - returns true if this resource or any parent resource has an agent or agent pool,
     * or has an agent placeholder role.
     */
    public boolean hasAgent() {
        // The recursion stops at the first resource that has an agent, a pool or an
        // agent-placeholder role.
        boolean result = false;
        if (agent == null && agentPool == null) {
            if (role != null && role.getSpecialType() == ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER) {
                result = true;
            }
            else if (parent != null) {
                result = parent.hasAgent();
            }
        }
        else {
            result = true;
        }

        return result;
    }
    

    public Agent getAgent() {
        return agent;
    }
    
    
    // Returns the nearest directly assigned agent, but returns null as soon as a pool is met. For
    // /a(agent)/b(pool)/c, calling this on c asks b, which has a pool, so the result is null even
    // though a has an agent.
    public Agent getRootAgent() {
        Agent result = null;
        if (agentPool == null) {
            if (agent != null) {
                result = agent;
            }
            else if (parent != null) {
                result = parent.getRootAgent();
            }
        }
        return result;
    }
    
    
    // Mirror of getRootAgent: it returns the nearest pool, and returns null when a resource with a
    // direct agent is met first.
    public AgentPool getRootAgentPool() {
        AgentPool result = null;
        if (agentPool != null) {
            result = agentPool;
        }
        else if (agent == null && parent != null) {
            result = parent.getRootAgentPool();
        }
        return result;
    }
    
    
    // Returns the nearest resource, counting this one, that has an agent or a pool, or null when
    // there is none up to the root.
    public Resource getRootAgentResource() {
        Resource result = null;
        if (agentPool != null || agent != null) {
            result = this;
        }
        else if (parent != null) {
            result = parent.getRootAgentResource();
        }
        return result;
    }


    // The agent checks the change first. A parent chain that already has an agent, a pool or a
    // placeholder role is rejected. Setting the agent clears any pool, then auto-discovery may
    // run.
    public void setAgent(Agent agent) {
        Check.nonNull(agent, "agent");
        agent.assertFieldChange(this.agent, agent, "Create Resources");
        
        if (this.getParent() != null && this.getParent().hasAgent()) {
            throw new TranslatableException("Cannot add agent to resource at following path because it has an ancestor that is an agent. "
                                            + "Path: %s", getPath());
        }
        this.agent = agent;
        this.agentPool = null;
        runAutoDiscoveryIfNecessary();
    }
    
    
    private void runAutoDiscoveryIfNecessary() {
        // The effective agent is resolved through the chain, so it may be inherited from a pool or
        // an ancestor.
        Agent agent = resolveAgent();

        // In maintenance mode the attempt is rejected quietly and no discovery starts.
        if (SystemConfiguration.getInstance().checkMaintenanceMode(
                "A resource auto discovery was attempted, but rejected while the server is in maintenance mode.", false)) {
            return;
        }
        
        // Discovery runs only for an agent that has an endpoint id and is online; otherwise
        // nothing happens.
        if (agent != null && agent.getEndpointId() != null && agent.isOnline()) {
            getDiscoveryExecutionService().runAutoDiscoverySteps(this);
        }
    }


    // Protected so that a subclass can supply another discovery service.
    protected DiscoveryExecutionService getDiscoveryExecutionService() {
        return DiscoveryExecutionService.getInstance();
    }
    

    public AgentPool getAgentPool() {
        return agentPool;
    }


    // Unlike setAgent, there is no check for an ancestor that already has an agent.
    public void setAgentPool(AgentPool agentPool) {
        Check.nonNull(agentPool, "agentPool");
        agentPool.assertFieldChange(this.agentPool, agentPool, "Create Resources");
        
        this.agent = null;
        this.agentPool = agentPool;
        runAutoDiscoveryIfNecessary();
    }


    public Resource getParent() {
        return parent;
    }

    // Builds the parent's JSON first, so the shared resolution map already holds ancestor values
    // when this resource's properties are resolved. A property reference can therefore resolve to
    // an inherited value. The parent's object is nested under "parent".
    private JSONObject getAncestorConfiguration(Set<String> secureValues, Map<String, String> propertyResolutionMap) 
    throws Exception {
        Resource parent = this.getParent();
        JSONObject parentObj = null;
        if (parent != null) {
            parentObj = parent.getAncestorConfiguration(secureValues, propertyResolutionMap);
        }
        JSONObject result = extractPropsJsonObject(secureValues, propertyResolutionMap);
        if (parentObj != null) {
            result.put("parent", parentObj);
        }
        return result;
    }
    
    // Produces this resource's JSON with its ancestor chain nested under "parent" and its
    // descendants nested under "children". secureValues, if not null, collects every secure role
    // property value that was resolved. All steps share one resolution map, so values resolved
    // earlier are available to later resources.
    public JSONObject getFullResourceConfiguration(Set<String> secureValues) throws Exception {
        Resource parent = this.getParent();
        Map<String, String> propertyResolutionMap = new HashMap<String, String>();
        JSONObject parentObj = null;
        if (parent != null) {
            parentObj = parent.getAncestorConfiguration(secureValues, propertyResolutionMap);
        }
        JSONObject result = extractPropsJsonObject(secureValues, propertyResolutionMap);
        if (parentObj != null) {
            result.put("parent", parentObj);
        }
        result.put("children", new JSONArray());
        Map<String, JSONObject> objMap = new HashMap<String, JSONObject>();
        objMap.put(getPath(), result);
        
        // Property sheet groups are cached in one batch here, so the per-descendant extraction
        // below does not load each group separately.
        TreeMap<String, Resource> map = getChildPathToResourceTreeMap(false, true, null);
        // The TreeMap iterates keys in string order. A path's parent path is a prefix of it and so
        // sorts before it, which means the parent's JSON is already in objMap. For example "/r/a"
        // is attached to "/r" before "/r/a/b" is attached to "/r/a".
        for (String curPath : map.navigableKeySet()) {
            Resource curRes = map.get(curPath);
            JSONObject curResult = curRes.extractPropsJsonObject(secureValues, propertyResolutionMap);
            curResult.put("children", new JSONArray());
            JSONObject parRes = objMap.get(curRes.getParentPath());
            JSONArray childArray = parRes.getJSONArray("children");
            childArray.put(curResult);
            objMap.put(curPath, curResult);
        }
        
        return result;
    }
    
    
    // Keys are descendant paths with basePathToStrip removed when it is a prefix. For example base
    // "/r" and path "/r/a/b" give the key "/a/b". A path without that prefix is kept whole and a
    // warning is logged. With cachePropertySheetGroups set, all groups are fetched in one call and
    // stored on each resource by matching the group's path.
    public TreeMap<String, Resource> getChildPathToResourceTreeMap(boolean includeRoot, 
            boolean cachePropertySheetGroups, String basePathToStrip, ResourceTemplate resTemp) {
            List<Resource> childList = getRecursiveChildList(includeRoot, resTemp);
            Map<String, Resource> psgPathToResource = new HashMap<String, Resource>();
            List<String> pathList = new ArrayList<String>();
            TreeMap<String, Resource> map = new TreeMap<String, Resource>();
            for (Resource cur : childList) {
                String cleanPath = cur.getPath();
                if (!StringUtils.isEmpty(basePathToStrip)) {
                    if (cleanPath.startsWith(basePathToStrip)) {
                        cleanPath = cleanPath.substring(basePathToStrip.length());
                    } else {
                        log.warn("Resource path \"" + cleanPath 
                                + "\" does not start with expected base path \"" + basePathToStrip + "\".");
                    }
                }
                String psgPath = cur.getPropSheetGroupPath();
                psgPathToResource.put(psgPath, cur);
                pathList.add(psgPath);
                map.put(cleanPath, cur);
            }
            
            if (cachePropertySheetGroups) {
                List<PropSheetGroup> psgs = getPropSheetGroupFactory().getPropSheetGroupsForPaths(pathList);
                for (PropSheetGroup psg: psgs) {
                    String psgPath = psg.getPersistenceData().getPath();
                    psgPathToResource.get(psgPath).propSheetGroup = psg;
                }
            }
            
            return map;
        }
    
    
    public TreeMap<String, Resource> getChildPathToResourceTreeMap(boolean includeRoot, 
            boolean cachePropertySheetGroups, String basePathToStrip) {
        return getChildPathToResourceTreeMap(includeRoot, cachePropertySheetGroups, basePathToStrip, null);
    }
    

    // Resolves properties in a fixed order: custom defaults, then custom values, then role
    // properties. A custom value therefore replaces a default of the same name in both the map and
    // the JSON. Each resolved value is recorded under its bare name and under "resource/" + name,
    // and role values also under "resource/<role>/<name>", so later resources can refer to them.
    private JSONObject extractPropsJsonObject(Set<String> secureValues, Map<String, String> propertyResolutionMap) 
            throws Exception {
        PropertyContext curContext = PropertyContext.createPropertyContextFromExistingValues(
                propertyResolutionMap, secureValues);
        JSONObject result = ResourceAPIHelper.getInstance().toJSON(this, JSONOutputType.BASIC);
        
        JSONObject propertiesJSON = new JSONObject();
        result.put("properties", propertiesJSON);
        PropSheetGroup propSheetGroup = this.getPropSheetGroup();
        PropSheetDef customPropDefs = propSheetGroup.getPropSheetDef("custom");
        PropSheet customProps = propSheetGroup.getPropSheet("custom");
        if (customPropDefs != null) {
            for (PropDef pd : customPropDefs.getPropDefList()) {
                String resDefValue = curContext.getResolvedProperty(pd.getDefaultValue());
                propertyResolutionMap.put("resource/" + pd.getName(), resDefValue);
                propertyResolutionMap.put(pd.getName(), resDefValue);
                propertiesJSON.put(pd.getName(), resDefValue);
            }
        }
        if (customProps != null) {
            for (PropValue pv : customProps.getPropValueList()) {
                String resPropValue = curContext.getResolvedProperty(pv.getValue());
                propertyResolutionMap.put("resource/" + pv.getName(), resPropValue);
                propertyResolutionMap.put(pv.getName(), resPropValue);
                propertiesJSON.put(pv.getName(), resPropValue);
            }
        }
        
        ResourceRole role = this.getRole();
        if (role != null) {
            result.put("roleName", role.getName());
            JSONObject roleProperties = new JSONObject();
            List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
            PropSheet propSheet = propSheetGroup.getPropSheet(role.getPropSheetDef());
            Map<String, String> extraProperties = new HashMap<String, String>();
            // The role sheet's flattened values are exposed under the same three key forms as
            // extra properties, so role properties that refer to each other can resolve.
            for (Map.Entry<String,String> ent : propSheet.getFlatDereferencedPropMap().entrySet()) {
                extraProperties.put(ent.getKey(), ent.getValue());
                extraProperties.put("resource/" + ent.getKey(), ent.getValue());
                extraProperties.put("resource/" + role.getName() + "/" + ent.getKey(), ent.getValue());
            }
            
            curContext.setExtraProperties(extraProperties);
            for (PropDef propDef : propDefList) {
                String origPropValue = propSheet.getPropValue(propDef.getName());
                String propValue = curContext.getResolvedProperty(origPropValue);
                propertyResolutionMap.put(propDef.getName(), propValue);
                propertyResolutionMap.put("resource/" + propDef.getName(), propValue);
                propertyResolutionMap.put("resource/" + role.getName() + "/" + propDef.getName(), propValue);
                roleProperties.put(propDef.getName(), propValue);
                // Only secure, non-null role values are collected; custom properties are never
                // added to secureValues.
                if (secureValues != null && propDef.isSecure() && propValue != null) {
                    secureValues.add(propValue);
                }
            }
            result.put("roleProperties", roleProperties);
        }
        return result;
    }

    // Lists ancestors nearest first; for /a/b/c called on c the result is [b, a]. The list is
    // empty for a top-level resource.
    public List<Resource> getAllAncestors() {
        List<Resource> result = new ArrayList<Resource>();

        Resource cur = this;
        while (cur.getParent() != null) {
            result.add(cur.getParent());
            cur = cur.getParent();
        }
        return result;
    }
    
    
    /**
     * setParentAndPath
     * Note, this method can only be called if the parent is not already set.  It will set the parent.
     */
    protected void setParentAndPath(Resource parent) {
        // The path is set here from the parent's path; setParent then runs every parent check and
        // recomputes the path again. A null parent leaves the resource top-level.
        if (this.parent != null) {
            throw new UnsupportedOperationException(
                "Cannot set a parent using this method if a parent is already set.");
        }
        
        if (parent != null) {
            path = parent.getPath() + "/" + name;
            setParent(parent);
        }
    }

    
    // Manage Children is checked on both the old and the new parent, but only for ones that are
    // already saved. A deleted parent is rejected. Role placement is checked before the field is
    // assigned, inherited teams are applied when inheritTeam is set, and the paths are recomputed
    // last.
    public void setParent(Resource newParent) {
        Check.nonNull(newParent, "parent resource");
        if (this.parent != null && !this.parent.isNew()) {
            this.parent.assertAction("Manage Children");
        }
        if (!newParent.isNew()) {
            newParent.assertAction("Manage Children");
        }
        
        if (newParent.isDeleted()) {
            throw new TranslatableException("Cannot set a parent resource which has been deleted");
        }
        
        // Ensure no parent loop
        Resource recursiveParentCheck = newParent;
        while (recursiveParentCheck != null) {
            if (recursiveParentCheck.equals(this)) {
                throw new TranslatableException("Setting the parent of resource %s to %s would create an infinite parent loop.", 
                        this.name, newParent.getName());
            }
            recursiveParentCheck = recursiveParentCheck.getParent();
        }
        
        assertNameAndParentHasAllowedParentRole(name, newParent, role);
        this.parent = newParent;

        if (inheritTeam) {
            applyInheritance();
        }
        setPaths();
    }

    
    // Stores the tag without any permission check.
    public void setComponentTag(Tag tag) {
        this.componentTag = tag;
    }

    
    // The factory's list is sorted in place by compareTo, which means by name, case-sensitively.
    public List<Resource> getChildren(ResourceTemplate template) {
        List<Resource> result = getResourceFactory().getChildren(this, template);
        Collections.sort(result);
        return result;
    }
    
    
    public List<Resource> getChildren() {
        return getChildren(resourceTemplate);
    }
        

    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    
    public Resource getChildByName(String name) {
        return getChildByName(name, null);
    }
    
    
    // Matches names case-insensitively among the children listed with this resource's own
    // template. A null template accepts any child, and a child without a template matches any
    // template. The loop does not stop, so when several children match, the last one wins.
    public Resource getChildByName(String name, ResourceTemplate template) {
        Resource result = null;
        for (Resource child : getChildren()) {
            if (child.getName().equalsIgnoreCase(name)
                    && (template == null
                    || child.getResourceTemplate() == null
                    || child.getResourceTemplate().equals(template))) {
                
                result = child;
            }
        }
        return result;
    }
    
    
    // Compares only directly assigned agents, using null-safe equality, so a null agent selects
    // the children that have no direct agent.
    public List<Resource> getChildrenByAgent(Agent agent) {
        List<Resource> result = new ArrayList<Resource>();
        for (Resource child : getChildren()) {
            if (ObjectUtils.equals(agent, child.getAgent())) {
                result.add(child);
            }
        }
        return result;
    }
    

    public Tag getComponentTag() {
        return componentTag;
    }
    
    
    public ResourceTemplate getResourceTemplate() {
        return resourceTemplate;
    }
    
    
    // Must be called before a parent is attached; once a parent is set it throws. The template
    // scopes duplicate-name checks, child listing and path rewrites.
    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        if (parent != null) {
            throw new RuntimeException("Cannot set a resourceTemplate after setting a parent.");
        }
        this.resourceTemplate = resourceTemplate;
    }


    public String getImpersonationUser() {
        return impersonationUser;
    }


    // Unsaved resources skip the Manage Impersonation check; the impersonation setters below
    // follow the same rule.
    public void setImpersonationUser(String impersonationUser) {
        if (!isNew()) {
            assertFieldChange(this.impersonationUser, impersonationUser, "Manage Impersonation");
        }
        this.impersonationUser = impersonationUser;
    }


    // A non-empty stored value is decrypted on every call; null or empty is returned as stored.
    public String getImpersonationPassword() {
        String result = impersonationPassword;

        if (!StringUtils.isEmpty(result)) {
            result = CryptStringUtil.decrypt(result);
        }

        return result;
    }


    // An input equal to "****" leaves the stored value unchanged. Null or empty input is stored
    // without encryption, and any other value is encrypted first. An encryption failure is
    // rethrown as an unchecked RuntimeException.
    public void setImpersonationPassword(String impersonationPassword) {
        if (!isNew()) {
            assertFieldChange(this.impersonationPassword, impersonationPassword, "Manage Impersonation");
        }
        if (!StringUtils.equals(impersonationPassword, "****")) {
            if (!StringUtils.isEmpty(impersonationPassword)) {
                try {
                    impersonationPassword = CryptStringUtil.encrypt(impersonationPassword);
                }
                catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
    
            this.impersonationPassword = impersonationPassword;
        }
    }


    public String getImpersonationGroup() {
        return impersonationGroup;
    }


    public void setImpersonationGroup(String impersonationGroup) {
        if (!isNew()) {
            assertFieldChange(this.impersonationGroup, impersonationGroup, "Manage Impersonation");
        }
        this.impersonationGroup = impersonationGroup;
    }


    public boolean isImpersonationSudo() {
        return impersonationSudo != null && impersonationSudo;
    }


    public void setImpersonationSudo(Boolean impersonationSudo) {
        if (!isNew()) {
            // The current value is normalised through isImpersonationSudo, so a stored null is
            // compared as false.
            assertFieldChange(isImpersonationSudo(), impersonationSudo, "Manage Impersonation");
        }
        this.impersonationSudo = impersonationSudo;
    }
    
    
    public Boolean isImpersonationForce() {
        return this.impersonationForce;
    }
    
    
    public void setImpersonationForce(Boolean impersonationForce) {
        if (!isNew()) {
            assertFieldChange(this.impersonationForce, impersonationForce, "Manage Impersonation");
        }
        this.impersonationForce = impersonationForce;
    }
    
    
    // The agent must not be null. The loop walks up to the root. highestResource ends as the
    // topmost forced resource, counting this one, and lowestResource ends as the nearest resource
    // with a user; it stops advancing once force has been seen. Precedence: forced agent, then
    // forced resource, then, only when getDefault is set, the nearest user, then the agent's user;
    // otherwise null.
    public ImpersonationToken getImpersonationToken(Agent agent, boolean getDefault) {
        ImpersonationToken result = null;
        Resource resourceToCheck = this;
        
        Resource lowestResource = resourceToCheck;
        Resource highestResource = resourceToCheck;
        
        // For example, take /a(forced, user u1)/b(user u2)/c and call this on c. At b,
        // lowestResource moves to b because c has no user. At a, lowestResource stays at b, and
        // highestResource becomes a. With an unforced agent the token is built from a, with user
        // u1.
        while (resourceToCheck.getParent() != null) {
            Resource parentResource = resourceToCheck.getParent();
            
            if (!highestResource.isImpersonationForce() && StringUtils.isEmpty(lowestResource.getImpersonationUser())) {
                lowestResource = parentResource;
            }
            
            if (parentResource.isImpersonationForce()) {
                highestResource = parentResource;
            }
            
            resourceToCheck = parentResource;
        }
        
        if (agent.isImpersonationForce()) {
            if (StringUtils.isEmpty(agent.getImpersonationUser())) {
                log.warn("Agent level impersonation was forced on " + agent.getName() 
                         + ", but no user was set!");
            }
            
            result = agent.createImpersonationToken();
        } else if (highestResource.isImpersonationForce()) {
            if (StringUtils.isEmpty(highestResource.getImpersonationUser())) {
                log.warn("Resource level impersonation was forced on " + highestResource.getName() 
                         + ", but no user was set!");
            }

            result = highestResource.createImpersonationToken();
        }
        else if (getDefault) {
            if (!StringUtils.isEmpty(lowestResource.getImpersonationUser())) {
                result = lowestResource.createImpersonationToken();
            }
            else if (!StringUtils.isEmpty(agent.getImpersonationUser())) {
                result = agent.createImpersonationToken();
            }
        }
        
        return result;
    }
    

    // Builds the token from the decrypted password. A failure is rethrown with this resource's id
    // appended to the message.
    private ImpersonationToken createImpersonationToken() {
        ImpersonationToken token;
        
        try {
            token = new ImpersonationToken(getImpersonationUser(), getImpersonationGroup(), getImpersonationPassword(),
                                                isImpersonationSudo());
        } 
        catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " on resource " + this.getId(), e);
        } 
        
        return token;
    }
        

    public boolean isDiscoveryFailed() {
        return discoveryFailed;
    }

    
    public void setDiscoveryFailed(boolean discoveryFailed) {
        this.discoveryFailed = discoveryFailed;
    }

    
    public boolean isPrototype() {
        return prototype;
    }


    // Setting false leaves any existing "prototype" sheet in place.
    public void setPrototype(boolean prototype) {
        this.prototype = prototype;
        if (prototype) {
            // If the resource is being marked as a prototype, make sure the propsheet exists.
            getPropertiesForPrototypeData();
        }
    }


    // Returns null when the resource is not a prototype. A missing "prototype" sheet is created as
    // the system user, and the caller's user is restored afterwards.
    protected PropSheet getPropertiesForPrototypeData() {
        PropSheet result = null;

        if (prototype) {
            result = this.getPropSheetGroup().getPropSheet("prototype");
            if (result == null) {
                // Create the propsheet as the system user.
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    result = getPropSheetFactory().createVersionedPropSheet(null, getPropSheetGroup(), "prototype");
                }
                finally {
                    UserLookup.setUser(user);
                }
            }
        }

        return result;
    }


    // Throws for non-prototypes. If no count has been stored, the result defaults to the string
    // "1".
    public String getPrototypeIterations() {
        if (!prototype) {
            throw new UnsupportedOperationException(this + " is not a prototype.");
        }
        PropSheet prototypePropSheet = getPropertiesForPrototypeData();

        String result = prototypePropSheet.getPropValue(Resource.PROTOTYPE_ITERATION_COUNT);
        if (result == null) {
            result = "1";
        }
        return result;
    }


    // The count is stored as given, with no numeric check.
    public void setPrototypeIterations(String iterationCount) {
        if (!prototype) {
            throw new UnsupportedOperationException(this + " is not a prototype.");
        }
        
        PropSheet prototypePropSheet = getPropertiesForPrototypeData();

        prototypePropSheet.setPropValue(Resource.PROTOTYPE_ITERATION_COUNT, iterationCount);
    }

    
    // Edit Basic Settings is asserted at most once, and only if at least one tag is not already
    // present. Re-adding existing tags needs no permission.
    public void addTag(Tag... tag) {
        boolean checkedPermission = false;
        for (Tag t : tag) {
            if (!this.tags.contains(t)) {
                if (!checkedPermission) {
                    assertAction("Edit Basic Settings");
                    checkedPermission = true;
                }
                tags.add(t);
            }
        }
    }

    
    // The permission is asserted even when none of the tags is present.
    public void removeTag(Tag... tag) {
        assertAction("Edit Basic Settings");
        for (Tag t : tag) {
            tags.remove(t);
        }
    }
    

    // Checks this resource and then each ancestor in turn.
    public boolean hasTag(Tag tag) {
        return tags.contains(tag) || (this.parent != null && this.parent.hasTag(tag));
    }
    
    
    public Set<Tag> getTags() {
        return Collections.unmodifiableSet(this.tags);
    }
    
    
    // The argument must not be null. Tags not in the new collection are removed, then the new ones
    // are added through addTag. The loop runs over a copy so that removing from this.tags does not
    // break the iteration.
    public void setTags(Collection<Tag> tags) {
        if (!isNew()) {
            assertAction("Edit Basic Settings");
        }
        
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }
        
        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }
    

    public List<ResourceForTeam> fixInheritance() {
        return fixInheritance(null, null, true);
    }


    // With a parent and inheritTeam set, it builds the expected mappings from the parent's,
    // pointed at this security resource. It removes existing non-system mappings outside that
    // list, adds missing non-system ones, and returns the expected list. Otherwise it returns the
    // current mappings unchanged. When recursive, each child gets the returned list as its parent
    // list, so each level reuses the list of the level above.
    public List<ResourceForTeam> fixInheritance(
            List<ResourceForTeam> parentRftList, List<ResourceForTeam> existingMappings, boolean recursive) {
        List<ResourceForTeam> rftList = new ArrayList<ResourceForTeam>();
        if ((this.parent != null) && inheritTeam) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                if (parentRftList == null) {
                    parentRftList = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(
                            parent.getSecurityResource());
                }

                for (ResourceForTeam parentMapping : parentRftList) {
                    rftList.add(new ResourceForTeam(parentMapping.getResourceRole(), this
                            .getSecurityResource(), parentMapping.getTeamSpace()));
                }

                if (existingMappings == null) {
                    existingMappings = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(
                            getSecurityResource());
                }
                // System team mappings are never removed here; the removal test depends on
                // ResourceForTeam equality.
                for (ResourceForTeam existingMapping : existingMappings) {
                    if (!TeamSpace.isSystem(existingMapping.getTeamSpace())
                            && !rftList.contains(existingMapping)) {
                        getTeamFactory().removeResourceFromTeam(
                            existingMapping.getTeamSpace(), existingMapping.getResourceRole(),
                            existingMapping.getResource());
                    }
                }

                for (ResourceForTeam rft : rftList) {
                    if (!TeamSpace.isSystem(rft.getTeamSpace()) && !existingMappings.contains(rft)) {
                        getTeamFactory().addResourceRoleForResourceToTeam(
                            rft.getResourceRole(), this.getSecurityResource(), rft.getTeamSpace());
                    }
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        else if (existingMappings == null) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                rftList = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(
                        getSecurityResource());
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        
        else {
            rftList = existingMappings;
        }

        if (recursive) {
            for (Resource child : getChildren()) {
                child.fixInheritance(rftList, null, true);
            }
        }
        
        return rftList;
    }


    // Pending changes are flushed first so that the mapping queries see them. The flush mode is
    // then set to COMMIT so the many reads and writes below do not cause automatic flushes
    // part-way through; the mode and the caller's user are restored in finally. The source
    // mappings are the parent's when inheriting and this resource's own otherwise, and they are
    // applied to every inheriting descendant that getDescendantsToUpdate selects.
    public void applyInheritance() {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Applying inheritance for: " + this);
            }
            
            Session session = UDTxManagerLookup.get().getSession();
            session.flush();
            FlushMode oldFlushMode = session.getHibernateFlushMode();
            try {
                session.setHibernateFlushMode(FlushMode.COMMIT);
                List<ResourceForTeam> teamMappings;
                if (inheritTeam) {
                    teamMappings = getParentTeamMappings(null);
                }
                else {
                    teamMappings = getTeamMappings();
                }
    
                UserLookup.setUser(UserLookup.getSystemUser());
                LinkedHashMap<SecurityResource, Resource> descendantSecResToRes = getRecursiveChildSecurityList();
                Set<SecurityResource> secResources = getDescendantsToUpdate(descendantSecResToRes);
                Map<SecurityResource, List<ResourceForTeam>> secResourceMappings = FactoryLookup.getSecurityResourceFactory()
                    .getResourceTeamMappings(secResources);
    
                for(Map.Entry<SecurityResource, List<ResourceForTeam>> e : secResourceMappings.entrySet()) {
                    SecurityResource secResource = e.getKey();
                    Set<ResourceForTeam> existingMappings = new HashSet<ResourceForTeam>(e.getValue());
                    Set<ResourceForTeam> newMappings = new HashSet<ResourceForTeam>();
                    for (ResourceForTeam m : teamMappings) {
                        newMappings.add(new ResourceForTeam(m.getResourceRole(), secResource, m.getTeamSpace()));
                    }
    
                    reloadTeamMappings(existingMappings, newMappings, secResource);
                }
            }
            finally {
                session.setHibernateFlushMode(oldFlushMode);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }


    // System team mappings are dropped from both sets, so they are never added or removed.
    // Mappings present on both sides are left alone, leftover existing ones are removed and
    // leftover new ones are added. For example, existing {A, B, S} and new {B, C} with S a system
    // mapping: A is removed, C is added, B and S stay.
    private void reloadTeamMappings(Set<ResourceForTeam> existingMappings, Set<ResourceForTeam> newMappings,
                                    SecurityResource secResource) {
        Predicate<ResourceForTeam> isSystemTeamMapping = mapping -> TeamSpace.isSystem(mapping.getTeamSpace());
        existingMappings.removeIf(isSystemTeamMapping);
        newMappings.removeIf(isSystemTeamMapping);

        Set<ResourceForTeam> intersection = new HashSet<ResourceForTeam>(existingMappings);
        intersection.retainAll(newMappings);
        newMappings.removeAll(intersection);
        existingMappings.removeAll(intersection);
        for (ResourceForTeam rft : existingMappings) {
            getTeamFactory().removeResourceFromTeam(rft.getTeamSpace(), rft.getResourceRole(),
                    rft.getResource());
        }
        for (ResourceForTeam rft : newMappings) {
            getTeamFactory().addResourceRoleForResourceToTeam( rft.getResourceRole(), secResource,
                    rft.getTeamSpace());
        }
    }


    // The first entry is taken to be this resource and is included only when inheritTeam is set.
    // After that, a resource that does not inherit blocks its subtree by recording its path. Only
    // the latest blocked path is remembered, so the result depends on the map's order.
    private Set<SecurityResource> getDescendantsToUpdate(
            LinkedHashMap<SecurityResource, Resource> descendantSecResToRes) {

        Set<SecurityResource> result = new LinkedHashSet<SecurityResource>();
        String currentBadPath = null;

        Set<Map.Entry<SecurityResource, Resource>> entrySet = descendantSecResToRes.entrySet();
        Iterator<Map.Entry<SecurityResource, Resource>> iterator = entrySet.iterator();

        SecurityResource thisSecResource = null;
        
        if (iterator.hasNext()) {
            thisSecResource = iterator.next().getKey();
        }
        
        if (thisSecResource != null && inheritTeam) {
            result.add(thisSecResource);
        }
        
        while (iterator.hasNext()) {
            Map.Entry<SecurityResource, Resource> entry = iterator.next();
    
            SecurityResource secResource = entry.getKey();
            Resource resource = entry.getValue();
            String path = resource.getPath();
    
            // The trailing slash keeps "/r/bb" from being treated as inside a blocked "/r/b". For
            // example, with /r/b not inheriting, /r/b/c is skipped while /r/a is kept.
            boolean acceptablePath = (currentBadPath == null || !path.startsWith(currentBadPath + "/"));
            if (acceptablePath) {
                if (resource.inheritTeam) {
                    result.add(secResource);
                }
                else {
                    currentBadPath = path;
                }
            }
        }
        
        return result;
    }
    

    // Returns new mapping objects that point at the same security resource, copied from the stored
    // ones.
    public List<ResourceForTeam> getTeamMappings() {
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();

        SecurityResource secResource = this.getSecurityResource();
        List<ResourceForTeam> rftList = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(
            secResource);

        for (ResourceForTeam mapping : rftList) {
            result.add(new ResourceForTeam(mapping.getResourceRole(), secResource, mapping.getTeamSpace()));
        }
        
        return result;
    }


    // The parent's mappings are pointed at secResource, or at this resource's security resource
    // when it is null. The result is empty for a top-level resource.
    public List<ResourceForTeam> getParentTeamMappings(SecurityResource secResource) {
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();
        
        if (parent != null) {
            if (secResource == null) {
                secResource = this.getSecurityResource();
            }
            
            List<ResourceForTeam> parentRftList = FactoryLookup.getSecurityResourceFactory()
                    .getResourceTeamMappings(parent.getSecurityResource());
    
            for (ResourceForTeam parentMapping : parentRftList) {
                result.add(new ResourceForTeam(parentMapping.getResourceRole(), secResource, parentMapping
                        .getTeamSpace()));
            }
        }
        
        return result;
    }


    /**
     * This method will find the lowest parent within the resource hierarchy that has a role. If this resource is 
     * in the root of the resource tree this method will return null. 
     * 
     * For example, if we had /x/y/z where /x has a role of "Foo" and y has no role this method would return "Foo".
     * 
     * @return Lowest role of the parent resource of this resource.
     */
    public ResourceRole getLowestParentRole() {
        return parent == null ? null : getLowestRoleFrom(parent);
    }


    /**
     * The role of the given resource, or else of its nearest ancestor that has one, read as the
     * system user.
     */
    private ResourceRole getLowestRoleFrom(Resource ancestor) {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            while (ancestor.getParent() != null && ancestor.getRole() == null) {
                ancestor = ancestor.getParent();
            }
            return ancestor.getRole();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }


    private void assertNameAndParentHasAllowedParentRole(String name, Resource parent, ResourceRole role) {
        // A top-level resource that belongs to a template skips the parent-role and special-type
        // checks; the placeholder check at the end still applies.
        boolean isTopLevelTemplateResource = false;
        if (resourceTemplate != null && parent == null) {
            isTopLevelTemplateResource = true;
        }

        if (role != null && !isTopLevelTemplateResource) {
            List<AllowedParentRoleMapping> allowedParentResourceRoles = role.getAllowedParentResourceRoles();
            // If there are no allowedRoles mappings defined, the check passes (allow all roles & folder names).
            // If there are allowed mappings and the parent resource is null then we fail.
            if (!allowedParentResourceRoles.isEmpty()) {
                if (parent == null) {
                    throw generateWrongRoleException(name, allowedParentResourceRoles, parent, role, true);
                }
    
                ResourceRole parentRole = getLowestRoleFrom(parent);
    
                if (parentRole == null) {
                    throw generateWrongRoleException(name, allowedParentResourceRoles, parent, role, false);
                }
    
                boolean found = false;
                // A mapping matches when the lowest role among the ancestors has the allowed
                // parent role's name, the folder name, if set, equals the direct parent's name,
                // and the allowed name, if set, equals the new name.
                for (AllowedParentRoleMapping mapping : allowedParentResourceRoles) {
                    if (mapping.getAllowedParent().getName().equals(parentRole.getName())
                            && // Parent's role is allowed parent role
                            (mapping.getFoldername() == null || // Name checking isn't enabled
                             mapping.getFoldername().equals(parent.getName())) && // Folder name matches 
                            (mapping.getAllowedName() == null ||
                             mapping.getAllowedName().equals(name))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw generateWrongRoleException(name, allowedParentResourceRoles, parent, role, false);
                }
            }

            // At top level only DYNAMIC_GROUP is accepted, so the component check below never runs
            // with a null parent. A component also needs an ancestor agent, unless the parent
            // belongs to a template.
            if (role.getSpecialType() != null) {
                if (parent == null && !role.getSpecialType()
                        .equals(ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP)) {
                    throw new TranslatableException(
                        "Top-level resources can only be basic resource groups. (i.e. Not a component or process resource)");
                }
                
                if (role.getSpecialType().equals(ResourceRole.ResourceRoleSpecialType.COMPONENT)
                        && !parent.hasAgent() && parent.getResourceTemplate() == null) {
                    throw new TranslatableException("Cannot add a component at %s because it does not have an ancestor agent.", 
                        parent.getPath() + "/" + name);
                }
            }
        }
        
        // An agent placeholder may not be placed under anything that already has an agent, a pool
        // or another placeholder.
        if (role != null && role.getSpecialType() != null 
                && role.getSpecialType()
                    .equals(ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER)
                && parent != null && parent.hasAgent()) {
            throw new TranslatableException(
                "Cannot add an agent placeholder at %s because it already has an ancestor agent.", 
                parent.getPath() + "/" + name);
        }
    }


    // The message has four placeholders for the top-level case and five otherwise, and the args
    // array is sized to match. With several mappings, each "role -> folder" pair goes on its own
    // line, and a null folder name is shown as "ANY NAME".
    private TranslatableException generateWrongRoleException(String name, 
            List<AllowedParentRoleMapping> mappings, Resource parent, ResourceRole role, boolean topLevel) {
        String rolesToName = "";
        StringBuilder message = new StringBuilder();
        
        Object[] args;
        message.append("The resource with \"%s\" role and \"%s\" name cannot be added ");
        
        if (topLevel) {
            args = new Object[4];
            message.append("to a top-level resource. ");
        } else {
            args = new Object[5];
            message.append("under %s.");
        }
        // The role name fills the first placeholder and is also written again in the slot before
        // the list of allowed roles.
        args[0] = role.getName();

        message.append(" %s requires a parent resource with one of the following roles and name: %s");
        
        if (mappings.size() == 1) {
            String requiredRoles = mappings.get(0).getAllowedParent().getName();
            String folderName = mappings.get(0).getFoldername();
            
            rolesToName = requiredRoles + " -> " + folderName;
        }
        else {
            StringBuilder rolesToNameBuilder = new StringBuilder();
            boolean first = true;
            for (AllowedParentRoleMapping mapping : mappings) {
                if (first) {
                    first = false;
                } else {
                    rolesToNameBuilder.append("\n");
                }
                
                rolesToNameBuilder.append(mapping.getAllowedParent().getName()).append(" -> ");
                
                if (mapping.getFoldername() == null) {
                    rolesToNameBuilder.append("ANY NAME");
                } else {
                    rolesToNameBuilder.append((mapping.getFoldername()));
                }
                
                rolesToName = rolesToNameBuilder.toString();
            }
        }

        if (topLevel) {
            args[1] = name;
            args[2] = role.getName();
            args[3] = rolesToName;
        } else {
            args[1] = name;
            args[2] = parent.getName();
            args[3] = role.getName();
            args[4] = rolesToName;
        }
        
        return new TranslatableException(message.toString(), args);
    }
    
    
    // Identity depends on the id alone, so two instances loaded separately for the same row are
    // equal.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Resource) {
            Resource other = (Resource) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }


    // Combines the Resource class and the id.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + Resource.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getPath() + ")";
    }


    // Orders by name alone, case-sensitively, and treats a null argument as equal. getChildren
    // uses it to sort.
    public int compareTo(Resource other) {
        int result = 0;
        if (other != null) {
            result = name.compareTo(other.getName());
        }
        return result;
    }
    

    // For a template resource the action argument is ignored: the result is the application's
    // Manage Blueprints permission, or the template's Manage Resources permission when there is no
    // application.
    @Override
    public boolean hasAction(Action action) {
        boolean result = false;
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                result = resourceTemplate.getApplication().hasAction("Manage Blueprints");
            } else {
                result = resourceTemplate.hasAction("Manage Resources");
            }
        }
        else {
            result = super.hasAction(action);
        }
        return result;
    }
    
        
    // Looks the action up by name for this resource's type and skips the template rule in
    // hasAction.
    public boolean hasActionIgnoringTemplate(String actionName) {
        Action action = FactoryLookup.getActionFactory().getActionByNameAndResourceType(actionName, getResourceType());
        return super.hasAction(action);
    }
    
    
    // Read access of a template resource follows its application or, without one, its template.
    @Override
    public boolean hasRead() {
        boolean result = false;
        
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                result = resourceTemplate.getApplication().hasRead();
            } else {
                result = resourceTemplate.hasRead();
            }
        } else {
            result = super.hasRead();
        }
        
        return result;
    }


    public boolean isAncestorOf(Resource other) {
        boolean result = false;
        if (other != null) {
            result = isAncestorOf(other.getPath());
        }
        return result;
    }    

    
    // The appended slash stops "/a" from counting as an ancestor of "/ab". A resource is never its
    // own ancestor.
    public boolean isAncestorOf(String otherPath) {
        boolean result = false;
        if (otherPath != null) {
            result = otherPath.startsWith(getPath() + "/");
        }
        
        return result;
    }
    
    public boolean isParentOf(Resource other) {
        if (other != null) {
            return isParentOf(other.getPath());
        }
        return false;
    }
    
    // Only the direct parent counts; for example "/a/b" is compared with "/a". The path must
    // contain a slash, or substring is called with a negative end index.
    public boolean isParentOf(String otherpath) {
        if (otherpath != null) {
            return otherpath.substring(0, otherpath.lastIndexOf('/')).equals(getPath());
        } 
        return false;
    }
    
    // Joins without validating childName.
    public String getChildPath(String childName) {
        return this.getPath() + "/" + childName;
    }

    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    
    protected PropSheetFactory getPropSheetFactory() {
        return PropSheetFactoryRegistry.getFactory();
    }

    
    protected PropSheetGroupFactory getPropSheetGroupFactory() {
        return PropSheetGroupFactoryRegistry.getFactory();
    }

    /**
     * Query the name of the parent resource.
     * @return Parent name or null if this is a top-level resource.
     */
    public String getParentName() {
        if (parent != null) {
            return parent.getName();
        }
        return null;
    }

    public void persist() {
        getResourceFactory().save(this);
    }

    
    public static final String RESOURCE_ENDPOINT_ID_PROPERTY = "agent.endpoint.id";
    public static final String RESOURCE_WORKING_DIR_PROPERTY = "work.dir";
    public static final String RESOURCE_AGENT_ID = "subresource_agentid";
    public static final String RESOURCE_VERSION = "version";
    public static final String RESOURCE_ID_POOL = "resource_pool_ids";
    // Key of the iteration count in the "prototype" property sheet.
    private static final String PROTOTYPE_ITERATION_COUNT = "prototype_iteration_count";


    // Unsaved resources skip the read check, so that they can be set up before their first save.
    public void assertRead() throws SecurityException {
        if (!isNew()) {
            super.assertRead();
        }
    }


    // Same rule for actions: for an unsaved resource, setParent, the tag methods and others run
    // without permission checks.
    public void assertAction(String actionName) throws SecurityException {
        if (!isNew()) {
            super.assertAction(actionName);
        }
    }


    /**
     * 
     * @return Returns the list of deploy rules for this resource
     * @throws JSONException
     */
    public List<ResourceCondition> getResourceConditions() throws JSONException {

        List<ResourceCondition> conditions = new ArrayList<ResourceCondition>();

        PropSheet roleProperties = getPropertiesForRole();
        if (roleProperties != null) {
            String rawRules = roleProperties.getPropValue("rules");
            if (!StringUtils.isEmpty(rawRules)) {
                JSONArray rulesJson = new JSONArray(rawRules);

                for (int i = 0; i < rulesJson.length(); i++) {
                    JSONObject ruleJson = rulesJson.getJSONObject(i);

                    conditions.add(ResourceCondition.fromJSON(ruleJson));
                }
            }
        }

        return conditions;
    }


    public ResourceBinMetadata getBinMetadata() {
        return binMetadata;
    }
    
    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }
}
