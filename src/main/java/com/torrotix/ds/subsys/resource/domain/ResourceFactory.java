/*
 * Persists, finds, copies, deletes and restores resources, which form a tree whose position is
 * stored as a slash-separated path string, and it also manages resource roles. Most lookups build
 * Hibernate criteria or HQL and filter on ghostedDate = 0, because deleting a resource only stamps
 * a ghosted date; permanent removal happens later through the orphan purge. Subtree work relies on
 * the path column: a descendant's path starts with its ancestor's path plus "/", so escaped prefix
 * LIKE queries stand in for walking the tree. Several methods swap the current user for the system
 * user and restore it in a finally block. Role lookups by name go through a per-thread cache that
 * is dropped when the transaction ends.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.ResourceConfigInventoryUpdater;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.Dummy;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.DynamicGroupAgent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecReportResource;
import com.torrotix.ds.util.UCDCustomRestrictions;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.hibernate.type.StringType;
import org.hibernate.type.UUIDCharType;

/**
 * Factory for creating and retrieving Resource objects.
 */
public class ResourceFactory extends DatabaseFactory implements SecurableFactory {
    /**
     * Static and shared by all instances, including the nested cache class, which logs through it
     * when it replaces a cache.
     */
    private static Logger log = Logger.getLogger(ResourceFactory.class);
    /**
     * Supplies the database-specific LIKE escape character and escape clause. Both are read while
     * this instance is being constructed to build the query strings below, so reassigning this
     * protected field later does not change those strings.
     */
    protected DatabaseUtil databaseUtil = new DatabaseUtil();
    /**
     * Paired with every path passed through escapeLikeExpression, so a literal % or _ in a
     * resource name is matched as itself rather than as a wildcard.
     */
    private char escapeChar = databaseUtil.getLikeEscapeChar();
    /**
     * Removes environment mappings for a resource and its whole subtree within the given template
     * family. path1 is the escaped path plus "/%" and path2 is the exact path, so for "/a/b" it
     * matches "/a/b" and "/a/b/c" but not "/a/bc". Only resources that are still live
     * (ghosted_date = 0) are touched.
     */
    final public String deleteMappingQueryString = "delete from {h-schema}ds_environment_to_resource where resource_id in (select id from ds_resource where ghosted_date = 0 and (path like :path1 " 
    		 + databaseUtil.getLikeEscapeClause() + "  or path = :path2) and resource_template_id in (:ids))";
    /**
     * Variant for resources outside any template; it has no :ids parameter, so none is bound for
     * it.
     */
    final public String deleteMappingQueryNoTemplateString = "delete from {h-schema}ds_environment_to_resource where resource_id in (select id from ds_resource where ghosted_date = 0 and (path like :path1 " 
            + databaseUtil.getLikeEscapeClause() + "  or path = :path2) and resource_template_id IS NULL)";
    /**
     * Ghosts the subtree by writing :ghosted into ghosted_date. The ghosted_date = 0 guard leaves
     * rows that were deleted earlier with their original date, and restoreResource depends on that
     * date to bring back only the rows that were deleted together.
     */
    final public String ghostResourceQueryString = "update {h-schema}ds_resource set ghosted_date = :ghosted where ghosted_date = 0 and (path like :path1 " 
   		 + databaseUtil.getLikeEscapeClause() + "  or path = :path2) and resource_template_id in (:ids)";
    /**
     * Non-template variant of the ghosting update, chosen when the resource has no template, so
     * again no :ids parameter is bound.
     */
    final public String ghostResourceQueryNoTemplateString = "update {h-schema}ds_resource set ghosted_date = :ghosted where ghosted_date = 0 and (path like :path1" 
            + databaseUtil.getLikeEscapeClause() + "  or path = :path2) and resource_template_id IS NULL";
    
    /**
     * Used only by getResourceRoleForName. It reads the current Hibernate session through
     * UDTxManagerReference.INSTANCE to detect when a cached map belongs to an older session.
     */
    ResourceRoleCache resourceRoleCache = new ResourceRoleCacheImpl(UDTxManagerReference.INSTANCE);

    //-----------------------------------------------------------------------------------------------------------------
    private final Supplier<AgentFactory> agentFactory;
    /**
     * The collaborating factories are held as suppliers and resolved with get() only at the point
     * of use, such as during import preparation or component role checks.
     */
    private final Supplier<AgentPoolFactory> agentPoolFactory;
    private final Supplier<ComponentFactory> componentFactory;
    private final DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory;
    /**
     * The same instance is also passed to the superclass; this copy is used when a purge deletes
     * the resource's security resource.
     */
    private final SecurityResourceFactory securityResourceFactory;

    /** Sorts the given Resource list by path, ignoring case */
    public static void sortResourcesByPath(List<Resource> result) {
        // Sorts in place and compares case-insensitively, so "/Web" and "/web" sort next to each
        // other. A null path in any element throws a NullPointerException from
        // compareToIgnoreCase.
        Collections.sort(result, (o1, o2) -> o1.getPath().compareToIgnoreCase(o2.getPath()));
    }

    //-----------------------------------------------------------------------------------------------------------------

    public ResourceFactory(SecurityResourceFactory securityResourceFactory, 
    		TeamFactory teamFactory,
            Supplier<AgentFactory> agentFactory,
            Supplier<AgentPoolFactory> agentPoolFactory,
            Supplier<ComponentFactory> componentFactory,
            DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory) {
    	// Null collaborators are rejected straight away by requireNonNull with a
    	// NullPointerException, rather than failing at first use.
    	super(securityResourceFactory, teamFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.agentPoolFactory = Objects.requireNonNull(agentPoolFactory);
        this.componentFactory = Objects.requireNonNull(componentFactory);
        this.discoveryExecutionRecordFactory = Objects.requireNonNull(discoveryExecutionRecordFactory);
        this.securityResourceFactory = Objects.requireNonNull(securityResourceFactory);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public Resource createResource(String name, Resource parent, SecurityResource secResource) {
        // These overloads only fill in defaults: no template and a duplicate-name check unless
        // skipNameCheck is passed.
        return createResource(name, parent, null, secResource, false);
    }

    public Resource createResource(String name, Resource parent, SecurityResource secResource, boolean skipNameCheck) {
        return createResource(name, parent, null, secResource, skipNameCheck);
    }   

    public Resource createResource(String name, Resource parent, ResourceTemplate template, SecurityResource secResource) {
        return createResource(name, parent, template, secResource, false);
    }

    /**
     * Creates a new Resource and saves it in the Hibernate session.
     * Unless skipNameCheck is set, fails if a resource with the same name already exists in the same location.
     * @param name
     * @param parent optional parent Resource
     * @param template Resource template
     * @param secResource security resource
     * @return the saved resource
     */
    public Resource createResource(String name, Resource parent, ResourceTemplate template, 
            SecurityResource secResource, boolean skipNameCheck) {
        // The duplicate check and the tree placement happen in createTransientResource. save then
        // makes the instance persistent in the current Hibernate session.
        Resource result = createTransientResource(name, parent, template, secResource, skipNameCheck);
        getSession().save(result);
        return result;
    }

	/**
	 * Builds and places the Resource without saving it; the only caller shown saves it straight
	 * afterwards.
	 */
	Resource createTransientResource(String name, Resource parent, ResourceTemplate template,
			SecurityResource secResource, boolean skipNameCheck) {
		// The check uses the template as passed, before a parent's template is inherited below. So
		// a child with a null template under a templated parent is checked against every child of
		// that parent, whatever template those children have.
		if (!skipNameCheck) {
			Resource duplicateNameCheck = getResourceForName(name, parent, template);
			if (duplicateNameCheck != null) {
				// The message picks the most specific context available. All four branches throw,
				// so a duplicate never reaches the construction below.
				if (template != null && parent != null) {
					throw new TranslatableException("Resource with name %s already exists for parent %s on a Resource Template related to Resource Template %s", 
							name, parent.getPath(), template.getName());
				}
				if (template != null) {
					throw new TranslatableException("Resource with name %s already exists on Resource Template %s", 
							name, template.getName());
				}
				if (parent != null) {
					throw new TranslatableException("Resource with name %s already exists for parent %s", 
							name, parent.getPath());
				}
				throw new TranslatableException("Resource with name %s already exists", name);
			}
		}

		Resource result = new Resource(name, secResource);
		// A child created without a template takes its parent's template, so a subtree stays
		// within one template. An explicit template is kept even when a parent exists.
		if (template == null && parent != null) {
		    template = parent.getResourceTemplate();
		}
		result.setResourceTemplate(template);

		if (parent != null) {
		    // Root resources get no parent here.
		    result.setParentAndPath(parent);
		}
		return result;
	}
    
    /**
     * Determines if a resource exists with the same name in the same parent as a new resource.
     * @param name Name of new resource
     * @param parent optional parent resource
     * @param template Resource template
     * @return resource with same name in same location
     */
    public Resource getResourceForName(String name, Resource parent, ResourceTemplate template) {
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Names compare case-insensitively, so "Web" collides with an existing "web" in the same
        // location.
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        // At root level a name must be unique only among roots with exactly the same template, or
        // among roots with no template when none is given.
        if (parent == null) {
            criteria.add(Restrictions.isNull("parent"));
            if (template == null) {
            	criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            else {
            	criteria.add(Restrictions.eq("resourceTemplate", template));
            }
        }
        else {
            // Under a parent with no template, every live child of that parent is compared,
            // whatever its template.
            criteria.add(Restrictions.eq("parent", parent));
            if (template != null) {
            	// With a chain T1 <- T2 <- T3 and template T2, the list holds T1 and T2 from the
            	// ancestors plus T2 and T3 from the descendants. T2 appears twice, which the IN
            	// restriction tolerates.
            	List<ResourceTemplate> allTemplates = template.getAllAncestorTemplatesAndSelf();
            	// Can't have resource in same spot in hierarchy across templates that have a parent/child or same relationship
            	// so use template argument to get both ancestors and descendants - ignore others 
            	allTemplates.addAll(template.getAllDescendantTemplatesAndSelf());
            	criteria.add(Restrictions.in("resourceTemplate", allTemplates));
            }
        }
        // uniqueResult throws Hibernate's NonUniqueResultException when more than one resource
        // matches, so duplicates that already exist surface as an error rather than a silent pick.
        return (Resource) criteria.uniqueResult();
    }

    /** Create resource from existing copy source at specified location with name */
    public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate) {
        // Without team mappings, the copy gets the default teams for the Resource type.
        return createResourceFromCopy(name, source, newParent, targetTemplate, null);
    }

    public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate, 
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        // Defaults to checking permissions when teams are assigned.
        return createResourceFromCopy(name, source, newParent, targetTemplate, teamRoleMappings, false); 
    }

    public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate, 
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings, boolean skipPermissionCheck) {
        SecurityResource resource;
        // Explicit mappings create the security resource with exactly those teams and roles.
        // Otherwise the default teams for secured Resources are applied.
        if (teamRoleMappings != null) {
            resource = createResourceWithTeams(Resource.class, name, teamRoleMappings, false, skipPermissionCheck);
        } else {
            resource = createResourceForSecuredWithDefaultTeams(Resource.class, name);
        }

        // create the new object with the new name
        Resource result = new Resource(name, resource);

        // The target template is set as given, not inherited from newParent as in
        // createTransientResource, and no duplicate-name check is made on this path.
        result.setResourceTemplate(targetTemplate);

        result.setParentAndPath(newParent);
        // Saved before the remaining fields are copied. Hibernate tracks the now-persistent
        // instance, so the setters that follow are written to the database at flush.
        getSession().save(result);

        // copy in the info from originalRes
        result.setImpersonationForce(source.isImpersonationForce());
        result.setImpersonationSudo(source.isImpersonationSudo());
        result.setImpersonationUser(source.getImpersonationUser());
        result.setImpersonationGroup(source.getImpersonationGroup());
        result.setImpersonationPassword(source.getImpersonationPassword());

        Agent agent = source.getAgent();
        if (agent != null) {
            // The caller must be able to read the source's agent. The check runs after the copy
            // was saved, so an exception here leaves the transaction to decide what becomes of
            // that copy.
            agent.assertRead(); // security check
        }
        AgentPool agentPool = source.getAgentPool();
        Tag componentTag = source.getComponentTag();
        // Agent, Agent Pool, and Component are mutually exclusive and you cannot have children of such
        if (agent != null) {
            result.setAgent(agent);
        }
        else if (agentPool != null) {
            result.setAgentPool(agentPool);
        }
        else if (componentTag != null) {
            result.setComponentTag(componentTag);
        }

        ResourceRole sourceRole = source.getRole();
        if (sourceRole != null) {
            // Role properties are copied into a fresh map, so edits on the copy do not reach the
            // source's sheet. A missing role sheet yields an empty map.
            PropSheet propertiesForRole = source.getPropertiesForRole();
            Map<String, String> newRoleProperties = new HashMap<>();
            if (propertiesForRole != null) {
                newRoleProperties.putAll(propertiesForRole.getPropMap());
            }
            result.setResourceRole(sourceRole, newRoleProperties);
        }

        PropSheet copyPropSheet = source.getPropSheet();
        PropSheet destPropSheet = result.getPropSheet();
        // Each value is duplicated with the PropValue copy constructor, so the two property sheets
        // do not share value objects.
        for (PropValue propValue : copyPropSheet.getPropValueList()) {
            PropValue newPropValue = new PropValue(propValue);
            destPropSheet.addPropValue(newPropValue);
        }

        result.setInheritTeam(source.isInheritTeam());
        result.setTags(source.getTags());
        result.setPrototype(source.isPrototype());
        return result;
    }

    /**
     * Recursively copies resources to a destination parent Resource.
     */
    public Set<Resource> copyResources(List<Resource> resources, Resource destination, ResourceTemplate targetTemplate) {
        // Starts with an empty rename map, so every copy keeps its source's name.
        return copyResources(resources, destination, targetTemplate, new HashMap<>());
    }

    public Set<Resource> copyResources(List<Resource> resources, Resource destination, ResourceTemplate targetTemplate, Map<UUID, String> renames) {
        // Kept so the finally block can switch back after the system-user impersonation.
        SecurityUser currentUser = UserLookup.getUser();

        Set<Resource> result = new HashSet<>();
        Map<String, Resource> path2NewResource = new HashMap<>();
        SecurityResourceType resourceType = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(Resource.class);
        // Resolved once, before any switch to the system user, so these are the calling user's
        // default teams. They apply to every copy that does not inherit its team.
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings =
                SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(resourceType);

        // Used for top-level copies that inherit their team. Their teams then come from the
        // destination they are copied into.
        Map<TeamSpace, List<SecurityResourceRole>> destinationTeamMappings = getTeamSpaceListMap(destination.getTeamMappings());

        for (Resource resource : resources) {
            String resName = resource.getName();
            // renames maps source ids to new names; resources that are not in the map keep their
            // own names.
            if (renames.containsKey(resource.getId())) {
                resName = renames.get(resource.getId());
            }

            // Copying into a template runs as the system user
            if (targetTemplate != null) {
                // For a template target, even the top-level copy is created as the system user.
                UserLookup.setUser(UserLookup.getSystemUser());
            }
            try {

                Map<TeamSpace, List<SecurityResourceRole>> mappings = teamRoleMappings;
                if (resource.isInheritTeam()) {
                    mappings = destinationTeamMappings;
                }
                Resource newResource = createResourceFromCopy(resName, resource, destination, targetTemplate,
                        mappings);

                // From this point every descendant of this resource is copied as the system user,
                // whatever the target.
                UserLookup.setUser(UserLookup.getSystemUser());
                result.add(newResource);
                path2NewResource.put(resource.getPath(), newResource);

                // A TreeMap iterates paths in ascending order, and a path sorts before any longer
                // path it prefixes. Each child's copied parent is therefore already in
                // path2NewResource by the time the child is reached.
                TreeMap<String, Resource> childMap = resource.getChildPathToResourceTreeMap(false, true, null);
                for (Map.Entry<String, Resource> entry : childMap.entrySet()) {
                    String path = entry.getKey();
                    Resource copyFrom = entry.getValue();
                    String curNewResName = copyFrom.getName();
                    if (renames.containsKey(copyFrom.getId())) {
                        curNewResName = renames.get(copyFrom.getId());
                    }

                    // find the new copy of the parent Resource
                    String sourceParentPath = path.substring(0, path.lastIndexOf("/"));

                    Resource parentResource = path2NewResource.get(sourceParentPath);

                    // Inheriting children take the team mappings of their new parent copy, not
                    // those of the source parent.
                    if (copyFrom.isInheritTeam()) {
                        mappings = getTeamSpaceListMap(parentResource.getTeamMappings());
                    } else {
                        mappings = teamRoleMappings;
                    }
                    Resource curNewResource = createResourceFromCopy(curNewResName, copyFrom, parentResource, targetTemplate,
                            mappings);

                    result.add(curNewResource);
                    path2NewResource.put(path, curNewResource);
                }
            }
            finally {
                // Runs after each top-level resource, so the next iteration starts again as the
                // original user.
                UserLookup.setUser(currentUser);
            }
        }

        return result;
    }

    /**
     * @return Resource instance with given id
     */
    public Resource getResourceForId(UUID id) {
        // Goes through the base class's security-checked lookup; getResourceForIdWithoutSecurity
        // is the variant that skips the check.
        return getEntityForId(Resource.class, id, "resource");
    }

    /**
     * Bypasses Security checks
     */
    public Resource getResourceForIdWithoutSecurity(UUID id) {
        return getEntityForIdWithoutSecurity(Resource.class, id, "resource");
    }
    
    /**
     * @return Resource instance with given path, null if it doesn't exist
     */
    public Resource getResourceForPath(String path) {
        return getResourceForPath(path, null);
    }

    public String getSecurityResourceIdForResourceId(UUID id) {
        return getSecurityResourceIdForEntityIdWithoutSecurity(Resource.class, id);
    }

    public String getNameForResourceId(UUID id) {
        return getNameForEntityIdWithoutSecurity(Resource.class, id);
    }

    /**
     * @return Resource instance with given path, null if it doesn't exist
     */
    public Resource getResourceForPath(String path, ResourceTemplate template) {
        // The path matches exactly and case-sensitively, unlike the case-insensitive name check.
        // With a template, resources of that template or of any ancestor template match, so an
        // inherited resource can be found from a descendant template.
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        if (template == null) {
        	criteria.add(Restrictions.isNull("resourceTemplate"));
        }
        else {
        	criteria.add(Restrictions.in("resourceTemplate", template.getAllAncestorTemplatesAndSelf()));
        }

        Resource result = (Resource)criteria.uniqueResult();

        if (result != null) {
            // Read permission is asserted on the result, so a path the user cannot read throws
            // rather than returning null.
            result.assertRead();
        }
        return result;
    }

    public List<SecReportResource> getSecReportResources() {
    	// A report projection of all live non-template resources, ordered by path
    	// case-insensitively.
    	Criteria criteria = generateCriteria(SecReportResource.class);
    	criteria.add(Restrictions.eq("ghostedDate", 0L));
    	criteria.add(Restrictions.isNull("resourceTemplate"));
    	criteria.addOrder(Order.asc("path").ignoreCase());
    	return criteria.list();
    }
    /**
     * @return List of all non-template resources that are permission checked in the calling user's context.
     * List is sorted by path
     */
    public List<Resource> getAllResources() {
        // Copies the results into a new ArrayList that the caller can modify independently of the
        // query result.
        List<Resource> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.addOrder(Order.asc("path").ignoreCase());

        List<Resource> resources = criteria.list();

        result.addAll(resources);
        return result;
    }

    /**
     * Gets the top-level non-template resources without an agent or agent pool for which read/write access is present.
     */
    public List<Resource> getTopLevelWritableResourceGroups() {
        // Read/write criteria also require change access. The agent and agent-pool filters leave
        // only group-style resources at the root.
        Criteria criteria = generateReadWriteCriteria(Resource.class);
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.isNull("agent"));
        criteria.add(Restrictions.isNull("agentPool"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    /**
     * @return List of all Resources w/ given path pattern.
     * Note: this method makes no effort to escape any special characters included in path.
     */
    public List<Resource> getResourcesLikePathUnescaped(String path) {
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // The pattern is used as given and matched anywhere in the path. "web" also matches
        // "/a/webapp/x", and a "%" or "_" in the argument acts as a wildcard.
        criteria.add(UCDCustomRestrictions.like("path", path, MatchMode.ANYWHERE));
        criteria.addOrder(Order.asc("path").ignoreCase());
        return criteria.list();
    }

    /**
     * @return List of all Resources w/ given path prefix.  The path value is escaped so characters do
     * not need to be escaped before passing in the path
     */
    public List<Resource> getResourcesLikePath(String path) {
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // A prefix match with wildcards escaped: "/a_b" matches "/a_b" and "/a_b/c" but not
        // "/axb". No trailing slash is added, so "/a" also matches "/ab".
        criteria.add(UCDCustomRestrictions.like("path",
                databaseUtil.escapeLikeExpression(path),
                escapeChar, false, MatchMode.START));
        criteria.addOrder(Order.asc("path").ignoreCase());
        return criteria.list();
    }

    /**
     * @param paths List of strings representing Path values
     * @return List of Resource objects representing Resource w/ given paths
     */
    public List<Resource> getResourcesForPaths(List<String> paths) {
        List<Resource> result = new ArrayList<>(paths.size());

        // One HQL query is reused and the paths are rebound for each chunk. It uses the plain
        // session, so unlike the criteria lookups it applies no permission filter. Paths with no
        // live resource are simply absent from the result.
        Query<Resource> query = getSession().createQuery(
                "from Resource where " +
                "  ghostedDate = 0 " +
                "  and path in ( :paths )",
                Resource.class
        );

        // ChunkUtil.chunkInClause splits the paths so that each IN list stays within database
        // limits; the results of each chunk are appended in turn.
        for (List<String> subList : ChunkUtil.chunkInClause(paths)) {
            query.setParameterList("paths", subList);
            result.addAll(query.list());
        }

        return result;
    }

    /**
     * @param ids List of resource ids
     * @return List of Resource objects representing Resource w/ given ids
     */
    public List<Resource> getResourcesForIds(List<UUID> ids) {
        List<Resource> result = new ArrayList<>(ids.size());
        for (List<UUID> chunk : ChunkUtil.chunkInClause(ids)) {
            // A fresh criteria is built per chunk. Unknown or ghosted ids are silently absent, so
            // the result can be shorter than ids and is not in the order of ids.
            Criteria criteria = generateCriteria(Resource.class);
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.add(Restrictions.in("id", chunk));
            result.addAll(criteria.list());
        }

        return result;
    }

    /**
     * Gets the list of resources that have the given role.
     * @param role ResourceRole
     * @return list of resources w/ given role
     */
    public List<Resource> getResourcesWithRole(ResourceRole role) {
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("role", role));
        return criteria.list();
    }

    /**
     * Get resource paths for all the resources mapped to the environments of an application.
     *
     * @param app Application
     * @return list of resource paths
     */
    public List<String> getResourcePathsForAllBaseResourcesInApplication(Application app) {
        // This is an inner join with no distinct, so a resource mapped to several environments of
        // the application appears once per mapping. The query applies no ghosted filter.
        Query<String> query = getSession().createQuery(
            "select " +
            "  res.path " +
            "from " +
            "  Resource res " +
            "  inner join res.environments env " +
            "where " +
            "  env.application = :app",
            String.class
        );
        query.setParameter("app", app);
        
        return query.list();
    }

    /**
     * Gets all viewable non-template resources whose id or parent id is among the given ids.
     * @param ids List of resource ids to search
     * @return List of viewable resource in the ids provided
     */
    public List<Resource> getViewableResourcesForExpandedIds(List<UUID> ids) {
        // A set, because one resource can be returned for its own id and again as the child of
        // another id, within one chunk or across chunks.
        Set<Resource> resourceSet = new HashSet<>();
        if (ids != null) {
            for (List<UUID> subList : ChunkUtil.chunkInClause(ids)) {
                Criteria criteria = generateCriteria(Resource.class);

                criteria.add(
                    Restrictions.or(
                        Restrictions.in("id", subList),
                        Restrictions.in("parent.id", subList)
                    )
                );
                criteria.add(Restrictions.isNull("resourceTemplate"));
                criteria.add(Restrictions.eq("ghostedDate", 0L));

                // Fetch size only tunes how many rows JDBC pulls per round trip; it does not limit
                // the result.
                criteria.setFetchSize(500);
                resourceSet.addAll(criteria.list());
            }
        }

        List<Resource> result = new ArrayList<>();
        result.addAll(resourceSet);
        return result;
    }

    /**
     * Gets all of the resources with a component version installed.
     * 
     * @param version the component version
     * @return a list of all resources with the component version installed.
     */
    public List<Resource> getAllResourcesWithComponentVersion(Version version) {
        List<Resource> result = new ArrayList<>();
        // Each inventory entry is turned into a resource through the permission-checked
        // getResourceForId, so an entry for a resource the user cannot read makes the whole call
        // throw.
        List<ResourceInventoryEntry> resourceEntries = 
            getInventoryFactory().getResourceEntriesForVersion(
                version.getId());

        for (ResourceInventoryEntry entry : resourceEntries) {
            Resource resource = getResourceForId(entry.getResourceUuid());
            result.add(resource);
        }
        return result;
    }

    /**
     * @param agent given Agent
     * @return list of resources that are mapped to the agent, including their children.
     */
    public List<Resource> getResourcesUsingAgent(Agent agent) {
        List<Resource> result = getResourcesUsingAgentDirectly(agent);

        // The loop iterates over a snapshot because result grows inside it; iterating result
        // itself would throw a ConcurrentModificationException.
        List<Resource> recursiveCheck = new ArrayList<>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        return result;
    }

    /**
     * @param agent given Agent
     * @return list of resources that are mapped to the agent specifically
     * (doesn't check child resources).
     */
    public List<Resource> getResourcesUsingAgentDirectly(Agent agent) {
        List<Resource> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Resource.class);
        // There is no template filter, so resources inside templates that name this agent are
        // included as well.
        criteria.add(Restrictions.eq("agent", agent));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        for (Object rawResult : criteria.list()) {
        	Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        return result;
    }

    /**
     * @param agentPool given AgentPool
     * @return list of Resource objects that are mapped to the given Agent Pool specifically including children.
     */
    public List<Resource> getResourcesUsingAgentPool(AgentPool agentPool){
        List<Resource> result = getResourcesUsingAgentPoolDirectly(agentPool);

        List<Resource> recursiveCheck = new ArrayList<>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        return result;
    }

    /**
     * @param agentPool given AgentPool
     * @return list of Resource objects that are mapped to the given Agent Pool specifically
     * (doesn't check child resources).
     */
    public List<Resource> getResourcesUsingAgentPoolDirectly(AgentPool agentPool){
        List<Resource> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Resource.class);
        // As with agents, there is no template filter; only the direct mapping is tested here.
        criteria.add(Restrictions.eq("agentPool", agentPool));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        for (Object rawResult : criteria.list()) {
        	Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        return result;
    }

    /**
     * @return list of resources at the top of the tree (parent == null)
     */
    public List<Resource> getTopLevelResources() {
        List<Resource> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.setFetchMode("tags", FetchMode.JOIN);
        // The join fetch of tags returns one row per tag. The distinct transformer collapses those
        // rows back to one Resource each.
        criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

        for (Object rawResult : criteria.list()) {
        	Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        return result;
    }

    /**
     * @return list of Resource objects that are from the given resource template.
     */
    public List<Resource> getResourcesForResourceTemplate(ResourceTemplate resourceTemplate){
        List<Resource> result = new ArrayList<>();
        // Only resources of this exact template are returned, not those of ancestor templates, and
        // the plain session criteria applies no permission filter.
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("resourceTemplate", resourceTemplate));
        
        for (Object rawResult : criteria.list()) {
        	Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        return result;
    }
    
    /**
     * Returns the base resource (root of template) for the given resource template
     */
    public Resource getBaseResourceForTemplate(ResourceTemplate template) {
    	// Any template in a chain first resolves to its root template. Read permission is then
    	// asserted on that root, not on the template passed in.
    	template = template.getRootResourceTemplate();
    	template.assertRead();
    	Criteria criteria = getSession().createCriteria(Resource.class);
    	criteria.add(Restrictions.isNull("parent"));
    	criteria.add(Restrictions.eq("resourceTemplate", template));
    	criteria.add(Restrictions.eq("ghostedDate", 0L));
    	return (Resource) criteria.uniqueResult();
    }

    /**
     * Converts a resource JSON tree to a flattened array so that deep
     * references don't cause recursive resource imports to blow up.
     * 
     * This does prep work on the Json so the result is ready to be immediately
     * imported/created. Resources that fail preparation are skipped together
     * with their children.
     * 
     * @param resourceObject
     * @param basePath
     * @return
     */
    public JSONArray flattenResourceTreeForImport(JSONObject resourceObject, String basePath) throws Exception {
        // Output order is depth-first with each parent before its children. For root R with
        // children A (which holds A1) and B, the result is [R, A, A1, B]. An invalid node drops
        // its entire subtree.
        JSONArray list = new JSONArray();

        // prepare the resource object and then push it to the list
        boolean wasValid = prepareResourceForImport(resourceObject, basePath);
        if (wasValid) {
            list.put(resourceObject);

            // then prepare the resource's children
            if (resourceObject.getJSONArray("children").length() > 0) {
                JSONArray children = resourceObject.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject childJson = children.getJSONObject(i);
                    // Every level is given the same basePath, so all paths end up relative to the
                    // import root rather than to each child's parent.
                    JSONArray childArr = flattenResourceTreeForImport(childJson, basePath);

                    // add all of the child objects to our final return list
                    JSONUtilities.addAllToJSONArray(list, childArr);
                }
            }
        }
        return list;
    }
        
    /** 
     * Resolves the agent, agent pool and role references of the resource and
     * strips out the base path.
     *  
     * @param resourceObject
     * @param basePath
     * @return false if a referenced agent, agent pool or role can't be found
     */
    private boolean prepareResourceForImport(JSONObject resourceObject, 
            String basePath) throws JSONException {

        // The type fields are read only when "type" is present. Type values other than "agent" and
        // "agentPool" leave the object unchanged here.
        if (resourceObject.has("type")) {
            String type = JSONUtilities.getStringFromJsonObject(
                resourceObject, "type");
            String typeName = JSONUtilities.getStringFromJsonObject(
                resourceObject, "typeName");
            if (type.equals("agent")) {
                // typeName is looked up by name, and the resolved id is written back into the same
                // JSON object for the later create step.
                Agent agent = agentFactory.get().getAgentForName(typeName);

                // if the agent isn't found return false
                if (agent == null) {
                    return false;
                }

                resourceObject.put("agentId", agent.getId());
            }
            else if (type.equals("agentPool")) {
                AgentPool agentPool = agentPoolFactory.get().getAgentPoolForName(typeName);

                // if the agent pool isn't found return false
                if (agentPool == null) {
                    return false;
                }

                resourceObject.put("agentPoolId", agentPool.getId());
            }
        }

        // The role is looked up through getResourceRoleForName, so the answer may come from the
        // per-thread role cache. An unknown name invalidates the node and, through
        // flattenResourceTreeForImport, its subtree.
        if (resourceObject.has("role")) {
            String roleName = JSONUtilities.getStringFromJsonObject(
                resourceObject, "role");

            if (roleName != null) {
                ResourceRole role = getResourceRoleForName(roleName);
                
                // if the role isn't found return false
                if (role == null) {
                    return false;
                }

                resourceObject.put("roleId", role.getId());
            }
        }

        // basePath is removed by length, not by content. "/Root/web" with basePath "/Root" becomes
        // "/web". A path shorter than basePath throws a StringIndexOutOfBoundsException.
        String path = JSONUtilities.getStringFromJsonObject(
            resourceObject, "path");

        if (path != null) {
            path = path.substring(basePath.length());
            resourceObject.put("path", path);
        }

        return true;
    }

    /** Get all resources for the given resource template and all ancestor templates */
    public List<Resource> getAllResourcesForResourceTemplate(ResourceTemplate template) {
        // Resources of ancestor templates are included. Read permission is asserted explicitly on
        // the template passed in.
        List<ResourceTemplate> allResourceTemplates = template.getAllAncestorTemplatesAndSelf();
        template.assertRead(); // use this to also check the original resource template passed in

        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.in("resourceTemplate", allResourceTemplates));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("path"));
        return criteria.list();
    }

    /**
     * Deletes the resource and its descendants.
     * Template resources are deleted immediately and their inventory is removed;
     * other resources are ghosted with the given bin date and moved to the bin.
     * The root resource of a resource template cannot be deleted.
     *
     * @param resource
     */
    public void deleteResource(Resource resource, long binDate) {
        ResourceTemplate resTemp = resource.getResourceTemplate();
        // A resource that is already deleted is ignored, so calling this twice does nothing the
        // second time.
        if (resource.isDeleted() == false) {
            if (resTemp != null) {
                if (resource.getParent() == null) {
                    // The root of a template is refused before the permission check is made.
                    throw new TranslatableException("Cannot delete the root resource of a resource template.");
                }
                resource.assertAction("Delete");
                // Template resources are stamped with the current time and lose their inventory at
                // once. They are never given bin metadata, so they cannot be restored from the
                // bin.
                forceDeleteResource(resource, System::currentTimeMillis, true);
            } else {
                resource.assertAction("Delete");

                // Every row ghosted here gets binDate itself, and that shared value is what
                // restoreResource matches on. The inventory is kept, so a restore brings it back.
                forceDeleteResource(resource, () -> binDate, false);
                createBinMetadata(resource, binDate);
            }
        }
    }

    public void forceDeleteResource(Resource resource) {
        forceDeleteResource(resource, System::currentTimeMillis, true);
    }
    
    /**
     * Runs as the system user so that descendants outside the caller's permissions are deleted
     * too. ids is filled inside the block and read after it.
     */
    private void forceDeleteResource(Resource resource, LongSupplier timeSupplier, boolean removeInventory) {
    	// Get all of the children who exist under this resource
    	// Mark them all as deleted (ghosted from view)
    	List<UUID> ids = new ArrayList<>();

        UserLookup.impersonateSystem(() -> {

            // Ids are gathered before ghosting, since getDescendantIds only sees rows with
            // ghosted_date 0. Note that it restricts to the exact template, while the updates
            // below cover descendant templates too.
            ids.addAll(getDescendantIds(resource));
            ids.add(resource.getId());

            Set<String> templateIds = new HashSet<>();
            ResourceTemplate resourceTemplate = resource.getResourceTemplate();
            if (resourceTemplate != null) {
            	// This template and its descendants, as string ids, because the native IN clause
            	// binds them with StringType.
            	List<ResourceTemplate> templates = resourceTemplate.getAllDescendantTemplatesAndSelf();
            	for(ResourceTemplate template:templates) {
            		templateIds.add(template.getId().toString());
            	}
            }

            // remove environment mappings of the resource tree before ghosting it
            NativeQuery<?> deleteMapping;
            // For a templated resource, templateIds always holds at least that template, so :ids
            // is always bound and the IN list is never empty.
            if (resourceTemplate != null) {
            	deleteMapping = getSession().createNativeQuery(deleteMappingQueryString);
            } else {
            	deleteMapping = getSession().createNativeQuery(deleteMappingQueryNoTemplateString);
            }
            // For "/a/b" this gives "/a/b/%". The exact path goes in path2, so the subtree root
            // itself is covered.
            deleteMapping.setParameter("path1", 
            		databaseUtil.escapeLikeExpression(resource.getPath())  + "/%");
            deleteMapping.setParameter("path2", resource.getPath(), StringType.INSTANCE);
            if(templateIds.size() > 0) {
            	deleteMapping.setParameterList("ids", templateIds, StringType.INSTANCE);
            }

            // Mappings are removed first because the subselect only finds rows with ghosted_date =
            // 0. After the ghosting update below it would find nothing.
            int changes = deleteMapping.executeUpdate();
            if(log.isDebugEnabled()) {
            	log.debug("Deleted " + changes + " environment mappings");
            }

            NativeQuery<?> ghostResource; 
            if (resourceTemplate != null) {
            	ghostResource = getSession().createNativeQuery(ghostResourceQueryString);
            } else {
            	ghostResource = getSession().createNativeQuery(ghostResourceQueryNoTemplateString);
            }
            // Read once, so every row of the subtree receives the same timestamp.
            ghostResource.setParameter("ghosted", timeSupplier.getAsLong());
            ghostResource.setParameter("path1", 
            		databaseUtil.escapeLikeExpression(resource.getPath())
            		+ "/%");
            ghostResource.setParameter("path2", resource.getPath(), StringType.INSTANCE);
            if(templateIds.size() > 0) {
            	ghostResource.setParameterList("ids", templateIds, StringType.INSTANCE);
            }

            changes = ghostResource.executeUpdate();
            if(log.isDebugEnabled()) {
            	log.debug("Ghosted " + changes + " resources ghosted");
            }

            // Writes any pending entity changes to the database while the system user is still in
            // effect.
            getSession().flush();
        });
        
        // Inventory removal runs after the impersonation has ended, as the original user.
        if (removeInventory) {
            if (!ids.isEmpty()) {
                removeInventory(ids);
            }
        }
    }

    private void removeInventory(List<UUID> ids) {
        // Both ordinary and configuration inventory entries are removed for every id.
        ResourceInventoryUpdater updater = 
            getInventoryFactory().getResourceInventoryUpdater();
        ids.forEach(updater::removeEntriesForResource);

        ResourceConfigInventoryUpdater configUpdater = 
            getInventoryFactory().getResourceConfigInventoryUpdater();
        ids.forEach(configUpdater::removeEntriesForResource);
    }

    /**
     * Fetches the metadata together with its resource and parent in one query. It returns null
     * when the resource is not in the bin.
     */
    private ResourceBinMetadata getBinMetadataForRestore(UUID id) {
        String hql = "select "
                + "  md "
                + "from "
                + "  ResourceBinMetadata md "
                + "  inner join fetch md.resource as res "
                + "  left outer join fetch res.parent as parent "
                + "where "
                + "  md.id = :id";

        Query<ResourceBinMetadata> q = getSession().createQuery(hql, ResourceBinMetadata.class).setParameter("id", id);
        return HBCompatUtil.uniqueResult(q);
    }

    private ResourceBinMetadata createBinMetadata(Resource res, long binDate) {
        // Keyed by the resource id, so each resource has at most one record. An existing record
        // keeps its original date.
        ResourceBinMetadata md = getSession().get(ResourceBinMetadata.class, res.getId());
        if (md == null) {
            md = new ResourceBinMetadata(res, binDate);
            getSession().save(md);
        }
        return md;
    }

	public char getEscapeChar() {
		return escapeChar;
	}
    
    // Ids of the non-ghosted descendants of the resource within the same template scope
    private List<UUID> getDescendantIds(Resource resource) {
        // Returns ids only, through an id projection. It covers live rows strictly below the
        // resource and within exactly its template, or with no template when it has none.
        Criteria getIdsCrit = getSession().createCriteria(Resource.class);
        getIdsCrit.add(UCDCustomRestrictions.like("path",
       		 databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
       		 escapeChar, false, MatchMode.START));
        getIdsCrit.add(Restrictions.eq("ghostedDate", 0L));
        if(resource.getResourceTemplate() != null) {
            getIdsCrit.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
        }
        else {
        	getIdsCrit.add(Restrictions.isNull("resourceTemplate"));
        }
        getIdsCrit.setProjection(Projections.id());
        return getIdsCrit.list();
    }

    /**
     * Replaces oldPath with newPath in the paths of all non-ghosted resources below oldPath within the given
     * template scope.  Use with caution - DO NOT expose this call to REST, pass in generic paths or you'll break
     * every resource.
     *
     * @param oldPath
     * @param newPath
     * @param template
     */
    public void updateResourcePaths(String oldPath, String newPath, ResourceTemplate template) {
        // Example: oldPath "/a" and newPath "/x". The select finds "/a/b" and "/a/b/c" and
        // rewrites them to "/x/b" and "/x/b/c". The row "/a" itself is not part of this select.
        String queryText = "select id, path from {h-schema}ds_resource where path like :oldPath" + databaseUtil.getLikeEscapeClause() + "and ghosted_date = 0";
        List<String> templateIds = new ArrayList<>();

        List<Object[]> queryObjectData = new ArrayList<>();
        if (template != null) {
            queryText = queryText + " and resource_template_id in :templateIds";
            List<ResourceTemplate> templates = template.getAllDescendantTemplatesAndSelf();
            for(ResourceTemplate template2:templates) {
                templateIds.add(template2.getId().toString());
            }

            // Template ids are bound in chunks of at most 500. Each chunk runs the same select,
            // and the rows from all chunks are concatenated.
            while (!templateIds.isEmpty()) {
                int split = Math.min(templateIds.size(), ServerConstants.MAX_LIST_QUERY);

                List<String> templateIdsSubset = templateIds.subList(0, split);
                templateIds = templateIds.subList(split, templateIds.size());

                NativeQuery<Object[]> query = getSession().createNativeQuery(queryText);
                query.addScalar("id", StringType.INSTANCE);
                query.addScalar("path", StringType.INSTANCE);
                // Only strict descendants match: "/a/%" leaves "/a" itself and "/ab" untouched.
                query.setParameter("oldPath", databaseUtil.escapeLikeExpression(oldPath) + "/%");
                query.setParameterList("templateIds", templateIdsSubset, StringType.INSTANCE);

                queryObjectData.addAll(query.list());
            }
        }
        else {
            queryText = queryText + " and resource_template_id is null";
            NativeQuery<Object[]> query = getSession().createNativeQuery(queryText);
            query.addScalar("id", StringType.INSTANCE);
            query.addScalar("path", StringType.INSTANCE);
            query.setParameter("oldPath", databaseUtil.escapeLikeExpression(oldPath) + "/%");

            queryObjectData = query.list();
        }

        // One native update is reused and rebound for each row. It writes straight to the table,
        // so loaded Resource instances keep their old path in memory.
        NativeQuery<?> updateQuery = getSession().createNativeQuery("update {h-schema}ds_resource set path = :newPath where id = :id");

        for (Object[] result : queryObjectData) {
            String id = (String) result[0];
            String currentPath = (String) result[1];

            // replaceOnce replaces the first occurrence, and the LIKE guarantees that occurrence
            // is the leading prefix: "/a/b" with "/a" -> "/x" becomes "/x/b".
            updateQuery.setParameter("newPath", StringUtils.replaceOnce(currentPath, oldPath, newPath), StringType.INSTANCE);
            updateQuery.setParameter("id", id, StringType.INSTANCE);

            updateQuery.executeUpdate();
        }
    }

    /**
     * Recomputes the path of every resource from its name and its parent chain, as the system user.
     */
    public void updateAllResourcePaths() {
        SecurityUser currentUser = UserLookup.getUser();
        // Runs as the system user and switches back in the finally block.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            Criteria resourceCriteria = getSession().createCriteria(Resource.class);
            // Every row is loaded, including ghosted and template resources, since no filter is
            // added.
            List<Resource> allResources = resourceCriteria.list();

            updateResourcePaths(allResources, "", null);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Each call scans the whole list to find the children of parent, so the work grows with the
     * square of the resource count. Example: root "web" with child "app" yields "/web" and then
     * "/web/app".
     */
    private void updateResourcePaths(List<Resource> allResources, String prePath, Resource parent) {
        for (Resource resource : allResources) {
            // ObjectUtils.equals treats two nulls as equal, so the first call, with parent null,
            // picks out the root resources.
            if (ObjectUtils.equals(resource.getParent(), parent)) {
                String newPath = prePath + "/" + resource.getName();

                // A row is written only when its stored path differs from the computed one;
                // recursion continues either way.
                if (!StringUtils.equals(resource.getPath(), newPath)) {
                    log.info("update path to " + newPath + " for ID " + resource.getId());

                    NativeQuery<?> updateQuery = getSession().createNativeQuery("update {h-schema}ds_resource set path = :newPath where id = :id");
                    updateQuery.setParameter("newPath", newPath);
                    updateQuery.setParameter("id", resource.getId().toString());
                    updateQuery.executeUpdate();
                }

                updateResourcePaths(allResources, newPath, resource);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
 /**
     * Creates a new Resource Role. Fails if a non-ghosted role with the same name already exists.
     *
     * @return the ResourceRole object of the newly created role.
     */
    public ResourceRole createResourceRole(String name) {
        // Requires the "Manage Resource Roles" action before anything else runs.
        SecuritySchemaHelper.getInstance().assertAction("Manage Resource Roles");
        // The duplicate check ignores ghosted roles, so the name of a ghosted role can be reused.
        // The check may still be answered from the cache.
        ResourceRole duplicateCheck = getResourceRoleForName(name, true);
        if (duplicateCheck != null) {
            throw new TranslatableException("Resource role %s already exists.", name);
        }

        ResourceRole result = new ResourceRole(null, name);
        getSession().save(result);
        return result;
    }

    /**
     * @return ResourceRole instance with given id
     */
    public ResourceRole getResourceRoleForId(UUID id) {
        // After the entity lookup, component roles also require read access on their component.
        ResourceRole result = getEntityForId(ResourceRole.class, id, "ResourceRole");
        assertRead(result);
        return result;
    }

    /**
     * @return ResourceRole instance with given name, null if does not exist.
     */
    public ResourceRole getResourceRoleForName(String name) {
        return getResourceRoleForName(name, false);
    }

    /**
     * @return ResourceRole instance with given name, null if does not exist.
     */
    public ResourceRole getResourceRoleForName(String name, boolean excludeGhosted) {
        // The cache key is the name alone, so a hit is returned whether or not excludeGhosted is
        // set. A hit also returns before assertRead, so the permission check runs only when the
        // query runs.
        ResourceRole role = resourceRoleCache.getResourceRoleByName(name);
        if (role != null) {
            return role;
        }

        StringBuilder queryString = new StringBuilder();
        queryString.append("select role from ResourceRole role ");
        queryString.append("where role.name = :name ");

        if (excludeGhosted) {
            queryString.append("and role.ghostedDate = 0 ");
        }

        // Component roles only match when used by a non-ghosted component of the same name.
        queryString.append("and " +
                "(  " + 
                "    ( role.specialType != :specialType or role.specialType is null )  " +
                "    or role.id in ( " +
                "      select joined_role.id " +
                "      from Component component  " +
                "      left join component.resourceRole as joined_role  " +
                "      where component.name = :name " +
                "      and component.ghostedDate = 0" +
                "))");


        Query<ResourceRole> query = getSession().createQuery(queryString.toString(), ResourceRole.class);
        query.setParameter("name", name);
        query.setParameter("specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT);
        // uniqueResult throws if two roles match the name and conditions.
        ResourceRole result = query.uniqueResult();

        // A null result is stored too, but it reads back as a cache miss, so unknown names are
        // queried again every time.
        resourceRoleCache.putResourceRoleByName(name, result);

        assertRead(result);
        return result;
    }

    public boolean isDynamicGroupResourceRole(ResourceRole role) {
        return (role != null 
                && role.getSpecialType() == ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP);
    }

    /**
     * When a resource has an agent assigned or contains agent resources, dynamic group settings can't be enabled.
     * Setting the resource to have a dynamic group resource role though overrides this
     *  and will still allow for dynamic group settings enablement.
     * @param resource the Resource to check for dynamic group settings support
     * @param resourcesWithChildAgents optional ids of resources known to contain agent resources
     * @return true if dynamic group settings can be enabled for the Resource
     */
    public boolean allowDynamicGroupSettings(Resource resource, List<UUID> resourcesWithChildAgents) {
        // Tests run in order: a dynamic-group role wins, then the resource's own agent, then a new
        // resource, then the supplied id list, and only then a query. A saved agentless resource
        // whose id is in resourcesWithChildAgents yields false without querying.
        boolean result = false;
        if (isDynamicGroupResourceRole(resource.getRole())) {
            result = true;
        }
        else if (resource.hasAgent()) {
            result = false;
        }
        else if (resource.isNew()) {
            result = true;
        }
        else if (resourcesWithChildAgents != null) {
            result = !resourcesWithChildAgents.contains(resource.getId());
        }
        else if (!hasChildAgentResource(resource)) {
            result = true;
        }

        return result;
    }

    protected boolean hasChildAgentResource(Resource resource) {
        // Returns a Dummy row only when the EXISTS holds, so presence of a row means true. Only
        // direct children are tested, not deeper descendants.
        Query<Dummy> conatinsAgentResource = getSession().createQuery(
                "from Dummy where " +
                "    exists ( " +
                "        from Resource " +
                "        where " +
                "            parent = :parent " +
                "            and agent is not null " +
                "            and ghostedDate = 0 " +
                "    )",
                Dummy.class
        );
        conatinsAgentResource.setParameter("parent", resource);
        // Limits the result to one row so uniqueResultOptional cannot see more than one.
        conatinsAgentResource.setMaxResults(1);
        return conatinsAgentResource.uniqueResultOptional().isPresent();
    }

    /**
     * Given a list of resource IDs, return the ones which contain a non-ghosted resource that is assigned to an agent.
     *
     * @param resourceIds
     * @return the subset of the input resource IDs which are for resources which contain another resource that is
     * assigned to an agent
     */
    public List<UUID> batchHasChildAgentResource(List<UUID> resourceIds) {
        // Only direct children with an agent count. Ids without such a child, or that are not
        // found, are absent from the result.
        List<UUID> result = new ArrayList<>();
        final Query<UUID> q = getSession().createQuery(
                "select r.id from " +
                "    Resource r " +
                "where " +
                "    r.id in ( :resourceIds ) " +
                "    and exists ( " +
                "        from Resource child " +
                "        where " +
                "            r = child.parent " +
                "            and child.agent is not null " +
                "            and child.ghostedDate = 0 " +
                "    )",
                UUID.class
        );

        for (List<UUID> resourceIdsChunk : ChunkUtil.chunkInClause(resourceIds)) {
            // UUIDCharType binds the ids as character strings, matching how the ids column is
            // stored.
            q.setParameterList("resourceIds", resourceIdsChunk, UUIDCharType.INSTANCE);
            result.addAll(q.getResultList());
        }

        return result;
    }

    public ResourceRole getDynamicGroupResourceRole() {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("specialType", ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP));
        // Expects at most one dynamic-group role: none returns null, and more than one throws.
        return (ResourceRole) criteria.uniqueResult();
    }

    /**
     * @return ResourceRole instance associated with the given PropSheetDef, null if none is found
     */
    public ResourceRole getResourceRoleForPropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        // A PropSheetDef linked to several roles would make uniqueResult throw.
        return (ResourceRole) criteria.uniqueResult();
    }

    /**
     * @return List of ResourceRole objects in alphabetical order.
     */
    public List<ResourceRole> getAllResourceRoles() {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Gets whether the given resources have any children with the same ghosted state as the resource itself.
     * This is lightweight by only querying the parent ids and ghosted dates of the children.
     * @param resources list of given resources.
     * @param resourceTemplate optional resource template
     * @param checkResourceAccess check that user has appropriate access
     * @return Map of resource's ids for whom the check was performed against and whether they have any children, be sure to check key for existing.
     */
    public Map<UUID, Boolean> getResourcesChildrenData(List<Resource> resources, ResourceTemplate resourceTemplate, 
    		boolean checkResourceAccess) {
    	// Does not exclude agent and component children.
    	return getResourcesChildrenData(resources, resourceTemplate, false, checkResourceAccess);
    }

    /**
     * Gets whether the given resources have any children with the same ghosted state as the resource itself.
     * This is lightweight by only querying the parent ids and ghosted dates of the children.
     * @param resources list of given resources.
     * @param resourceTemplate optional resource template
     * @param excludeAgentsAndComponents ignore agent, agent pool and component children
     * @param checkResourceAccess check that user has appropriate access
     * @return Map of resource's ids for whom the check was performed against and whether they have any children, be sure to check key for existing.
     */
    public Map<UUID, Boolean> getResourcesChildrenData(List<Resource> resources, ResourceTemplate resourceTemplate, 
    		boolean excludeAgentsAndComponents, boolean checkResourceAccess) {
        // Only true is ever stored. An absent key means no child was found with the same ghosted
        // date, not that the resource was skipped.
        Map<UUID, Boolean> result = new HashMap<>();
        List<ResourceTemplate> resourceTemplateList = null;
        if (resourceTemplate != null) {
        	resourceTemplateList = resourceTemplate.getAllAncestorTemplatesAndSelf();
        }

        SecurityUser currentUser = UserLookup.getUser();
        // For templates, the lookup runs as the system user and is restored in the finally block.
        if (resourceTemplate != null) {
            // Allow setting for template retrieval
            UserLookup.setUser(UserLookup.getSystemUser());
        }

        try {
            // Collectors.toMap throws an IllegalStateException if two given resources share an id,
            // so callers must pass distinct resources.
            final Map<UUID, Resource> resMap = resources.stream().collect(Collectors.toMap(Resource::getId, Function.identity()));
            final List<UUID> ids = new ArrayList<>(resMap.keySet());
            for (List<UUID> chunk : ChunkUtil.chunkInClause(ids)) {
            	Criteria criteria;
            	// checkResourceAccess picks the permission-filtered criteria; otherwise every
            	// child counts, even ones the user cannot see.
            	if (checkResourceAccess) {
            		criteria = generateCriteria(Resource.class);
            	} else {
            		criteria = getSession().createCriteria(Resource.class);
            	}
            	criteria.add(Restrictions.in("parent.id", chunk));
            	if (resourceTemplateList != null) {
            		criteria.add(Restrictions.in("resourceTemplate", resourceTemplateList));
            	}
            	if (excludeAgentsAndComponents) {
            		criteria.add(Restrictions.isNull("agent"));
            		criteria.add(Restrictions.isNull("agentPool"));
            		criteria.add(Restrictions.isNull("componentTag"));
            		
            		// A left outer join keeps children that have no role at all.
            		criteria.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
            		criteria.add(Restrictions.or(
            				Restrictions.isNull("role"), 
            				Restrictions.ne("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT))
            		);
            	}
                // Only parent id and ghosted date are projected, so no child entities are loaded.
                ProjectionList projList = Projections.projectionList();
                projList.add(Projections.property("parent.id"));
                projList.add(Projections.property("ghostedDate"));
                criteria.setProjection(projList);
                criteria.setFetchSize(500);

                for (Object rawResult : criteria.list()) {
                	Object[] arrayResult = (Object[])rawResult;
                    UUID parentId = (UUID)arrayResult[0];
                    long ghostedDate = (Long)arrayResult[1];
                    // Skip children whose parent isn't among the given resources
                    Resource parent = resMap.get(parentId);
                    // Example: a live parent (0) with only a child ghosted at 1700 gets no entry,
                    // while a binned parent ghosted at 1700 with a child ghosted at 1700 maps to
                    // true.
                    if (parent != null && parent.getGhostedDate() == ghostedDate) {
                        result.put(parentId, true);
                    }
                 }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return result;
    }

    /**
     * @param securityIds list of type (SecurityResource.id) ID string values
     * @return List of Resource objects associated with given SecurityResource ids
     */
    public List<Resource> getResourcesForSecurityResources(List<String> securityIds) {
        // securityIds is consumed: each chunk is removed from it, leaving it empty on return, so
        // it must be modifiable. removeAll drops every occurrence, so duplicate ids are queried
        // once.
        List<Resource> result = new ArrayList<>();

        if ((securityIds != null) && (!securityIds.isEmpty())) {
            // split list into chunks of 500 to avoid SQL 'in' limit
            while (securityIds.size() > 0) {
                List<String> ids = new ArrayList<>(securityIds.subList(0, Math.min(securityIds.size(), ServerConstants.MAX_LIST_QUERY)));
                securityIds.removeAll(ids);
                
                Criteria criteria = getSession().createCriteria(Resource.class);
                criteria.add(Restrictions.in("resourceId", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                // Ordering holds within each chunk of 500 only, not across the combined result.
                criteria.addOrder(Order.asc("path").ignoreCase());

                List<Resource> resources = criteria.list();

                result.addAll(resources);
            }
        }

        return result;
    }

    /**
     * @return a list of all resources under the given resource
     * that have the given resource role.
     */
    public List<Resource> getAllLowerLevelResourcesWithRole(Resource resource, ResourceRole role) {
        return getAllLowerLevelResourcesWithRoles(resource, Collections.singletonList(role));
    }

    /**
     * @return a list of all resources under the given resource
     * that have the given resource role.
     */
    public List<Resource> getAllLowerLevelResourcesWithRoles(Resource resource, List<ResourceRole> roles) {
        List<Resource> result = new ArrayList<>();

        // roles is reassigned to sub-list views, so the caller's list is not changed. Each chunk
        // holds at most 500 roles.
        while (!roles.isEmpty()) {
            int split = Math.min(ServerConstants.MAX_LIST_QUERY, roles.size());
            List<ResourceRole> sublist = roles.subList(0, split);
            roles = roles.subList(split, roles.size());
            
            Criteria criteria = generateCriteria(Resource.class);
            // Matches the resource itself and its subtree, restricted to the resource's exact
            // template or to no template.
            criteria.add(Restrictions.or(
            		UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                    escapeChar, false, MatchMode.START), 
            		Restrictions.eq("path", resource.getPath())));
            criteria.add(Restrictions.in("role", sublist));   
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            if(resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
            	criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            result.addAll(criteria.list());
        }

        // Sorted at the end because each chunk comes back in its own order.
        sortResourcesByPath(result);
        return result;
    }
    
    /**
     * @return a list of all resources under the given resource template
     * that have the given resource role. Including ancestor templates
     */
    public List<Resource> getLowerLevelResourcesWithRoleInTemplate(ResourceTemplate template, ResourceRole role) {
    	List<Resource> result = new ArrayList<>();
    	List<ResourceTemplate> ancestorsAndSelf = template.getAllAncestorTemplatesAndSelf();
    	List<ResourceTemplate> subList = new ArrayList<>();
        while (!ancestorsAndSelf.isEmpty()) {
            // Plain session criteria with no path restriction, so every live resource with the
            // role in the template or its ancestors is returned, unsorted.
            Criteria criteria = getSession().createCriteria(Resource.class);
            criteria.add(Restrictions.eq("role", role));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            int split = Math.min(ancestorsAndSelf.size(), ServerConstants.MAX_LIST_QUERY); 
            subList = ancestorsAndSelf.subList(0, split);
            ancestorsAndSelf = ancestorsAndSelf.subList(split, ancestorsAndSelf.size());

            criteria.add(Restrictions.in("resourceTemplate", subList));
            result.addAll(criteria.list());
        }
        return result;
    }
    
    /**
     * @return a list of all agent prototypes under the given resource template.
     * Including ancestor templates
     */
    public List<Resource> getLowerLevelAgentPrototypesInTemplate(ResourceTemplate template) {
    	List<Resource> result = new ArrayList<>();
    	List<ResourceTemplate> ancestorsAndSelf = template.getAllAncestorTemplatesAndSelf();
    	List<ResourceTemplate> subList = new ArrayList<>();
        while (!ancestorsAndSelf.isEmpty()) {
            Criteria criteria = getSession().createCriteria(Resource.class);
            // An inner join, so resources without a role never match.
            criteria.createAlias("role", "role");
            criteria.add(Restrictions.eq("role.specialType", ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            int split = Math.min(ancestorsAndSelf.size(), ServerConstants.MAX_LIST_QUERY); 
            subList = ancestorsAndSelf.subList(0, split);
            ancestorsAndSelf = ancestorsAndSelf.subList(split, ancestorsAndSelf.size());

            criteria.add(Restrictions.in("resourceTemplate", subList));
            result.addAll(criteria.list());
        }
        return result;
    }
    
    /**
     * @return a list of all resources under the given resource
     * that have the given component tag.
     */
    public List<Resource> getAllLowerLevelResourcesWithComponentTag(Resource resource, Tag tag) {
        return getAllLowerLevelResourcesWithComponentTags(resource, Collections.singletonList(tag));
    }

    /**
     * @return a list of all resources under the given resource
     * that have the given component tag.
     */
    public List<Resource> getAllLowerLevelResourcesWithComponentTags(Resource resource, List<Tag> tags) {
        List<Resource> result = new ArrayList<>();
        
        // Chunks come from ChunkUtil as above. Subtree and template rules match
        // getAllLowerLevelResourcesWithRoles.
        for (List<Tag> tagChunk : ChunkUtil.chunkInClause(tags)) {
            Criteria criteria = generateCriteria(Resource.class);
            criteria.add(Restrictions.or(
            		UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                    escapeChar, false, MatchMode.START), 
            		Restrictions.eq("path", resource.getPath())));
            criteria.add(Restrictions.in("componentTag", tagChunk));    
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            if (resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
            	criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            
            result.addAll(criteria.list());
        }

        // Sorted at the end so results from several chunks come back in one path order.
        sortResourcesByPath(result);
        return result;
    }

    /**
     * @param resource given Resource
     * @param resourceTemplate optional resource template
     * @return set of Resources which are the immediate children of the given resource.
     */
    public List<Resource> getChildren(Resource resource, ResourceTemplate resourceTemplate) {
        SecurityUser currentUser = UserLookup.getUser();
        // For templates, the query runs as the system user and is restored in the finally block.
        if (resourceTemplate != null) {
            // Allow setting for template retrieval
            UserLookup.setUser(UserLookup.getSystemUser());
        }
        
        try {
            Criteria criteria = generateCriteria(Resource.class);
            criteria.add(Restrictions.eq("parent", resource));
            // Children must share the parent's ghosted date, so a binned parent shows the children
            // deleted with it, while a live parent shows only live children.
            criteria.add(Restrictions.eq("ghostedDate", resource.getGhostedDate()));
            if (resourceTemplate != null) {
            	// include resources from any ancestor templates
            	List<ResourceTemplate> allTemplates = resourceTemplate.getAllAncestorTemplatesAndSelf();
            	criteria.add(Restrictions.in("resourceTemplate", allTemplates));
            }
            criteria.addOrder(Order.asc("path").ignoreCase());
            // The tag join repeats rows per tag; the distinct transformer below collapses them.
            criteria.setFetchMode("tags", FetchMode.JOIN);
            criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
            return criteria.list();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
           
    public List<Resource> getNonAgentAndComponentChildrenWithReadAndWrite(Resource resource) {
    	// Read/write criteria return only children the user can change. The filters remove agent,
    	// agent-pool and component-tag children.
    	Criteria criteria = generateReadWriteCriteria(Resource.class);
        criteria.add(Restrictions.eq("parent", resource));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
		criteria.add(Restrictions.isNull("agent"));
		criteria.add(Restrictions.isNull("agentPool"));
		criteria.add(Restrictions.isNull("componentTag"));
		
		// A left outer join keeps children that have no role.
		criteria.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
		criteria.add(Restrictions.or(
				Restrictions.isNull("role"), 
				Restrictions.ne("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT)));

        criteria.addOrder(Order.asc("path").ignoreCase());
        criteria.setFetchMode("tags", FetchMode.JOIN);
        criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

        return criteria.list();
    }

    /**
     * @return set of Resources which are the immediate children of the given resource.
     */
    public List<Resource> getChildren(Resource resource) {
        return getChildren(resource, null);
    }

    public Set<DynamicGroupAgent> getDynamicGroupAgents(Resource resource) {
        // The permission check comes before the null check, so a non-admin caller is refused even
        // for a null resource.
        assertAllPermissions();

        Objects.requireNonNull(resource);

        // A constructor expression builds lightweight DynamicGroupAgent values from id and name
        // for direct live children that have an agent. The set removes equal duplicates.
        Query<DynamicGroupAgent> query = getSession().createQuery(
            "select " +
            "  new com.torrotix.ds.subsys.deploy.agent.DynamicGroupAgent(" +
            "    agent.id," +
            "    agent.name" +
            ") " +
            "from " +
            "  Resource res " +
            "  inner join res.agent agent " +
            "where " +
            "  res.ghostedDate = 0 " +
            "  and res.parent = :parent",
            DynamicGroupAgent.class
        );
        query.setParameter("parent", resource);
        return new HashSet<>(query.list());
    }

    /**
     * @return Set of resources which have component roles and are either the given resource or one of its children. 
     */
    public List<Resource> getChildrenWithComponentRoles(Resource resource) {
        // Matches the resource itself and its subtree with no template filter. The inner role join
        // drops roleless resources.
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.or(
        		UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                escapeChar, false, MatchMode.START), 
        		Restrictions.eq("path", resource.getPath())));
        criteria.createAlias("role", "role");
        criteria.add(Restrictions.eq("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    /**
     * @return a list of all resources under the given resource
     * that have an agent or agent pool assigned.
     */
    public List<Resource> getAllLowerLevelResourcesWithAgents(Resource resource) {
        // Covers the resource and its subtree; either an agent or an agent pool qualifies.
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.or(
        		UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                escapeChar, false, MatchMode.START), 
        		Restrictions.eq("path", resource.getPath())));
        criteria.add(Restrictions.or(
                Restrictions.isNotNull("agent"), 
                Restrictions.isNotNull("agentPool")));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    /**
     * @return Resources which this is a parent/grandparent of. Includes the root resource only if includeRoot is set.
     */
    public List<Resource> getRecursiveChildList(Resource resource, boolean includeRoot) {
    	return getRecursiveChildList(Collections.singletonList(resource), includeRoot, null);
    }
    
    /**
     * @return Resources which these are a parent/grandparent of. Includes the root resources only if includeRoot is set.
     */
    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot) {
    	return getRecursiveChildList(resources, includeRoot, null);
    }
    
    /**
     * @param resources Root resources
     * @param includeRoot flag for including root resources in result
     * @param resTemplate resource template for scoped child resources
     * @return Resources which these are a parent/grandparent of. Includes the root resources only if includeRoot is set.
     */
    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot,
    		ResourceTemplate resTemplate) {
    	List<Resource> result = new ArrayList<>();
    	// An empty input returns an empty list without querying.
    	if(!resources.isEmpty()) {
    		List<ResourceTemplate> templatesToInclude = new ArrayList<>();
    		if(resTemplate != null) {
    			templatesToInclude = resTemplate.getAllAncestorTemplatesAndSelf();
    		}
    		if(includeRoot) {
    			result.addAll(resources);
    		}
    		Criteria crit = generateCriteria(Resource.class, "resource");
    		Criterion mainCriterion = null;

    		for (Resource res : resources) {
    			// Roots are checked for read only when they are included in the result.
    			if (includeRoot) {
    				res.assertRead();
    			}
    			// Builds one OR of prefix matches: roots "/a" and "/b" give path LIKE "/a/%" OR
    			// path LIKE "/b/%".
    			if(mainCriterion == null) {
    				mainCriterion = UCDCustomRestrictions.like("path",
       	                databaseUtil.escapeLikeExpression(res.getPath()) + "/",
       	                escapeChar, false, MatchMode.START);
    			}
    			else { 
    				mainCriterion = Restrictions.or(mainCriterion,
    					    UCDCustomRestrictions.like("path",
    		    	                databaseUtil.escapeLikeExpression(res.getPath()) + "/",
    		    	                escapeChar, false, MatchMode.START));
    			}
    		}
    		
    		crit.add(mainCriterion);
            // Without a template only non-template descendants match; with one, the template and
            // its ancestors match.
            if (templatesToInclude.isEmpty()) {
            	crit.add(Restrictions.isNull("resourceTemplate"));
            }
            else {
            	crit.add(Restrictions.in("resourceTemplate", templatesToInclude));
            }
            crit.add(Restrictions.eq("ghostedDate", 0L));

            List<Resource> list = crit.list();
            for (Resource res : list) {
                // Every descendant is checked for read, so one unreadable descendant makes the
                // whole call throw.
                res.assertRead();
            }
            result.addAll(list);
    	}
        return result;
    }

    /**
     * @return the given resource and all resources it is a parent/grandparent of, keyed by their security resources
     * and ordered by path.
     */
    public LinkedHashMap<SecurityResource, Resource> getRecursiveChildSecurityList(Resource resource) {
        // A LinkedHashMap keeps the path order of the query; a null resource yields an empty map.
        LinkedHashMap<SecurityResource, Resource> result = new LinkedHashMap<>();

        if (resource != null) {
        	String path = resource.getPath();
        	String hasTemplate;
        	// Restricted to the resource's exact template or to no template.
        	if(resource.getResourceTemplate() == null) {
        		hasTemplate = " res.resource_template_id IS NULL ";
        	}
        	else {
        		hasTemplate = " res.resource_template_id = '" + resource.getResourceTemplate().getId() + "' ";
        	}

            NativeQuery<Object[]> resourceQuery = getSession().createNativeQuery(
                "SELECT  " +
                "  {secRes.*}, " +
                "  {res.*} " +
                "FROM  " +
                "  {h-schema}sec_resource secRes " +
                "  JOIN {h-schema}ds_resource res ON secRes.id = res.sec_resource_id " +
                "WHERE " +
                "  res.ghosted_date = 0 " +
                "  AND " +
                "  ( " +
                "    res.path = :path " +
                "    OR " +
                "    res.path LIKE :subpath " + databaseUtil.getLikeEscapeClause() + " " +
                "  ) " +
                "  AND" + hasTemplate +
                "ORDER BY  " +
                "  res.path ASC"
            );
            // addEntity maps the aliased column groups so that each row becomes a SecurityResource
            // and Resource pair.
            resourceQuery.addEntity("secRes", SecurityResource.class);
            resourceQuery.addEntity("res", Resource.class);
            resourceQuery.setParameter("path", path, StringType.INSTANCE);
            resourceQuery.setParameter("subpath", databaseUtil.escapeLikeExpression(path) + "/%");

            List<Object[]> resources = resourceQuery.list();

            int size = resources.size();
            for (int i = 0; i < size; i++) {
                Object[] secResourceToResource = resources.get(i);
                result.put((SecurityResource)secResourceToResource[0], (Resource)secResourceToResource[1]);
            }
        }

        return result;
    }

    /**
     * @return count of non-ghosted Resources whose path lies below the given resource.
     */
    public int getDescendantsCount(Resource resource) {
        // Counts every live resource whose path starts with this path plus "/", so grandchildren
        // and deeper descendants are counted, not only direct children.
        Criteria crit = generateCriteria(Resource.class, "resource");
        crit.add(UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                escapeChar, false, MatchMode.START));
        crit.add(Restrictions.eq("ghostedDate", 0L));

        crit.setProjection(Projections.count("id"));
        
        // The count comes back as a Number subtype, so it is converted with intValue rather than
        // cast to a specific type.
        return ((Number) crit.uniqueResult()).intValue();
    }

    /**
     * Gets resources that currently shares the same resource role as the given Resource and share the same parent.
     * @param resource Resource containing Role to check resources against.
     * @return a list of resources
     */
    public List<Resource> getConflictingResourcesForPrototypeCheck(Resource resource) {
        Resource parent = resource.getParent();
        List<Resource> conflictingResources = new ArrayList<>();

        SecurityUser user = UserLookup.getUser();
        // Runs as the system user while the siblings are read, and is restored in the finally
        // block.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            if (parent != null) {
                for (Resource sibling : parent.getChildren()) {
                    if (!sibling.equals(resource)) {
                        // ObjectUtils.equals treats two nulls as equal, so two siblings without a
                        // role count as conflicting.
                        if (ObjectUtils.equals(sibling.getRole(), resource.getRole())) {
                            conflictingResources.add(sibling);
                        }
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return conflictingResources;
    }

    public List<Resource> getBatchOfOrphanedResources(int batchSize,
           Date ghostedBeforeDate, Set<UUID> resourceIdsToSkip) {
        
        // Caps the exclusion list at 500 because it becomes a single IN clause.
        if (resourceIdsToSkip != null 
                && resourceIdsToSkip.size() > ServerConstants.MAX_LIST_QUERY) {
            
            throw new IllegalArgumentException(
                    "When retrieving batch of orphaned resource, more " +
                    "than 500 entries can't be excluded from query.");
        }
        
        boolean addSkipResourceIdClause = 
                ((resourceIdsToSkip != null) && !resourceIdsToSkip.isEmpty()); 
        
        // The cutoff is inclusive, and ghostedDate != 0 excludes live resources.
        long ghostedBeforeDateLong = ghostedBeforeDate.getTime();
        // A resource is an orphan only if it is ghosted, not in a template, referenced by no
        // component or application process request, and has no children at all, even ghosted ones.
        String hql = 
                "from " +
                "  Resource res " +
                "where " +
                "  res.ghostedDate <= :ghostedBeforeDate " +
                "  and res.ghostedDate != 0 " +
                "  and res.resourceTemplate is null " +
                "  and not exists ( " +
                "    select " +
                "      cpr.id " +
                "    from " +
                "      ComponentProcessRequest cpr " +
                "    where " +
                "      cpr.resource = res " +
                "  ) " +
                "  and not exists ( " +
                "    select " +
                "      pr.id " +
                "    from " +
                "      ProcessRequest pr " +
                "    where " +
                "      pr.resource = res " +
                "  ) " +
                "  and not exists ( " +
                "    select " +
                "      child.id " +
                "    from " +
                "      Resource child " +
                "    where " +
                "      child.parent = res " +
                "  ) ";
        
        if (addSkipResourceIdClause) {
            hql += "  and res.id not in (:resourceIdsToSkip)";
        }
        
        Query<Resource> query = getSession().createQuery(hql, Resource.class);
        query.setParameter("ghostedBeforeDate", ghostedBeforeDateLong);
        if (addSkipResourceIdClause) {
            query.setParameterList("resourceIdsToSkip", resourceIdsToSkip);
        }
        // Returns at most batchSize rows, in no declared order.
        query.setMaxResults(batchSize);
        
        return query.list();
    }

    /**
     * Permanently removes a deleted resource. Only admin users may call this.
     */
    public void purgeOrphanedResource(final Resource resource) {
        // Only admins pass this check, and a resource that is still live is refused before any
        // work is done.
        final boolean isSuperUser = UserLookup.isAdmin(UserLookup.getUser());

        if (!isSuperUser) {
            throw new AirSecurityException("Non-system user cannot purge resources");
        }
        if (!resource.isDeleted()) {
            throw new IllegalStateException("Cannot purge active resource: " + resource.toString());
        }
        // Runs as the system user. Version-control data is purged first, then discovery records
        // and the security resource, and the entity is deleted last.
        UserLookup.doAsSystemUser(() -> {
            // First delete all persistents of the original resource; only property sheet groups are expected
            String resourceVCPath = "resources/" + resource.getId();

            Session session = VCUtil.getInstance().getSession();
            Map<String, Integer> latestVersionMap = session.getLatestVersionsForPathLike(resourceVCPath, false);
            for (String path : latestVersionMap.keySet()) {
                // Any path other than a property sheet group aborts the purge. Paths processed
                // before it in the loop have already been purged by then.
                if (path.startsWith(resourceVCPath + "/propSheetGroup")) {
                    session.purgePersistentForPath(path);
                }
                else {
                    throw new RuntimeException("Found unexpected persistent for resource: " + path + ". Could not delete resource.");
                }
            }

            // Clean up discovery execution records associated with the resource
            discoveryExecutionRecordFactory.deleteRecordsForResource(resource);

            securityResourceFactory.deleteResource(resource.getSecurityResource());

            getSession().delete(resource);
        });
    }

    public void save(Resource resource) {
        getSession().save(resource);
    }

    public void restoreResource(Resource res) {
        // Only resources with bin metadata can be restored; template deletions never create it.
        ResourceBinMetadata binMd = getBinMetadataForRestore(res.getId());
        if (binMd == null) {
            throw new TranslatableException("Resource not currently in bin.");
        }

        Resource originalParent = res.getParent();
        // A deleted parent blocks the restore, and a live parent requires the "Manage Children"
        // permission.
        if (originalParent != null) {
            if (originalParent.isDeleted()) {
                throw new TranslatableException("Parent is deleted.");
            }

            originalParent.assertAction("Manage Children");
        }

        // Check for a resource with the same name in the original location
        if (getResourceForName(res.getName(), originalParent, null) != null) {
            I18nMessage message;
            if (originalParent != null) {
                message = new I18nMessage(
                        "Another resource with name '%1' exists in parent resource at '%2'",
                        res.getName(), originalParent.getPath());
            }
            else {
                message = new I18nMessage(
                        "Another root resource with name '%s' exists.",
                        res.getName());
            }

            throw new TranslatableException(message);
        }

        org.hibernate.Session sess = getSession();
        // The metadata is deleted first, then the rows are unghosted while the in-memory ghosted
        // date is still set, then the session is flushed.
        sess.delete(binMd);
        unghostResource(res);
        sess.flush();

        // Manually update the path on the resource Java instance
        sess.refresh(res);
        res.updateNameAndParent(res.getName(), res.getParent());

        // Trigger property and lock inheritance from parents on restored resource
        res.applyInheritance();
    }

    public void purgeOldBinMetadata(Date cleanupOlderThanDate) {
        String selectHql = "select id from ResourceBinMetadata where dateBinned < :date";
        String hql = "delete ResourceBinMetadata where dateBinned < :date";

        // The ids are read before the delete, since afterwards the rows are gone. They double as
        // resource ids because metadata is keyed by resource id.
        List<UUID> ids = getSession().createQuery(selectHql).setParameter("date", cleanupOlderThanDate.getTime()).getResultList();

        getSession()
            .createQuery(hql)
            .setParameter("date", cleanupOlderThanDate.getTime())
            .executeUpdate();

        if (!ids.isEmpty()) {
            removeInventory(ids);
        }
    }

    /**
     * Unghosts only rows that carry the resource's own ghosted date. A child binned at 1700
     * returns with a parent binned at 1700, while one deleted earlier at 1500 stays deleted.
     */
    private void unghostResource(Resource resource) {
        // Native here to save transferring ids from DB to application and then back to DB
        String path = resource.getPath();
        String hql = "update " +
                "  ds_resource set " +
                "  ghosted_date = :zero " +
                "where " +
                "  ghosted_date = :ghosted " +
                " and (" +
                "    path = :path " + 
                "    or path like :prefix " + 
                databaseUtil.getLikeEscapeClause() + 
                "  )";

        getSession()
            .createNativeQuery(hql)
            .setParameter("zero", 0)
            .setParameter("ghosted", resource.getGhostedDate())
            .setParameter("path", path)
            .setParameter("prefix", databaseUtil.escapeLikeExpression(path) + "/%")
            .executeUpdate();
    }

    protected DeployInventoryFactory getInventoryFactory() {
        // Resolved from the service registry on every call; protected so subclasses can supply
        // another factory.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    private void assertRead(ResourceRole resourceRole) {
        // Admins skip the check entirely.
        if (UserLookup.isAdmin(UserLookup.getUser())) return;

        // Only component roles are checked; other roles need no read permission here.
        if (resourceRole != null && resourceRole.getSpecialType() == ResourceRole.ResourceRoleSpecialType.COMPONENT) {
            Component component = componentFactory.get().getComponentUsingResourceRole(resourceRole);
            component.assertRead();
        }
    }

        /**
         * Cache for getResourceRoleForName to avoid doing the query more than
         * once on the same session.
         */
        private static class ResourceRoleByNameCache {
            // The cache is invalidated when the session changes.
            org.hibernate.Session sess;
    
            /**
             * Holds only names seen under sess; it is replaced, not cleared, when the session
             * differs.
             */
            private Map<String, ResourceRole> cache;
    
            public ResourceRoleByNameCache(org.hibernate.Session session) {
                sess = session;
                cache = new HashMap<>();
            }
    
            /**
             * Synchronized, so access to the map is serialized per cache object.
             */
            public synchronized ResourceRole get(String name) {
                return cache.get(name);
            }
    
            public synchronized void put(String name, ResourceRole role) {
                cache.put(name, role);
            }
        }
    
        /**
         * Use this to access the cache for getResourceRoleForName.
         */
        interface ResourceRoleCache {
            ResourceRole getResourceRoleByName(String name);
    
            void putResourceRoleByName(String name, ResourceRole role);
        }
    
        /**
         * Default ResourceRoleCache implementation. It keeps cache objects per thread
         * so they don't share the cache across threads. The cache is cleared when the
         * current transaction is over using the UDTxManager.
         */
        static class ResourceRoleCacheImpl implements ResourceRoleCache {
            // The per-thread cache object, cleared when the transaction is complete.
            private ThreadLocal<ResourceRoleByNameCache> resourceRoleByNameCache =
                new ThreadLocal<ResourceRoleByNameCache>();
            /**
             * Provides the current session; the cache compares against it on every access.
             */
            private TxManagerReference sessionLookup;
    
            /**
             * Creates the cache object and sets TxManager work so that the cache is 
             * cleared after the transaction.
             */
            private ResourceRoleByNameCache createResourceRoleByNameCacheCache() {
                // A new cache is bound to the current session, and the queued finally work clears
                // the thread's entry when the transaction ends.
                ResourceRoleByNameCache cache = new ResourceRoleByNameCache(sessionLookup.getSession());
                resourceRoleByNameCache.set(cache);
                TxManager txman = UDTxManagerLookup.get();
                // Without a transaction manager nothing clears the entry, and it stays until a
                // session change replaces it.
                if (txman != null) {
                    txman.queueFinallyWork(() -> resourceRoleByNameCache.set(null));
                }
                return cache;
            }
    
            ResourceRoleCacheImpl(TxManagerReference sessionLookup) {
                this.sessionLookup = sessionLookup;
            }
    
            /**
             * Gets the cache object, creates one if one doesn't exist. Make sure the cache is valid 
             * against the current session (session can change after transaction commits) or else the cached
             * objects are stale.
             */
            private ResourceRoleByNameCache getResourceRoleByNameCache() {
                // A missing cache is created on first use in each thread.
                ResourceRoleByNameCache cache = resourceRoleByNameCache.get();
                if (cache == null) {
                    cache = createResourceRoleByNameCacheCache();
                } else if (!cache.sess.equals(sessionLookup.getSession())) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                    cache = createResourceRoleByNameCacheCache();
                }
                return cache;
            }
    
            @Override
            public ResourceRole getResourceRoleByName(String name) {
                return getResourceRoleByNameCache().get(name); 
            }
    
            @Override
            public void putResourceRoleByName(String name, ResourceRole role) {
                getResourceRoleByNameCache().put(name, role); 
            }
        }

    private void assertAllPermissions() {
        // Checks the current user's id against the global all-permissions setting.
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Running full resource sync requires an Admin role.");
        }
    }
    

    @Override
	public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
    	// Both retrievers read security mappings over the ds_resource table, filtering on its
    	// ghosted state.
    	return new GhostableDBMappedSecurityResourceRetriever("ds_resource").retrieveMappedSecurityResources(teamParam);	
    }

	@Override
	public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
		return new GhostableDBUnmappedSecurityResourceRetriever("ds_resource").retrieveUnmappedSecurityResources(team, role, nameFilterString); 
	}
}
