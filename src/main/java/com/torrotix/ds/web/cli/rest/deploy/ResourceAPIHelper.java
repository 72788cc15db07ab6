/*
 * Serves REST endpoints for deployment resources by reading, building, moving, copying, deleting,
 * importing and comparing resource trees and turning them into JSON. A resource's JSON is built in
 * layers: basic, linked, security, extended and export, which toJSON combines by output type. Tree
 * views gather a list of resources (expanded nodes, filter matches or subtrees), add missing
 * ancestors, and then formResourceTree nests them and sortResourceTree orders each level. Writes
 * go through createResourceFromJSON or a ResourceBatchUpdater, and the flows that need it flush
 * the session and run resourceSyncService afterwards. The injected factories and the
 * includeSecurityJson flag are shared by every call on one instance.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.ResourceBatchUpdater;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.plugin.CommandParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.agent.AgentPoolResource;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.resource.ResourceDiscoveryExecutionResource;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
 * Acts as the secured JSON resource for Resource entities: the overridden get*JSON hooks supply
 * each output layer, and getSecuredById/restore map ids back to resources for the security base
 * class.
 */
public class ResourceAPIHelper extends SecuredResource<Resource> {
    /**
     * Inner class with types of differences between compared paths.
     */
    public static class PathChangeType {
        /**
         * Labels used as "pathChangeType" in compareResources. LEFT_ONLY and RIGHT_ONLY take
         * precedence over property states, PROP_DEF_MISMATCH takes precedence over
         * PROPERTY_DIFFERENCE, and CHILDREN_CHANGED is only given to an ancestor that was
         * EQUIVALENT before a changed descendant was found.
         */
        public final static String PROP_DEF_MISMATCH = "PROP_DEF_MISMATCH";
        public final static String PROPERTY_DIFFERENCE = "PROPERTY_DIFFERENCE";
        public final static String CHILDREN_CHANGED = "CHILDREN_CHANGED";
        public final static String EQUIVALENT = "EQUIVALENT";
        public final static String LEFT_ONLY = "LEFT_ONLY";
        public final static String RIGHT_ONLY = "RIGHT_ONLY";
    }

    /**
     * Returns a fresh helper on each call rather than a shared one, so changing
     * includeSecurityJson on the result does not affect other callers.
     */
    public static ResourceAPIHelper getInstance() {
        return new ResourceAPIHelper();
    }

    /**
     * Used only to escape the primary resource's path before it goes into a LIKE prefix
     * restriction in getFilteredResources.
     */
    private DatabaseUtil dbUtil = new DatabaseUtil();
    /**
     * When false, getSecurityJSON returns an empty object and formResourceTree skips batch
     * security computation. The flag is also passed to getResourcesChildrenData.
     */
    private boolean includeSecurityJson = false;
    /**
     * Can be null when a caller passes null to the injecting constructor, because it is not
     * checked there. Sync, dynamic-group role, placeholder role and template operations all need
     * it.
     */
    private ResourceSyncService resourceSyncService;
    /**
     * Source of all resource lookups, creation, deletion and batch queries in this helper. Like
     * the sync service, the injecting constructor does not null-check it.
     */
    private ResourceFactory resourceFactory;
    private TagResource tagResource;
    private TagFactory tagFactory;

    /**
     * Wires the default lookups together and turns security JSON on.
     */
    public ResourceAPIHelper() {
        this(
                SecuritySchemaHelper.getInstance(),
                ResourceSyncService.getInstance(),
                FactoryLookup.getResourceFactory(),
                FactoryLookup.getTagFactory(),
                new TagResource(),
                true);
    }

    /**
     * Lets callers inject collaborators. Only tagResource and tagFactory are rejected when null;
     * the other references are stored as given.
     */
    public ResourceAPIHelper(
            SecuritySchemaHelper securitySchemaHelper,
            ResourceSyncService resourceSyncService,
            ResourceFactory resourceFactory,
            TagFactory tagFactory,
            TagResource tagResource,
            boolean includeSecurityJson) {
        super(securitySchemaHelper);
        this.tagResource = Objects.requireNonNull(tagResource);
        this.tagFactory = Objects.requireNonNull(tagFactory);
        this.resourceSyncService = resourceSyncService;
        this.resourceFactory = resourceFactory;
        this.includeSecurityJson = includeSecurityJson;
    }

    public boolean isIncludeSecurityJson() {
        return includeSecurityJson;
    }

    public void setIncludeSecurityJson(boolean includeSecurityJson) {
        this.includeSecurityJson = includeSecurityJson;
    }

    /**
     * Builds the flat summary of a resource. The impersonation password is always replaced with a
     * fixed mask. "type" is first set to "subresource" for any child, then overwritten by agent,
     * agentPool or ComponentTag when one of these is linked. A child resource with an agent
     * therefore reports "agent", and a top-level plain resource has no "type" at all.
     */
    @Override
    protected JSONObject getBasicJSON(Resource resource) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", resource.getId());
        result.put("securityResourceId", resource.getSecurityResourceId());
        result.put("name", resource.getName());
        result.put("path", resource.getPath());
        result.put("active", !resource.isDeleted());
        result.put("description", resource.getDescription());
        result.put("inheritTeam", resource.isInheritTeam());
        result.put("discoveryFailed", resource.isDiscoveryFailed());
        result.put("prototype", resource.isPrototype());
        result.put("ghostedDate", resource.getGhostedDate());
        result.put("impersonationUser", resource.getImpersonationUser());
        result.put("impersonationGroup", resource.getImpersonationGroup());
        // always set the password to a mask so it is not returned in plain-text.
        result.put("impersonationPassword", "****");
        result.put("impersonationUseSudo", resource.isImpersonationSudo());
        result.put("impersonationForce", resource.isImpersonationForce());
        if (resource.getParent() != null) {
            result.put("type", "subresource");
        }
        if (resource.getAgent() != null) {
            result.put("type", "agent");
        }
        else if (resource.getAgentPool() != null) {
            result.put("type", "agentPool");
        }
        else if(resource.getComponentTag() != null) {
            result.put("type", "ComponentTag");
        }
        // The status key is left out when the resource reports no agent status, so clients must
        // treat it as optional.
        Agent.AgentStatus agentStatus = resource.getAgentStatus();
        if (agentStatus != null) {
            result.put("status", agentStatus);
        }
        result.put("hasAgent", resource.hasAgent());
        result.put("tags",
                getTagResource().toJSON(resource.getTags(), JSONOutputType.BASIC));
        return result;
    }

    /**
     * Adds the related objects: parent, agent, agent pool, template and component tag, each in
     * basic form, plus the role with its allowed parents and discovery commands when a role is
     * set.
     */
    @Override
    protected JSONObject getLinkedJSON(Resource resource) throws Exception {
        JSONObject result = new JSONObject();
        result.put("parent", toJSON(resource.getParent(),
                JSONOutputType.BASIC));
        result.put("agent",
                AgentResource.getInstance().getBasicJSONWithoutTags(resource.getAgent()));
        result.put("agentPool", AgentPoolResource.getInstance().toJSON(resource.getAgentPool(),
                JSONOutputType.BASIC));
        result.put("resourceTemplate",
                getResourceTemplateResource().toJSON(resource.getResourceTemplate(),
                        JSONOutputType.BASIC));
        result.put("componentTag",
                getTagResource().toJSON(resource.getComponentTag(), JSONOutputType.BASIC));
        ResourceRole role = resource.getRole();
        if (role != null) {
            JSONObject roleJson = ResourceRoleResource.getInstance().toJSON(role);
            result.put("role", roleJson);
            
            // add allowed resource roles;
            JSONArray allowedParentResourceRoles = new JSONArray();
            // Agent-placeholder, component and dynamic-group roles get no
            // "allowedParentResourceRoles" array. Every other role, including one with no special
            // type, lists each allowed parent role together with its folder and allowed name.
            ResourceRole.ResourceRoleSpecialType specialType = role.getSpecialType();
            if (!(specialType == ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER
                    || specialType == ResourceRole.ResourceRoleSpecialType.COMPONENT
                    || specialType == ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP)) {
                List<AllowedParentRoleMapping> mappings = role.getAllowedParentResourceRoles();
                for (AllowedParentRoleMapping mapping : mappings) {
                    JSONObject obj = new ResourceRoleResource().toJSON(mapping.getAllowedParent());
                    obj.put("folder", mapping.getFoldername());
                    obj.put("allowedName", mapping.getAllowedName());
                    allowedParentResourceRoles.put(obj);
                }
                roleJson.put("allowedParentResourceRoles", allowedParentResourceRoles);
            }
            // Roles with no special type are treated like auto-discovery roles here. All newest
            // undeleted commands go under "autoConfigureCommands", and only AUTO_CONFIGURE-type
            // commands are repeated under "compareCommands". That key is left out when the
            // filtered list is empty.
            if (specialType == ResourceRole.ResourceRoleSpecialType.AUTO_DISCOVERY || specialType == null) {
                List<Command> commands = role.getNewestUndeletedCommands();
                result.put("autoConfigureCommands", new CommandResource().toJSON(commands));
                
                List<Command> compareCommands = new ArrayList<>();
                for (Command command : commands) {
                    if (command.getType().equals(PluginCommandType.AUTO_CONFIGURE)) {
                        compareCommands.add(command);
                    }
                }
                if (compareCommands.size() > 0) {
                    result.put("compareCommands", new CommandResource().toJSON((compareCommands)));
                }
            }
        }

        return result;
    }

    /**
     * For a resource tied to a template, permissions are read from the resource itself against its
     * type's actions, instead of going through the superclass lookup. The "alternateSecured" value
     * picked (the template's application, else the template) only serves as a non-null switch.
     */
    @Override
    public JSONObject getSecurityJSON(Resource target) throws Exception {
        if (!includeSecurityJson) {
            return new JSONObject();
        }

        UDSecured alternateSecured = null;
        ResourceTemplate resourceTemplate = target.getResourceTemplate();
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                alternateSecured = resourceTemplate.getApplication();
            } else {
                alternateSecured = resourceTemplate;
            }
        }
        
        final JSONObject result;
        if (alternateSecured != null) {
            JSONObject securityJson = new JSONObject();
            // Each action gets its own boolean. The aggregate "write" or "read" flag is set to
            // true whenever the resource type has any write or read action, whether or not this
            // resource grants it.
            for (Action action : target.getResourceType().getActions()) {
                securityJson.put(action.getName(), target.hasAction(action));
                if (action.isWrite()) {
                    securityJson.put("write", true);
                } else if (action.isRead()) {
                    securityJson.put("read", true);
                }
            }
            result = new JSONObject().put("security", securityJson);
        } else {
            result = super.getSecurityJSON(target);
        }
        return result;
    }

    /**
     * Adds the resource's own property sheet and definition, the values of the role's properties,
     * the lowest parent role, prototype iterations and the dynamic-group flags.
     */
    @Override
    protected JSONObject getExtendedJSON(Resource resource) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheet",
                PropSheetResource.getInstance().toJSON(resource.getPropSheet()));
        PropSheetDef propSheetDef = resource.getPropSheetDef();
        result.put("propSheetDef",
                PropSheetDefResource.getInstance().toJSON(propSheetDef));
        ResourceRole role = resource.getRole();
        PropSheetGroup propSheetGroup = resource.getPropSheetGroup();
        if (role != null) {
            JSONObject roleProperties = new JSONObject();
            List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
            // The role's sheet is looked up in the resource's sheet group by the role's
            // definition. If it is missing, "roleProperties" is still written, as an empty object.
            PropSheet propSheet = propSheetGroup.getPropSheet(role.getPropSheetDef());
            if (propSheet != null) {
                for (PropDef propDef : propDefList) {
                    // getSafePropValue is used so this output takes the property sheet's safe form
                    // of each value rather than the raw getter.
                    roleProperties.put(propDef.getName(), propSheet.getSafePropValue(propDef.getName()));
                }
            }
            result.put("roleProperties", roleProperties);
        }
        // The parent's lowest parent role is shown so that clients can see which role context the
        // resource sits under. Nothing is added for top-level resources or when no ancestor has a
        // role.
        Resource parent = resource.getParent();
        if (parent != null) {
            ResourceRole parRole = parent.getLowestParentRole();
            if (parRole != null) {
                result.put("parentRole", ResourceRoleResource.getInstance()
                        .toJSON(parRole, JSONOutputType.BASIC));
            }
        }
        if (resource.isPrototype()) {
            result.put("prototypeIterations", resource.getPrototypeIterations());
        }
        result.put("extendedSecurity", getExtendedSecurityJSON(resource));
        result.put("allowDynamicGroup", allowDynamicGroup(resource));
        result.put("dynamicGroupMember", isDynamicGroupMember(resource));
        return result;
    }

    /**
     * Builds a portable description of a single resource with no children: names are trimmed to
     * empty strings, properties are in EXPORT form, and team mappings, impersonation settings and
     * prototype data are included. importResourceForTemplate/updateResource and the batch updater
     * read these keys back.
     */
    @Override
    protected JSONObject getExportJSON(Resource resource) throws Exception {
        JSONObject resourceObject = new JSONObject();

        resourceObject.put("name", StringUtils.trimToEmpty(resource.getName()));
        exportTag(resource, resourceObject);
        resourceObject.put("path", resource.getPath());
        resourceObject.put("description", resource.getDescription());
        resourceObject.put("parentName", StringUtils.trimToEmpty(resource.getParentName()));
        resourceObject.put("inheritTeam", resource.isInheritTeam());

        // Only agent and agent-pool types are exported with a "typeName". On import, importType
        // acts only on "agentPool", matching the pool by name.
        if (resource.getAgent() != null) {
            resourceObject.put("type", "agent");
            resourceObject.put("typeName", resource.getAgent().getName());
        }
        else if (resource.getAgentPool() != null) {
            resourceObject.put("type", "agentPool");
            resourceObject.put("typeName", resource.getAgentPool().getName());
        }

        if (resource.getRole() != null) {
            resourceObject.put("roleName", resource.getRole().getName());
            PropSheet roleProperties = resource.getPropertiesForRole();
            resourceObject.put("roleProperties", PropSheetResource.getInstance().
                    toJSON(roleProperties, JSONOutputType.EXPORT));
        }

        PropSheet propSheet = resource.getPropSheet();
        if (propSheet != null) {
            resourceObject.put("propSheet", PropSheetResource.getInstance().toJSON(
                    propSheet, JSONOutputType.EXPORT));
        }

        resourceObject.put("tags",
                getTagResource().toJSON(resource.getTags(), JSONOutputType.BASIC));
        resourceObject.put("teamMappings", getTeamMappings(resource));
        resourceObject.put("impersonationUser", resource.getImpersonationUser());
        resourceObject.put("impersonationGroup", resource.getImpersonationGroup());
        resourceObject.put("impersonationPassword", resource.getImpersonationPassword());
        resourceObject.put("impersonationUseSudo", resource.isImpersonationSudo());
        resourceObject.put("impersonationForce", resource.isImpersonationForce());
        exportPrototypeProperties(resource, resourceObject);

        return resourceObject;
    }

    /**
     * Always walks the full subtree below the resource.
     */
    public JSONObject getRecursiveExportJson(Resource resource, ResourceTemplate template)
            throws Exception {
        return getRecursiveExportJson(resource, template, true);
    }

    /**
     * When exportFullTrees is false, only the resource itself is exported and no "children" key is
     * present. The recursion uses the two-argument overload, so every level below the top is
     * exported in full, filtered by the same template passed to getChildren.
     */
    public JSONObject getRecursiveExportJson(Resource resource, ResourceTemplate template,
            boolean exportFullTrees) throws Exception {

        JSONObject resourceObject = getExportJSON(resource);

        if (exportFullTrees) {
            JSONArray childrenJson = new JSONArray();
            // Create json for the children aswell
            for (Resource child : resource.getChildren(template)) {
                JSONObject childJson = getRecursiveExportJson(child, template);
                childrenJson.put(childJson);
            }
            
            resourceObject.put("children", childrenJson);
        }
        return resourceObject;
    }

    /**
     * "prototype" is always written; "prototypeIterations" only for prototypes, which matches what
     * setPrototypeProperties applies on import.
     */
    private void exportPrototypeProperties(Resource resource, JSONObject resourceObject)
            throws JSONException {
        final boolean isPrototype = resource.isPrototype();
        resourceObject.put("prototype", isPrototype);
        if (isPrototype) {
            resourceObject.put("prototypeIterations", resource.getPrototypeIterations());
        }
    }

    private void exportTag(Resource resource, JSONObject resourceObject) throws Exception {
        if (resource.getComponentTag() != null) {
            JSONObject tagObject = getTagResource().toJSON(
                    resource.getComponentTag(), JSONOutputType.EXPORT);
            resourceObject.put("componentTag", tagObject);
        }
    }

    private ResourceTemplateResource getResourceTemplateResource() {
        return new ResourceTemplateResource();
    }

    /**
     * Recurses up the parent chain, so the returned object holds every ancestor nested under
     * "parent" up to a top-level resource. formResourceTree uses this to give a detached subtree
     * root its full context.
     */
    protected JSONObject getFullParentJSON(Resource resource) throws Exception {
        JSONObject result = toJSON(resource,
                JSONOutputType.BASIC,
                JSONOutputType.LINKED,
                JSONOutputType.SECURITY);

        if (resource.getParent() != null) {
            result.put("parent", getFullParentJSON(resource.getParent()));
        }

        return result;
    }

    /**
     * Only UUID ids can be restored. Any other id type is rejected with IllegalArgumentException,
     * and a null id throws a NullPointerException from getClass.
     */
    @Override
    public Resource restore(Object id) {
        if (id instanceof UUID) {
            Resource result = resourceFactory.getResourceForId((UUID)id);
            return result;
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }

    /**
     * Exports one resource tree and returns its wrapper object with "basePath" and "tree". When
     * the parameter resolves to no resource, the result is an empty object instead of an error.
     */
    public JSONObject exportResources(@QueryParam("resource") ResourceParam param) throws Exception {
        Resource res = param.getValue();
        if (res != null) {
            JSONArray result = exportResourceTrees(Collections.singletonList(res));
            if (result.length() > 0) {
                return result.getJSONObject(0);
            }
        }
        return new JSONObject();
    }

    /* Export the trees of several base resources and their descendents */
    public JSONArray exportResourceTrees(List<Resource> baseResources) throws Exception {
        // Exports with full trees, so every descendant is included.
        return exportResourceTrees(baseResources, true);
    }

    /*Export the resource trees for each base resource. If exportFullTrees is true then include all downstream resources, if not then just export that base resource.*/
    public JSONArray exportResourceTrees(List<Resource> baseResources, boolean exportFullTrees) throws Exception {
        // Builds one wrapper per base resource in list order. Null entries are skipped, so the
        // array can be shorter than the input.
        JSONArray resourceArray = new JSONArray();

        for (Resource resource : baseResources) {
            if (resource != null) {
                JSONObject resultJson = new JSONObject();

                // the base path of the resource to be exported
                if (resource.getParentPath() != null) {
                    // A top-level resource gets an empty basePath. importResourceTreeFromJSON
                    // treats an empty basePath as "no parent to resolve".
                    resultJson.put("basePath", resource.getParentPath());
                }
                else {
                    resultJson.put("basePath", "");
                }

                // the tree of the resource being exported
                JSONObject treeJson = getRecursiveExportJson(resource, null, exportFullTrees);
                resultJson.put("tree", treeJson);

                resourceArray.put(resultJson);
            }
        }

        return resourceArray;
    }

    /**
     * Lists resources through the table filter. A non-empty "path" query parameter adds a LIKE
     * filter, and results are ordered by path unless the request names another order field.
     */
    public Response getResources(
            @Context HttpServletRequest request,
            UriInfo uriInfo)
            throws Exception {
        DeployTableFilter<Resource> filter =
            new DeployTableFilter<Resource>(uriInfo, request, Resource.class);
        String pathQueryParam = uriInfo.getQueryParameters().getFirst("path");
        if (!StringUtil.isEmpty(pathQueryParam)) {
            filter.addFilter("path", QueryFilter.FilterType.LIKE, pathQueryParam);
        }

        if (StringUtils.isEmpty(filter.getOrderField())) {
            filter.setOrderField("path");
        }

        return (toResponse(filter.getResult(), filter.getRequestedOutputTypes()));
    }

    /**
     * Matches resources by a path pattern and keeps only those that resolve to an agent. A null
     * filter means all resources.
     */
    @Deprecated
    public JSONArray getResourcesWithAgentByPath(
            @QueryParam("name") String filterString) throws Exception {
        List<Resource> resources;
        if (filterString == null) {
            resources = resourceFactory.getAllResources();
        }
        else {
            // lets make % our wildcard instead of *
            filterString = filterString.replace("\\*", "*");
            // '*' becomes the SQL wildcard, a trailing wildcard is always added, and a leading one
            // is added unless the pattern is already anchored at the root. For example "web*"
            // becomes "%web%", while "/top/app" becomes "/top/app%".
            filterString = filterString.replace('*', '%');
            if (!filterString.endsWith("%")) {
                filterString += "%";
            }
            if (!filterString.startsWith("%") && !filterString.startsWith("/")) {
                filterString = "%" + filterString;
            }
            resources = resourceFactory.getResourcesLikePathUnescaped(filterString);
        }
        
        // Iterates over a copy so that removing agentless resources from the original list does
        // not disturb the loop.
        for (Resource res : new ArrayList<Resource>(resources)) {
            Agent agent = res.resolveAgent();
            if (agent == null) {
                resources.remove(res);
            }
        }
        
        return toJSON(resources, JSONOutputType.BASIC);
    }

    /**
     * Tree query with no template: only resources outside templates are considered.
     */
    public JSONObject getResourceTree(
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context UriInfo uriInfo,
            @Context HttpServletRequest request,
            String jsonString)
            throws Exception {
        return getResourceTree(orderField, sortType, filterFields, uriInfo, request, jsonString, null);
    }

    /**
     * Builds the top-level resource tree as {"records": [...]}. The request body must be JSON;
     * without filters its "expandedNodeList" chooses which open branches get loaded.
     */
    public JSONObject getResourceTree(
            String orderField,
            String sortType,
            List<String> filterFields,
            UriInfo uriInfo,
            HttpServletRequest request,
            String jsonString,
            ResourceTemplate resourceTemplate)
            throws Exception {
        JSONObject json = new JSONObject(jsonString);
        
        List<Resource> viewableResources = new ArrayList<Resource>();
        // Resources that match the filters
        Set<Resource> matchesFilters = new HashSet<Resource>();
        // Any non-empty filterFields list switches to filter mode. The actual filter values come
        // from the request's query parameters through DeployTableFilter.
        boolean filtering = filterFields != null && !filterFields.isEmpty();

        // The caller is saved before the optional switch to the system user, and the finally block
        // restores it so later work on this thread runs as the caller again.
        SecurityUser user = UserLookup.getUser();
        try {
            // When the template is readable, the remaining lookups run as the system user, so the
            // template's resources are not hidden by per-resource permissions.
            if (resourceTemplate != null && resourceTemplate.hasRead()) {
                UserLookup.setUser(UserLookup.getSystemUser());
            }

            // Filtered resources are marked as matches before their ancestors are added, so only
            // the real hits get "matchesFilters" while the added parents supply the path to them.
            if (filtering) {
                viewableResources.addAll(getFilteredResources(request, uriInfo, null, resourceTemplate));
                matchesFilters.addAll(viewableResources);
                fillInParents(viewableResources);
            } else if (resourceTemplate == null) {
                // Children of the expanded nodes plus every top-level resource form the base.
                // fillInUpperGenerations then adds each ancestor and its siblings so that every
                // branch shown is complete.
                viewableResources.addAll(getResourcesForExpandedIdJson(json));
                // Always include the top level resources
                List<Resource> topLevel = resourceFactory.getTopLevelResources();
                for (Resource topLevelResource : topLevel) {
                    if (!viewableResources.contains(topLevelResource)) {
                        viewableResources.add(topLevelResource);
                    }
                }
                viewableResources = fillInUpperGenerations(viewableResources, null);
            } else {
                // With a template and no filters, only the template's root resource is returned;
                // its children are not loaded here.
                viewableResources.add(resourceTemplate.getResource());
            }

            // Gives formResourceTree the match set (empty when not filtering), no highest-level
            // resource and the template, which is used for the child-existence data. Sorting then
            // defaults to name ascending.
            JSONArray resourceTree = formResourceTree(viewableResources, false, null, matchesFilters, null, resourceTemplate, false);
            resourceTree = sortResourceTree(resourceTree, orderField, sortType);
            
            return new JSONObject().put("records", resourceTree);
        } finally {
            UserLookup.setUser(user);
        }
    }
    
    /**
     * Imports an exported tree under the given parent. The upload must carry "tree" and "basePath"
     * as written by exportResourceTrees, and every encrypted value in it must be decryptable
     * before anything is created.
     */
    public JSONArray importResources(
            @QueryParam("resource") ResourceParam parentResourceParam,
            @FormDataParam("file") String input)
            throws Exception {
        Resource parentResource = parentResourceParam.getValue();
        if (parentResource == null) {
            throw new TranslatableException("Resource not found: %s", parentResourceParam.getOriginalParam());
        }
        
        JSONObject resourceJson = new JSONObject(input);
        ImportExportHelper.assertAllValuesCanBeDecrypted(resourceJson);
        
        List<Resource> importedRes = new ArrayList<Resource>();
        
        // details for the imported resources
        JSONObject currTree = resourceJson.getJSONObject("tree");
        String basePath = resourceJson.getString("basePath");
        
        // lookup if there is already a resource with this name
        String topName = currTree.getString("name");
        // A child of the parent that already has the tree's top name is reused, so importing twice
        // merges into the same resource instead of creating a duplicate. Otherwise it is created
        // with teams read from the upload's top-level "teamMappings".
        Resource baseResource = parentResource.getChildByName(topName);
        if (baseResource == null) {
            SecurityResource secResource =
                    createSecurityResource(Resource.class, resourceFactory,
                            resourceJson, "teamMappings", topName);
            baseResource = resourceFactory.createResource(topName,
                    parentResource, secResource);
        }

        // The batch updater returns the resources it touched; only their basic JSON is returned.
        importedRes.addAll(importResourceTreeFromJSON(currTree, basePath, baseResource));

        // Get full JSON JSONObjects for the imported resources
        JSONArray resultResources = new JSONArray();
        for (Resource res : importedRes) {
            resultResources.put(getBasicJSON(res));
        }
        
        return resultResources;
    }
    
    /**
     * Imports a tree by absolute paths. For a non-empty basePath the parent must already exist,
     * and its id is written into the tree as "parentId" so that creating the top resource links it
     * to that parent.
     */
    public List<Resource> importResourceTreeFromJSON(JSONObject tree, String basePath)
            throws Exception {
        if (basePath.length() > 0) {
            Resource parent = resourceFactory.getResourceForPath(basePath);
            if (parent == null) {
                throw new TranslatableException("Tried to Import a subresource, " +
                        "with path: %s but the base resources did not exist.",
                        tree.getString("path"));
            }
            tree.put("parentId", parent.getId());
        }
        // lookup if there is already a resource with this path
        Resource base = resourceFactory.getResourceForPath(tree.getString("path"));
        
        return importResourceTreeFromJSON(tree, basePath, base);
    }
    
    /**
     * When base is null, the top node is created with the name check skipped and inheritance
     * applied. The whole tree is then flattened relative to basePath and given to the batch
     * updater, which applies it under base.
     */
    private List<Resource> importResourceTreeFromJSON(JSONObject tree, String basePath, Resource base)
            throws Exception {
        // if base is null at this point just create the resource
        if (base == null) {
            base = createResourceFromJSON(tree, true, false, null);
        }
        
        JSONArray toBeAdded = resourceFactory.flattenResourceTreeForImport(tree, basePath);
        return createResourceBatchUpdater(base, toBeAdded, null).update();
    }
    
    /**
     * Imports a standalone resource with no template and no parent.
     */
    public Resource importResource(JSONObject resourceObject) throws Exception {
        return importResourceForTemplate(resourceObject, null, null);
    }

    /**
     * Imports a resource from JSON for the given template under the given parent.
     */
    public Resource importResourceForTemplate(JSONObject resourceJSON,
            ResourceTemplate resourceTemplate, Resource parent) throws Exception {

        // Teams come from "teamMappings" in the same JSON. The name check is not skipped when the
        // resource is created, and every other setting is applied afterwards by updateResource.
        String name = JSONUtilities.getStringFromJsonObject(resourceJSON, "name");

        SecurityResource securityResource = createSecurityResource(
                Resource.class, resourceFactory, resourceJSON,
                "teamMappings", name);
        
        Resource resource = resourceFactory.createResource(name, parent,
                resourceTemplate, securityResource, false);
        
        updateResource(resourceJSON, resource);

        return resource;
    }

    /**
     * Applies the imported settings from the JSON to the resource.
     */
    public Resource updateResource(JSONObject resourceJSON, Resource resource)
            throws Exception {
        // The order matters only for the role: importResourceRole must run before its role
        // properties can be written, and it does so within its own call.
        importDescription(resourceJSON, resource);
        importComponentTag(resourceJSON, resource);
        importTags(resourceJSON, resource);
        importResourceRole(resourceJSON, resource);
        importType(resourceJSON, resource);
        setPrototypeProperties(resourceJSON, resource);

        return resource;
    }

    /**
     * A missing description leaves the current one unchanged instead of clearing it.
     */
    private void importDescription(JSONObject resourceJSON, Resource resource) {
        String description = JSONUtilities.getStringFromJsonObject(resourceJSON, "description");
        if (description != null) {
            resource.setDescription(description);
        }
    }
    
    /**
     * Nothing changes when "prototype" is absent. Iterations are only set when the flag is true
     * and a value is given, so importing prototype=false leaves any stored iterations as they are.
     */
    private void setPrototypeProperties(JSONObject resourceObject, Resource resource) {
        Boolean prototype = JSONUtilities.getBooleanFromJsonObject(resourceObject, "prototype");
        
        if (prototype != null) {
            resource.setPrototype(prototype);
            String prototypeIterations = JSONUtilities
                    .getStringFromJsonObject(resourceObject, "prototypeIterations");
            if (prototype && prototypeIterations != null) {
                resource.setPrototypeIterations(prototypeIterations);
            }
        }
    }

    /**
     * The role is looked up by name with the second argument false, and a missing role aborts the
     * import. The role is set with an empty property map, and then any exported "roleProperties"
     * are imported into the role's sheet.
     */
    private void importResourceRole(JSONObject resourceObject, Resource resource)
            throws Exception {
        String roleName = JSONUtilities.getStringFromJsonObject(resourceObject, "roleName");
        if (roleName != null) {
            ResourceRole role = resourceFactory.getResourceRoleForName(roleName, false);

            if (role == null) {
                throw new TranslatableException("Resource Role from component or plugin with name %s does not exist or is ghosted.", roleName);
            }

            resource.setResourceRole(role, new HashMap<String,String>());
            // update properties for resource role
            JSONObject rolePropertiesJson = JSONUtilities
                    .getJsonObjectFromJsonObject(resourceObject, "roleProperties");

            if (rolePropertiesJson != null) {
                PropSheet roleProperties = resource.getPropertiesForRole();
                PropSheetResource.getInstance().importPropSheet(roleProperties, rolePropertiesJson);
            }
        }
    }

    /**
     * The component tag is rebuilt or matched through TagResource.importTag and replaces any tag
     * already set.
     */
    private void importComponentTag(JSONObject resourceObject, Resource resource) {
        JSONObject tagJSON = JSONUtilities
            .getJsonObjectFromJsonObject(resourceObject, "componentTag");
        if (tagJSON != null) {
            Tag tag = getTagResource().importTag(tagJSON);
            resource.setComponentTag(tag);
        }
    }

    /**
     * Every tag in the array is imported and added. An empty or missing array leaves the tags as
     * they are.
     */
    private void importTags(JSONObject resourceObject, Resource resource) throws JSONException {
        JSONArray tagsArray = JSONUtilities.getJsonArrayFromJsonObject(resourceObject, "tags");
        if (tagsArray != null && tagsArray.length() > 0) {
            for (int i = 0; i < tagsArray.length(); i++) {
                JSONObject tagJson = tagsArray.getJSONObject(i);
                resource.addTag(getTagResource().importTag(tagJson));
            }
        }
    }

    /**
     * Only agent-pool types are restored, matched by pool name. An unknown pool name is ignored,
     * and agent types are not relinked.
     */
    private void importType(JSONObject resourceObject, Resource resource) {
        String type = JSONUtilities.getStringFromJsonObject(resourceObject, "type");
        String typeName = JSONUtilities.getStringFromJsonObject(resourceObject, "typeName");
        if("agentPool".equals(type)) {
            AgentPool agentPool = FactoryLookup.getAgentPoolFactory().getAgentPoolForName(typeName);
            if(agentPool != null) {
                resource.setAgentPool(agentPool);
            }
        }
    }

    private List<Resource> getResourcesForExpandedIdJson(JSONObject json)
            throws Exception {
        return getResourcesForExpandedIdJson(json, null);
    }
    
    /**
     * Returns an empty list when the body has no "expandedNodeList". The list is read as
     * slash-separated id paths.
     */
    List<Resource> getResourcesForExpandedIdJson(JSONObject json, Resource primaryResource) throws Exception {
        JSONArray openResources = json.optJSONArray("expandedNodeList");
        List<Resource> result = new ArrayList<Resource>();
        
        // add all the children of the nodes that are opened
        if (openResources != null) {
            result = getResourcesForExpandedIdJsonArrayAndRootResource(openResources, primaryResource);
        }
        return result;
    }

    /**
     * For a primary resource, the filter is built as the chain of ids from the root down to it,
     * for example "R/P/X" for X under P under R. Only expanded paths under that chain are kept.
     */
    private List<Resource> getResourcesForExpandedIdJsonArrayAndRootResource(JSONArray openResources, Resource primaryResource) throws JSONException {
        String pathFilter = null;
        // filter out just direct children of selected resource
        if (primaryResource != null) {
            pathFilter = primaryResource.getId().toString();
            Resource parent = primaryResource.getParent();
            while (parent != null) {
                pathFilter = parent.getId().toString() + "/" + pathFilter;
                parent = parent.getParent();
            }
        }
        return getResourcesForExpandedIdJsonArray(openResources, pathFilter);
    }

    private List<Resource> getResourcesForExpandedIdJsonArray(JSONArray openResources,
            String pathFilter) throws JSONException {
        // TreeSet ordering places any path before the longer paths that extend it, so a parent's
        // id is collected before its children are looked at in getDiscoverableResources.
        SortedSet<String> resourcePathSet = new TreeSet<String>();
        for (int i = 0; i < openResources.length(); i++) {
            String curPath = openResources.getString(i);
            if (pathFilter == null || curPath.startsWith(pathFilter)) {
                resourcePathSet.add(curPath);
            }
        }
        
        return getDiscoverableResources(resourcePathSet, pathFilter);
    }

    /**
     * Each path is a '/'-joined chain of 36-character UUID strings with the node's id at the end.
     * Nodes directly below the filter (or top-level nodes when there is no filter) are always
     * taken. A deeper node is taken only when its immediate parent id was taken earlier, so a
     * branch is loaded only when every expanded node above it leads to it.
     */
    private List<Resource> getDiscoverableResources(SortedSet<String> resourcePathSet, String pathFilter) {
        Set<UUID> resourceIds = new HashSet<UUID>();
        
        // For the paths that begin with this one, we're only interested in direct descendents
        for (String openResourcePath : resourcePathSet) {
            int resourceIdStartIndex = openResourcePath.length() - 36;
            UUID resourceId = UUIDUtil.fromString(openResourcePath.substring(resourceIdStartIndex));
            
            // With a filter of one id (36 characters) the limit becomes 36 + 36 + 1 = 73, so "F/A"
            // (73 characters) counts as a direct child while "F/A/B" (110 characters) must go
            // through the parent check.
            int pathLengthWithoutParent = 36; //length of resource guid
            if (pathFilter != null) {
                pathLengthWithoutParent += pathFilter.length() + 1;
            }
            if (openResourcePath.length() > pathLengthWithoutParent) {
                // This isn't a child
                // The index of the '/' that comes between the parent and resourceId
                int parentEndIndex = resourceIdStartIndex - 1;
                // The parent id is the 36 characters just before the '/' that precedes the node's
                // own id. In "F/A/B" that is A.
                int parentStartIndex = parentEndIndex - 36;
                UUID parentId = UUIDUtil.fromString(openResourcePath
                        .substring(parentStartIndex, parentEndIndex));
                if (resourceIds.contains(parentId)) {
                    // If the parent is set to be viewable, add the child
                    resourceIds.add(resourceId);
                }
            } else {
                resourceIds.add(resourceId);
            }
        }

        // Retrieve the viewable resources for the collected ids
        return resourceFactory.getViewableResourcesForExpandedIds(
                new ArrayList<UUID>(resourceIds));
    }

    /**
     * Runs the request's table filters as a Hibernate criteria query, with the version filter
     * translated, the results limited to the primary resource's subtree, and the results scoped to
     * the template (or to non-template resources).
     */
    protected List<Resource> getFilteredResources(HttpServletRequest request,
            UriInfo uriInfo, Resource primaryResource, ResourceTemplate resourceTemplate) {
        DeployTableFilter<Resource> filter = new DeployTableFilter<Resource>(uriInfo, request,
                Resource.class);
        

        // Set up the criteria
        Criteria criteria = filter.createCriteria();

        // Filtering on versions is not handled automatically by QueryFilter.
        // QueryFilter doesn't recognize that we want to filter by version here, and using a filter
        // on "versions" with a value of "versionName" instead says that the resource has to be a
        // a member of the collection (versions), which is a single object here.
        QueryFilter.Filter versionFilter = filter.getFilter("versions");
        // Only the first version value is used. It matches version names by prefix, ignoring case,
        // and keeps resources that have a resource inventory entry with ghostedDate 0 for one of
        // those versions.
        if (versionFilter != null) {
            String filterValue = (String) versionFilter.getValues().get(0);

            // Get versions with a name matching this filter
            DetachedCriteria versionCriteria = DetachedCriteria.forClass(Version.class);
            versionCriteria.add(Restrictions.like("name", filterValue, MatchMode.START).ignoreCase());
            versionCriteria.setProjection(Property.forName("id"));

            // Get resource inventory entries for the matching versions
            DetachedCriteria resInvCriteria = DetachedCriteria.forClass(ResourceInventoryEntry.class);
            resInvCriteria.add(Restrictions.eq("ghostedDate", 0L));
            resInvCriteria.add(Property.forName("versionId").in(versionCriteria));
            resInvCriteria.setProjection(Property.forName("resourceId"));

            // Get resources with a matching resource inventory entry
            criteria.add(Property.forName("id").in(resInvCriteria));

            // Remove the filter on "versions" since it doesn't work with the criteria object
            filter.removeFilter("versions");
        }

        
        if (primaryResource != null) {
            // The path is escaped so that LIKE wildcard characters inside resource names match
            // literally. The START match then keeps the resource and all of its descendants.
            String escapedResourcePath = dbUtil.escapeLikeExpression(primaryResource.getPath());
            criteria.add(Restrictions.like("path", escapedResourcePath, MatchMode.START));
        }
        // Without a template only template-free resources match. With one, resources of the
        // template and of every ancestor template match.
        if (resourceTemplate == null) {
            criteria.add(Restrictions.isNull("resourceTemplate"));
        }
        else {
            criteria.add(Restrictions.in("resourceTemplate", resourceTemplate.getAllAncestorTemplatesAndSelf()));
        }

        // Get the results based on the criteria
        QueryResult<Resource> result = filter.getResult(criteria);
        return result.getResults();
    }

    /**
     * Sorts each level by the string value of orderField, then recurses into "children". It
     * defaults to "name" and ascending order; any sortType other than "desc", ignoring case, is
     * treated as ascending.
     */
    public JSONArray sortResourceTree(JSONArray resourceTree, String orderField, String sortType)
            throws JSONException {
        
        if (orderField == null) {
            orderField = "name";
        }
        if (sortType == null) {
            sortType = "asc";
        }
        
        Comparator<JSONObject> comparator = new JSONUtilities.JSONObjectStringComparator(orderField);
        if (sortType.equalsIgnoreCase("desc")) {
            comparator = Collections.reverseOrder(comparator);
        }
        
        List<JSONObject> resourceList = JSONUtilities.convertJSONArrayToList(resourceTree);
        
        Collections.sort(resourceList, comparator);
        
        for (JSONObject resource : resourceList) {
            JSONArray children = resource.optJSONArray("children");
            if (children != null) {
                resource.put("children",  sortResourceTree(children, orderField, sortType));
            }
        }
        
        JSONArray result = new JSONArray(resourceList);
        return result;
    }

    /**
     * Returns the top-level groups the user can write to, each in full tree-node form but without
     * their children loaded.
     */
    public JSONObject getCreatableResourceFolders() throws Exception {
        // top level resource groups the user can write to
        List<Resource> resources = resourceFactory.getTopLevelWritableResourceGroups();

        JSONArray tree = formResourceTree(resources, false);

        return new JSONObject().put("records", tree);
    }

    /**
     * Lists the children of a resource that are not agent or component resources and that the user
     * can read and write, each with a "hasChildren" flag. They are only sorted when an order field
     * is given.
     */
    public JSONArray getCreatableResourceFoldersChildren(
            @PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField, @QueryParam("sortType") String sortType)
            throws Exception {

        JSONArray result = new JSONArray();
        Resource resource = resourceParam.getValue();
        
        List<Resource> children = resourceFactory.getNonAgentAndComponentChildrenWithReadAndWrite(resource);
        
        Map<UUID,Boolean> resourcesChildrenData = resourceFactory.getResourcesChildrenData(children, null, true, includeSecurityJson);
        
        for (Resource res : children) {
            JSONObject resourceJson = this.toJSON(res, JSONOutputType.BASIC);
            
            resourceJson.put("hasChildren", resourcesChildrenData.get(res.getId()));
            
            result.put(resourceJson);
        }
        
        if (!StringUtils.isEmpty(orderField)) {
            result = sortResourceTree(result, orderField, sortType);
        }

        return result;
    }
    
    /**
     * Builds a plain tree: no role map, no filter marks, no highest-level resource and no
     * template.
     */
    public JSONArray formResourceTree(List<Resource> resourceList, boolean noPath) throws Exception {
        return formResourceTree(resourceList, noPath, null, null, null, null, false);
    }
    
    /**
     * Turns a flat list into nested tree nodes. Duplicates are dropped while keeping first-seen
     * order. Each resource gets full JSON plus inventory versions, a hasChildren flag and
     * dynamic-group flags. A resource whose parent is not in the list becomes a root of the
     * result, and every other resource is placed under its parent's "children". Children and
     * security data are fetched in batches up front so the loop does no per-row queries.
     */
    public JSONArray formResourceTree(List<Resource> resourceList,
            boolean noPath,
            Map<String, JSONArray> resourceRoleJson,
            Set<Resource> matchesFilters,
            Resource highestLevelResource,
            ResourceTemplate resourceTemplate,
            boolean onlyUpdateSecurity) throws Exception {
        
        Set<Resource> resourceSet = Collections.unmodifiableSet(new LinkedHashSet<Resource>(resourceList));
        resourceList = Collections.unmodifiableList(new ArrayList<Resource>(resourceSet));
        List<UUID> resourceIdsWithChildAgents =
            computeBatchResourcesWithChildAgentResources(resourceList);
        // Need to get the inventory entries for component resources of type ResourceInventoryEntry
        List<UUID> resourceIdsWithInventory = new ArrayList<UUID>();
        // Only resources whose role is of the COMPONENT special type can hold inventory, so only
        // their ids go into the single inventory query.
        for (Resource resource : resourceList) {
            ResourceRole resRole = resource.getRole();
            if (resRole != null) {
                ResourceRole.ResourceRoleSpecialType specType = resRole.getSpecialType();
                if (specType != null && specType == ResourceRole.ResourceRoleSpecialType.COMPONENT) {
                    resourceIdsWithInventory.add(resource.getId());
                }
            }
        }
        List<ResourceInventoryEntry> inventoryList =
                getDeployInventoryFactory().getResourceEntriesForResources(resourceIdsWithInventory);

        if (!resourceList.isEmpty()) {
            // onlyUpdateSecurity overrides includeSecurityJson: one batch security refresh runs
            // either way, so the per-resource SECURITY output below does not look each item up
            // again.
            if (onlyUpdateSecurity) {
                updateBatchBasicSettingsSecurity(Resource.class, resourceList);
            } else if (includeSecurityJson) {
                computeBatchSecurity(Resource.class, resourceList);
            }
        }

        JSONArray result = new JSONArray();
        Map<Resource,JSONObject> jsonMap = new HashMap<Resource,JSONObject>();
        Map<Resource,JSONArray> childrenMap = new HashMap<Resource,JSONArray>();
        
        // make a map of resource ids to boolean values, true means it has children
        // this lets us skip the expensive database lookups within the loop
        Map<UUID,Boolean> resourcesChildrenData =
            resourceFactory.getResourcesChildrenData(resourceList, resourceTemplate, includeSecurityJson);
        
        for (Resource resource : resourceList) {
            // Every node carries basic, linked and security layers. The highest-level resource
            // additionally gets the role context of its ancestors.
            JSONObject object = toJSON(resource, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
            
            if (resource.equals(highestLevelResource)) {
                object.put("parentRole",
                        ResourceRoleResource.getInstance()
                                .toJSON(resource.getLowestParentRole(), JSONOutputType.BASIC));
            }
            
            // "resource.id" holds the security resource id, and the same key selects this
            // resource's roles from resourceRoleJson when that map is given.
            JSONObject resourceObject = new JSONObject();
            resourceObject.put("id", resource.getSecurityResourceId());
            object.put("resource", resourceObject);
            if (resourceRoleJson != null) {
                JSONArray roles = resourceRoleJson.get(resource.getSecurityResourceId());
                object.put("resourceRoles", roles);
            }
            if (inventoryList != null) {
                JSONArray versionArray = new JSONArray();
                // Scans the remaining inventory entries for ones belonging to this resource and
                // removes each match, so every entry is used once and later resources scan a
                // shorter list.
                Iterator<ResourceInventoryEntry> inventoryIterator = inventoryList.iterator();
                // Collect the inventory entries that belong to this resource
                while (inventoryIterator.hasNext()) {
                    ResourceInventoryEntry latestEntry = inventoryIterator.next();
                    UUID latestEntryId = latestEntry.getResourceUuid();
                    UUID resourceId = resource.getId();
                    if (latestEntryId.equals(resourceId)) {
                        // Versions, components and statuses are read as the system user so that
                        // inventory shows even where the caller cannot read the component. The
                        // finally block restores the caller whether or not the lookup throws.
                        SecurityUser user = UserLookup.getUser();
                        UserLookup.setUser(UserLookup.getSystemUser());
                        try {
                            Version version = getVersionFactory().getVersionForId(latestEntry.getVersionUuid());
                            Component component = getComponentFactory().getComponentForId(
                                    latestEntry.getComponentUuid());
                            Status status = getStatusFactory().getInventoryStatus(latestEntry.getStatus());
                            JSONObject versionJSON = VersionResource.getInstance().toJSON(version);
                            versionJSON.put("component", ComponentResource.getInstance().toJSON(component));
                            versionJSON.put("inventoryStatus", StatusResource.getInstance().toJSON(status));
                            versionArray.put(versionJSON);
                        } finally {
                            UserLookup.setUser(user);
                        }
                        // No point in comparing against this resource inventory entry any more
                        inventoryIterator.remove();
                    }
                }
                object.put("versions", versionArray);
            }

            // The value comes from the batch map built before the loop, not from a per-resource
            // query.
            object.put("hasChildren", resourcesChildrenData.get(resource.getId()));
            
            // Indicate if this resource matches the filters
            if (matchesFilters != null && matchesFilters.contains(resource)) {
                object.put("matchesFilters", true);
            }

            jsonMap.put(resource, object);
            
            // A top-level resource is always a root. "isRoot" is only added when noPath is false.
            if (resource.getParent() == null) {
                result.put(object);
                if (!noPath) {
                    object.put("isRoot", true);
                }
            }
            else if (!resourceSet.contains(resource.getParent())) {
                // The parent is outside the list, so this resource heads its own branch. Its full
                // ancestor chain is attached so clients can show where it sits.
                object.put("parent", getFullParentJSON(resource.getParent()));
                // the queried resource, even if it has parents, is the root of the tree
                if (!noPath) {
                    object.put("isRoot", true);
                }
                result.put(object);
            }
            // Passing the precomputed ids of resources with agents below them lets the factory
            // decide dynamic-group eligibility without a query per resource.
            object.put("allowDynamicGroup", allowDynamicGroup(resource, resourceIdsWithChildAgents));
            object.put("dynamicGroupMember", isDynamicGroupMember(resource));
        }
        
        // Second pass: child node objects are collected per parent, in list order. This is done
        // after all node objects exist so that a child listed before its parent is still placed.
        for (Resource resource : resourceList) {
            if (resource.getParent() != null) {
                JSONArray array = childrenMap.get(resource.getParent());
                if (array == null) {
                    array = new JSONArray();
                    childrenMap.put(resource.getParent(), array);
                }
                array.put(jsonMap.get(resource));
            }
        }
        for (Resource resource : resourceList) {
            JSONArray array = childrenMap.get(resource);
            // Every node gets a "children" entry here, taken from the map; resources with no
            // collected children get the map's null for it.
            jsonMap.get(resource).put("children", array);
        }
        
        return result;
    }
    
    /**
     * This method takes a list of resources and returns a list of UUIDs for those resources
     * which have underlying agents.
     */
    protected List<UUID> computeBatchResourcesWithChildAgentResources(List<Resource> resourceList) {
        // Runs one batch query over all ids instead of one check per resource.
        List<UUID> resourcesToCheckForAgents = resourceList.stream().map(Resource::getId).collect(Collectors.toList());
        return resourceFactory.batchHasChildAgentResource(resourcesToCheckForAgents);
    }

    /**
     * Fills in all generations that are above the selected resources, up to and including the
     * highest level resource, together with their children.
     */
    public List<Resource> fillInUpperGenerations(List<Resource> resourceList, Resource highestLevelResource) {
        // Each ancestor is expanded once: touchedResources stops its children from being added
        // again when several listed resources share it. The walk stops above highestLevelResource,
        // so with R as the bound, a resource at R/A/B adds A and its children, then R and its
        // children, but nothing above R. A null bound walks to the top.
        Set<Resource> touchedResources = new HashSet<Resource>();
        Set<Resource> resourceSet = new HashSet<Resource>(resourceList);
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            while (parent != null &&
                (highestLevelResource == null
                || parent.equals(highestLevelResource)
                || highestLevelResource.isAncestorOf(parent))) {
                if (touchedResources.add(parent)) {
                    resourceSet.addAll(parent.getChildren());
                    resourceSet.add(parent);
                }
                parent = parent.getParent();
            }
        }

        // The result comes from a HashSet, so the input order is not kept and duplicates in the
        // input are collapsed.
        return new ArrayList<Resource>(resourceSet);
    }
    
    /**
     * Appends every missing ancestor of each resource. The walk stops at an ancestor already in
     * the list, and stops before highestLevelResource, so the bound itself is never added. The
     * list is changed in place, and ancestors are added after the loop so the loop does not see
     * its own additions.
     */
    public void fillInParents(List<Resource> resourceList, Resource highestLevelResource) {
        List<Resource> parentsToAdd = new ArrayList<Resource>();
        
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            while (parent != null && !resourceList.contains(parent)) {
                if (!parentsToAdd.contains(parent)) {
                    if (parent.equals(highestLevelResource)) {
                        break;
                    }
                    parentsToAdd.add(parent);
                }
                parent = parent.getParent();
            }
        }

        resourceList.addAll(parentsToAdd);
    }
    
    public void fillInParents(List<Resource> resourceList) {
        fillInParents(resourceList, null);
    }
    
    /**
     * Reports the factory's descendant count for the resource under the key
     * "numberOfDescendantsTotal".
     */
    public JSONObject getDescendantCount(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        JSONObject totalChildren = new JSONObject();
        Resource resource = resourceParam.getValue();
        // This is the value of getDescendantsCount, whatever that factory method counts.
        Integer totalDescendants = resourceFactory.getDescendantsCount(resource);
        totalChildren.put("numberOfDescendantsTotal", totalDescendants);
        return totalChildren;
    }
    

    /**
     * Returns the direct children as a tree without the "isRoot" flag, sorted only when an order
     * field is given.
     */
    public JSONArray getResourceResources(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField, @QueryParam("sortType") String sortType)
            throws Exception {
        Resource resource = resourceParam.getValue();
        List<Resource> children = resource.getChildren();
        
        JSONArray result = formResourceTree(children, true);
        
        if (!StringUtils.isEmpty(orderField)) {
            result = sortResourceTree(result, orderField, sortType);
        }
        return result;
    }

    /**
     * Builds the tree below a resource, either from the filter matches within its subtree or from
     * the entire subtree. The resource itself is passed as highest level so its node carries the
     * parent role.
     */
    public JSONObject getResourceResourcesTreeFull(
            @PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField, @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context HttpServletRequest request, @Context UriInfo uriInfo,
            String jsonString)
            throws Exception {
        Resource resource = resourceParam.getValue();
        JSONObject json = new JSONObject(jsonString);
        
        List<Resource> viewableResources = new ArrayList<Resource>();
        // Resources that match the filters
        Set<Resource> matchesFilters = new HashSet<Resource>();
        
        boolean filtering = filterFields != null && !filterFields.isEmpty();
        if (filtering) {
            // The filter is limited to the resource's subtree and its template. fillInParents then
            // links the matches back up to, but not including, the resource.
            viewableResources.addAll(getFilteredResources(request, uriInfo, resource, resource.getResourceTemplate()));
            matchesFilters.addAll(viewableResources);
            fillInParents(viewableResources, resource);
        } else {
            viewableResources.addAll(getResourcesForExpandedIdJson(json, resource));
            // remember that this needs to grab all children, not just expanded trees.
            viewableResources = getRecursiveChildren(resource);
            // The whole subtree under the resource, itself included, becomes the viewable list.
            // With no upper bound, all of its ancestors and their children are added too.
            viewableResources = fillInUpperGenerations(viewableResources, null);
        }

        JSONArray resourceTree = formResourceTree(viewableResources, true, null, matchesFilters, resource, null, false);
        resourceTree = sortResourceTree(resourceTree, orderField, sortType);
        
        return new JSONObject().put("records", resourceTree);
    }

    /**
     * This also returns the input resource...
     */
    private List<Resource> getRecursiveChildren(Resource resource) {
        // The same child can appear more than once, both from this loop and from the recursive
        // call. The set conversions in fillInUpperGenerations and formResourceTree collapse those
        // repeats.
        List<Resource> viewableResources = new ArrayList<Resource>();
        viewableResources.add(resource);
        List<Resource> children = resource.getChildren();
        for (Resource child : children) {
            if (!viewableResources.contains(child)) {
                viewableResources.add(child);
            }
            viewableResources.addAll(getRecursiveChildren(child));
        }
        return viewableResources;
    }
    
    /**
     * Lazy tree below a resource: without filters it shows the resource, its direct children and
     * the children of its expanded nodes, with ancestors filled in only down from the resource
     * itself.
     */
    public JSONObject getResourceResourcesTree(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField, @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context HttpServletRequest request, @Context UriInfo uriInfo,
            String expandedResourcesJsonString)
            throws Exception {
        
        Resource resource = resourceParam.getValue();
        JSONObject expandedResourcesJson = new JSONObject(expandedResourcesJsonString);
        List<Resource> viewableResources = new ArrayList<Resource>();
        // Resources that match the filters
        Set<Resource> matchesFilters = new HashSet<Resource>();
        
        boolean filtering = filterFields != null && !filterFields.isEmpty();
        if (filtering) {
            viewableResources.addAll(getFilteredResources(request, uriInfo, resource, resource.getResourceTemplate()));
            matchesFilters.addAll(viewableResources);
            fillInParents(viewableResources, resource);
        } else {
            // Only expanded paths that lie under this resource's id chain are used.
            viewableResources.addAll(getResourcesForExpandedIdJson(expandedResourcesJson, resource));
            List <Resource> children = resource.getChildren();
            for (Resource child : children) {
                if (!viewableResources.contains(child)) {
                    viewableResources.add(child);
                }
            }
            viewableResources.add(resource);
            // Bounding by the resource keeps siblings and ancestors above it out of the tree.
            viewableResources = fillInUpperGenerations(viewableResources, resource);
        }
        
        JSONArray resourceTree = formResourceTree(viewableResources, true, null, matchesFilters, resource, null, false);
        resourceTree = sortResourceTree(resourceTree, orderField, sortType);
        
        return new JSONObject().put("records", resourceTree);
    }

    /**
     * Returns a list with the resource's role, or an empty list when it has none.
     */
    public JSONArray getResourceRoles(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        List<ResourceRole> roleList = new ArrayList<ResourceRole>();
        if (resource.getRole() != null) {
            roleList.add(resource.getRole());
        }
        return ResourceRoleResource.getInstance().toJSON(roleList, JSONOutputType.ALL);
    }

    /**
     * Sets the role using every key of the request body as a property name, with its value read as
     * a string. The result is the resource in full JSON.
     */
    public JSONObject setResourceRole(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("resourceRole") ResourceRoleParam roleParam, InputStream inStream)
            throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceRole role = roleParam.getValue();
        Map<String,String> propsMap = new HashMap<String, String>();

        JSONObject object = new JSONObject(IO.readText(inStream));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = JSONUtilities.getStringFromJsonObject(object, key);
            propsMap.put(key, value);
        }

        resource.setResourceRole(role, propsMap);

        return toJSON(resource, JSONOutputType.ALL);
    }

    /**
     * Lists each property definition of the role. "propValue" is included only when the resource
     * has a property sheet for that role.
     */
    public JSONArray getResourcePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {

        Resource resource = resourceParam.getValue();
        ResourceRole role = resourceRoleParam.getValue();

        List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();

        JSONArray result = new JSONArray();

        PropSheet propSheet = resource.getPropSheetGroup().getPropSheet(role.getPropSheetDef());
        for (PropDef propDef : propDefList) {
            JSONObject entry = new JSONObject();
            entry.put("propDef", PropDefResource.getInstance().toJSON(propDef));
            if (propSheet != null) {
                PropValue propValue = propSheet.getPropValueObject(propDef.getName());
                entry.put("propValue", PropValueResource.getInstance().toJSON(propValue, JSONOutputType.ALL));
            }
            result.put(entry);
        }
    
        return result;
    }

    /**
     * Returns the full resource. The parent object in the result also gets its team mappings, so
     * "parent" must be present in the ALL output whenever the resource has a parent.
     */
    public JSONObject getResource(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();

        JSONObject result = toJSON(resource, JSONOutputType.ALL);

        if (resource.getParent() != null) {
            JSONObject parentResult = result.getJSONObject("parent");
            parentResult.put("teams", getTeamMappings(resource.getParent()));
            result.put("parent", parentResult);
        }

        return result;
    }

    /**
     * Returns the values of the resource's own property sheet as a response.
     */
    public Response getCustomPropValues(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        JSONArray propertyJsonArray = PropSheetResource.getInstance().getPropValues(
                resource.getPropSheet());

        return JSONUtilities.jsonArrayToResponse(propertyJsonArray);
    }

    /**
     * Clears a property by setting its value to null.
     */
    public void deletePropValue(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("propertyName") String propertyName) {
        Resource resource = resourceParam.getValue();
        resource.getPropSheet().setPropValue(propertyName, null);
    }

    /**
     * Returns the team mappings of the given resource, which callers pass as the parent whose
     * teams would be inherited.
     */
    public JSONArray getTeamInheritenceForResourceWithParent(
            @PathParam("parentResource") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        return getTeamMappings(resource);
    }

    /**
     * Batch save with no template.
     */
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam, String input)
            throws Exception {
        return batchSaveResource(resourceParam, null, input);
    }

    /**
     * Applies a JSON array of resource changes below the resource, using the template if one is
     * given, and returns the touched resources in basic form.
     */
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam,
            @PathParam("resourceTemplate") ResourceTemplateParam resourceTemplateParam, String input)
            throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceTemplate resourceTemplate = null;
        if (resourceTemplateParam != null) {
            resourceTemplate = resourceTemplateParam.getValue();
        }

        JSONArray arrayJson = new JSONArray(input);
        List<Resource> results = createResourceBatchUpdater(resource, arrayJson, resourceTemplate).update();

        return toJSON(results, JSONOutputType.BASIC);
    }

    /**
     * Parses the body and delegates to the JSON-object overload.
     */
    public JSONObject saveResource(String input) throws Exception {

        JSONObject submittedJson = new JSONObject(input);

        return saveResource(submittedJson);
    }

    /**
     * Saves each object separately in array order. An exception stops the loop, and the objects
     * after it are not processed.
     */
    public JSONArray saveResources(JSONArray submittedJson) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < submittedJson.length(); i++) {
            JSONObject json = submittedJson.getJSONObject(i);
            result.put(saveResource(json));
        }
        return result;
    }

    /**
     * Creates or updates one resource with the name check and inheritance on. A resource whose
     * security resource is new also gets its default children, and inheritance is applied again
     * before syncing.
     */
    public JSONObject saveResource(JSONObject submittedJson) throws Exception {
        Resource resource = createResourceFromJSON(submittedJson, false, false, null);

        if (resource.getSecurityResource().isNew()) {
            resource.createDefaultChildren();
        }
        resource.applyInheritance();

        // Must flush the session so that the DB query finds the new resource properties
        UDTxManagerLookup.get().getSession().flush();
        // Must sync the resource (and any children) to apply any missing prop values
        resourceSyncService.syncResource(resource);

        // Returns basic and extended layers so the caller sees properties filled in by the sync.
        return toJSON(resource, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Creates a resource, or updates the one named by "existingId", under each parent given by
     * "parentIds" (or the single "parentId"). It returns the last resource processed. roleMap, if
     * given, caches roles by name between calls. skipNameCheck is passed to createResource, and
     * skipApplyInheritance suppresses team inheritance.
     */
    public Resource createResourceFromJSON(JSONObject submittedJson, boolean skipNameCheck,
            boolean skipApplyInheritance, Map<String, ResourceRole> roleMap) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray teamMappings = JSONUtilities
                .getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        String impersonationUser = JSONUtilities
                .getStringFromJsonObject(submittedJson, "impersonationUser");
        String impersonationGroup = JSONUtilities
                .getStringFromJsonObject(submittedJson, "impersonationGroup");
        String impersonationPassword = JSONUtilities
                .getStringFromJsonObject(submittedJson, "impersonationPassword");
        // Boolean.valueOf of a missing or non-"true" string is false, so these two flags are never
        // null.
        Boolean impersonationUseSudo = Boolean.valueOf(JSONUtilities
                .getStringFromJsonObject(submittedJson, "impersonationUseSudo"));
        Boolean impersonationForce = Boolean.valueOf(JSONUtilities
                .getStringFromJsonObject(submittedJson, "impersonationForce"));
        // The masked password that getBasicJSON sends out counts as unset, so resubmitting
        // unchanged basic JSON does not count as an impersonation change. Any real setting without
        // a user is rejected before anything is created.
        boolean hasImpersonationSetting = !(StringUtil.isEmpty(impersonationGroup) 
                && StringUtil.isEmpty(impersonationUser) 
                && (StringUtil.isEmpty(impersonationPassword) || impersonationPassword.equals("****"))
                && (impersonationForce == null || !impersonationForce)
                && (impersonationUseSudo == null || !impersonationUseSudo));
        
        if (hasImpersonationSetting && StringUtil.isEmpty(impersonationUser)) {
            throw new TranslatableException("Impersonation user must be specified when specifying any other impersonation settings");
        }

        Agent agent = null;
        UUID agentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentId");
        if (agentId != null) {
            agent = getAgentFactory().getAgentForId(agentId);
        }

        AgentPool agentPool = null;
        UUID agentPoolId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentPoolId");
        if (agentPoolId != null) {
            agentPool = getAgentPoolFactory().getAgentPoolForId(agentPoolId);
        }
        
        List<Resource> parentList = new ArrayList<Resource>();
        JSONArray parentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "parentIds");
        // If parentIds is not provided check for parentId alone.
        if (parentIds == null) {
            // Without "parentIds", a single parent is used, which may be null; a null parent means
            // a top-level resource.
            Resource parent = null;
            UUID parentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "parentId");
            if (parentId != null) {
                parent = resourceFactory.getResourceForId(parentId);
            }
            parentList.add(parent);
        } else {
            for (int i = 0; i < parentIds.length(); i++) {
                // Each id goes through ResourceParam, so the parents are resolved the same way
                // request parameters are.
                parentList.add(new ResourceParam(parentIds.getString(i)).getValue());
            }
        }
        
        if (agent != null) {
            // Agents can not be created in dynamic groups.
            List<Resource> dynamicOnlyParents = parentList.stream()
                    .filter(this::isDynamicGroupResource)
                    .collect(Collectors.toList());
            // Agents can never be placed directly in a dynamic group. All offending parent paths
            // are listed in one error.
            if (!dynamicOnlyParents.isEmpty()) {
                throw new TranslatableException("Agents can not be added within a dynamic resource groups: %s",
                        dynamicOnlyParents.stream().map(Resource::getPath).collect(Collectors.joining(", ")));
            }
        }
        
        // The role is chosen in this order: explicit roleId, then roleName (cached in roleMap when
        // one is given), then the dynamic-group role when "dynamic" is true, then the
        // agent-placeholder role. When none is given, the resource's role is left unchanged.
        ResourceRole role = null;
        UUID roleId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "roleId");
        String roleName = JSONUtilities.getStringFromJsonObject(submittedJson, "roleName");
        boolean dynamic = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "dynamic"));
        boolean agentPlaceholder = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "agentPlaceholder"));
        if (roleId != null) {
            role = resourceFactory.getResourceRoleForId(roleId);
        }
        else if (roleName != null) {
            if (roleMap != null) {
                if (roleMap.containsKey(roleName)) {
                    role = roleMap.get(roleName);
                }
                else {
                    role = resourceFactory.getResourceRoleForName(roleName, true);
                    roleMap.put(roleName, role);
                }
            }
            else {
                role = resourceFactory.getResourceRoleForName(roleName, true);
            }
        } else if (dynamic) {
            // Resolve the dynamic group role if the dynamic property is true.
            role = resourceSyncService.getDynamicGroupRole();
        } else if (agentPlaceholder) {
            // Only reached when no roleId, no roleName and no dynamic flag were given.
            role = resourceSyncService.getAgentPlaceholderRole();
        }
        // A missing "prototype" means false. It is applied only to newly created resources.
        Boolean prototype = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, 
                "prototype"));
        String prototypeIterations = JSONUtilities.getStringFromJsonObject(submittedJson, "prototypeIterations");
        ResourceTemplate resourceTemplate = null;
        UUID resourceTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "resourceTemplateId");
        if (resourceTemplateId != null) {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(resourceTemplateId);
        }
        
        // The component tag is resolved by id first and otherwise built from a "componentTag"
        // object. An id that matches nothing is an error only when no tag object was supplied as a
        // fallback.
        Tag componentTag = null;
        UUID tagId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTagId");
        if (tagId != null) {
            componentTag = getTagFactory().getTagForId(tagId);
        }
        if (componentTag == null && submittedJson.has("componentTag")) {
            componentTag = getTagResource().fromJSON(submittedJson.getJSONObject("componentTag"));
        }
        else if (componentTag == null && tagId != null) {
            throw new TranslatableException("Component tag with id %s not found.", tagId.toString());
        }

        // ex keeps the last security failure, so one parent the caller may not use does not stop
        // creation under the other parents.
        Resource resource = null;
        SecurityException ex = null;
        for (Resource parent : parentList) {
            // Top-level resources never inherit teams. Under a parent, inheritance defaults to
            // true when the key is missing and otherwise follows the "inheritTeam" string.
            Boolean inheritTeam = false;
            if (parent != null) {
                inheritTeam = Boolean.valueOf(
                        JSONUtilities.getStringFromJsonObject(submittedJson, "inheritTeam"));
                if (!submittedJson.has("inheritTeam")) {
                    inheritTeam = true;
                }
            }

            // With existingId, every parent iteration updates the same resource.
            UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

            if (existingId != null) {
                resource = resourceFactory.getResourceForId(existingId);
                resource.setName(name);

                // Turning a dynamic group into a plain one clears its role first. A dynamic-group
                // role resolved from the JSON is dropped so that it is not set again below.
                if (!dynamic && isDynamicGroupResource(resource)) {
                    resource.setResourceRole(null, null);
                    if (isDynamicGroupResourceRole(role)) {
                        role = null;
                    }
                }
                // An agent cannot leave a dynamic group through this path. The check compares the
                // resource's current parent with the target parent.
                Resource existingParent = resource.getParent();
                if (resource.getAgent() != null
                        && !Objects.equals(existingParent, parent)
                        && isDynamicGroupResource(existingParent)) {

                    throw new TranslatableException("Agents can not be removed from a dynamic resource group");
                }

                // Explicit team mappings are saved only when the resource does not inherit teams.
                if (!inheritTeam) {
                    saveTeamMappings(resource, teamMappings);
                }
            }
            else {
                try {
                    // The caller needs "Manage Children" on the parent. A refusal is caught below
                    // together with any other SecurityException.
                    if (parent != null) {
                        parent.assertAction("Manage Children");
                    }
                    SecurityResource secResource;
                    // inheritTeam is only true for a non-null parent, so the parent's team
                    // mappings are available here, and the new security resource copies them.
                    // Otherwise teams come from the JSON's "teamMappings".
                    if (inheritTeam && !skipApplyInheritance) {
                        secResource =
                                resourceFactory.createResourceWithTeams(Resource.class, name, parent.getTeamMappings());
                    } else {
                        secResource = createSecurityResource(Resource.class,
                                resourceFactory, submittedJson, "teamMappings", name);
                    }
                    resource = resourceFactory.createResource(name, parent, resourceTemplate,
                            secResource, skipNameCheck);
                } catch (SecurityException e) {
                    // The failure is remembered and the next parent is tried. It is thrown only if
                    // no resource was produced at all.
                    ex = e;
                    continue;
                }
                // The prototype flag is only set on creation; updates keep the existing value.
                resource.setPrototype(prototype);
            }

            // Impersonation fields are always overwritten, so keys missing from the JSON clear the
            // stored values. A submitted mask string leaves the stored password as it is.
            resource.setImpersonationUser(impersonationUser);
            resource.setImpersonationGroup(impersonationGroup);
            resource.setImpersonationPassword(impersonationPassword);
            resource.setImpersonationSudo(impersonationUseSudo);
            resource.setImpersonationForce(impersonationForce);
            
            // Set the agent, agent pool or component tag on the resource
            if (agent != null) {
                // Only one link is set, chosen in the order agent, agent pool, component tag.
                // Links not mentioned are left as they were.
                resource.setAgent(agent);
            }
            else if (agentPool != null) {
                resource.setAgentPool(agentPool);
            }
            else if (componentTag != null) {
                resource.setComponentTag(componentTag);
            }

            // Submitted tags are added to the resource's current tags; none are removed here.
            JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
            if (tagsJson != null) {
                TagResource tagResource = getTagResource();
                for (int i = 0; i< tagsJson.length(); i++) {
                    JSONObject tagJson = tagsJson.getJSONObject(i);
                    resource.addTag(tagResource.importTag(tagJson));
                }
            }

            if (role != null) {
                // A resource may only take a dynamic-group role when the factory allows it, for
                // example when it has no agents below it.
                if (isDynamicGroupResourceRole(role) && !allowDynamicGroup(resource)) {
                    throw new TranslatableException("Can not change resource to be a dynamic resource.");
                }
                resource.setResourceRole(role, null);
            }

            // The role sheet reflects the role just set. Role properties are imported from a
            // "properties" array when present and otherwise set from the object's key/value pairs.
            PropSheet propertiesForRole = resource.getPropertiesForRole();
            JSONObject rolePropertiesJson =
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "roleProperties");
            if (propertiesForRole != null) {
                if (rolePropertiesJson != null) {
                    if (rolePropertiesJson.optJSONArray("properties") != null) {
                        PropSheetResource.getInstance().importProperties(propertiesForRole,
                                rolePropertiesJson.optJSONArray("properties"));
                    } else {
                        PropSheetResource.getInstance().setPropSheetValuesFromJson(propertiesForRole,
                                rolePropertiesJson);
                    }
                }
                // Placeholder resources keep their agent name patterns as a role property. A
                // missing key stores null.
                if (agentPlaceholder) {
                    String agentNamePatterns = JSONUtilities.getStringFromJsonObject(submittedJson, "agentNamePatterns");
                    propertiesForRole.setPropValue("agentNamePatterns", agentNamePatterns);
                }
            }

            // Own properties are only imported from the array form; any other shape of "propSheet"
            // is ignored.
            PropSheet properties = resource.getPropSheet();
            JSONObject propertiesJson = submittedJson.optJSONObject("propSheet");
            if (propertiesJson != null && properties != null
                    && propertiesJson.optJSONArray("properties") != null) {
                PropSheetResource.getInstance().importProperties(properties,
                        propertiesJson.getJSONArray("properties"));
            }

            // The description is always overwritten, so a missing key clears it. Iterations are
            // only written for prototypes.
            resource.setDescription(description);
            if (resource.isPrototype()) {
                resource.setPrototypeIterations(prototypeIterations);
            }

            // Inheritance is reapplied only when the flag actually flips to true and
            // skipApplyInheritance is false, which avoids rewriting teams on every save.
            if (parent != null) {
                // Only update the team inheritance when it actually changes.
                boolean alreadyInheritTeam = resource.isInheritTeam();
                if (alreadyInheritTeam != inheritTeam) {
                    resource.setInheritTeam(inheritTeam);
                    if (inheritTeam && !skipApplyInheritance) {
                        resource.applyInheritance();
                    }
                }
            }
        }
        // Every parent failed its security check, so the last failure is raised. With no parents
        // and no failure, the result is null.
        if (resource == null && ex != null) {
            throw ex;
        }
        
        return resource;
    }
    
    /**
     * Checks with the resource factory whether the resource may become a dynamic group.
     */
    protected boolean allowDynamicGroup(Resource resource) {
        // Passing no precomputed agent data makes the factory work it out for this resource alone.
        return allowDynamicGroup(resource, null);
    }

    protected boolean allowDynamicGroup(Resource resource, List<UUID> resourcesWithChildAgents) {
        return resourceFactory.allowDynamicGroupSettings(resource, resourcesWithChildAgents);
    }

    /**
     * Checks whether the resource has a dynamic group role, as decided by the resource factory.
     */
    protected boolean isDynamicGroupResource(Resource resource) {
        // A null resource, such as a missing parent, is never a dynamic group, so callers can pass
        // getParent() directly.
        return resource != null && isDynamicGroupResourceRole(resource.getRole());
    }

    /**
     * Checks whether the role is a dynamic group role, as decided by the resource factory.
     */
    protected boolean isDynamicGroupResourceRole(ResourceRole role) {
        return resourceFactory.isDynamicGroupResourceRole(role);
    }

    
    /**
     * True only for an agent resource whose direct parent is a dynamic group. Such resources
     * cannot be moved out or deleted through the single-delete path.
     */
    protected boolean isDynamicGroupMember(Resource resource) {
        return resource.getAgent() != null
                && isDynamicGroupResource(resource.getParent());
    }

    /**
     * Only users with every permission may start a full sync.
     */
    public void syncResources() throws Exception {
        final boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Running full resource sync requires an Admin role.");
        }
        resourceSyncService.runFullSync();
    }

    /**
     * Creates a new resource under the target from the template.
     */
    public JSONObject addTemplateToResource(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        return applyTemplateToResource(json, true);
    }

    /**
     * Syncs the target resource with the template instead of creating a child.
     */
    public JSONObject applyTemplateToResource(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        return applyTemplateToResource(json, false);
    }

    /**
     * Resolves the template and target by id, builds a property context from the template's
     * definitions and the submitted "p_<name>" values, and then either creates a named child or
     * syncs the target itself. It returns the target's JSON in both cases.
     */
    private JSONObject applyTemplateToResource(JSONObject json,
            boolean createTopResource) throws Exception {

        String resourceTemplateId = JSONUtilities.getStringFromJsonObject(json,
            "resourceTemplateId");
        ResourceTemplate resourceTemplate =
            new ResourceTemplateParam(resourceTemplateId).getValue();

        String targetResourceId = JSONUtilities.getStringFromJsonObject(json,
            "targetResourceId");
        Resource resource = new ResourceParam(targetResourceId).getValue();

        // Setup property context
        PropertyContext propertyContext = PropertyContext.create();
        PropSheet propSheet = propertyContext.getPropSheet();
        propSheet.setPropSheetDef(resourceTemplate.getPropSheetDef());
        for (PropDef propDef : resourceTemplate.getPropSheetDef().getPropDefList()) {
            String submittedValue = JSONUtilities.getStringFromJsonObject(json, "p_" +
                propDef.getName());
            // A definition with no submitted value gets its default. For example, with no "p_port"
            // key, "port" takes the definition's default.
            if (submittedValue == null) {
                submittedValue = propDef.getDefaultValue();
            }
            propSheet.setPropValue(propDef.getName(), submittedValue);
        }

        if (createTopResource) {
            String nameOverride = json.getString("name");
            // Only an exact path match with an existing resource counts as a clash; name case is
            // not normalized.
            String fullPath = resource.getPath() + "/" + nameOverride;
            if (resourceFactory.getResourceForPath(fullPath) != null) {
                throw new TranslatableException("Resource with name %s already exists for parent %s",
                        nameOverride, resource.getPath());
            }
            resourceSyncService.createResourceFromTemplate(nameOverride,
                    resource,
                    resourceTemplate,
                    propertyContext);
        } else {
            resourceSyncService.syncResourceWithTemplate(resource,
                    resourceTemplate,
                    propertyContext);
        }
        
        return toJSON(resource);
    }

    /**
     * Lists the resources that converting this resource to a prototype would conflict with, which
     * lets clients warn before convertToPrototype deletes them.
     */
    public JSONArray getResourcePrototypeCheck(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        List<Resource> conflictingResources = resourceFactory.getConflictingResourcesForPrototypeCheck(resource);
        return toJSON(conflictingResources);
    }

    public void convertToPrototype(@PathParam("resourceId") ResourceParam resourceParam) { 
        Resource resource = resourceParam.getValue();
        List<Resource> conflictingResources = resourceFactory.getConflictingResourcesForPrototypeCheck(resource);
        // One timestamp is shared by all deletions so they are ghosted as a single group.
        long ghostDate = System.currentTimeMillis();
        for (Resource conflictingResource : conflictingResources) {
            resourceFactory.deleteResource(conflictingResource, ghostDate);
        }
        resource.setPrototype(true);
    }

    public JSONArray getTags(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        return getTagResource().toJSON(resource.getTags(), JSONOutputType.BASIC);
    }

    /**
     * Adds a tag by name. A missing tag is created with the submitted color and description; a tag
     * already on the resource is rejected.
     */
    public void addTag(@PathParam("resourceId") ResourceParam resourceParam, String input)
            throws JSONException {
        Resource resource = resourceParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        // Tags are looked up in the Resource tag namespace, so a tag of the same name for another
        // type is not reused.
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);

        if (tag == null) {
            String tagColor = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
            String tagDescription = JSONUtilities.getStringFromJsonObject(submittedJson,
                    "description");
            tag = getTagFactory().createTag(Resource.class, tagName, tagColor, tagDescription);
        }
        if (!resource.getTags().contains(tag)) {
            resource.addTag(tag);
        }
        else {
            throw new TranslatableException("The Resource already contains the Tag: %s", tagName);
        }
    }

    /**
     * Detaches the tag from the resource.
     */
    public void removeTag(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("tagId") TagParam tagParam) {
        Resource resource = resourceParam.getValue();
        Tag tag = tagParam.getValue();
        resource.removeTag(tag);
    }
    
    /**
     * Move resource single resource
     */
    public Response moveResource(
            @PathParam("sourceId") ResourceParam sourceParam,
            @PathParam("destinationId") ResourceParam destinationParam) {
        // Moves one resource under the destination. The caller needs "Manage Children" on the
        // destination and "Edit Basic Settings" on the source, and all structural rules in
        // checkResourceCreationAllowed must pass before the parent changes.
        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }
        Resource source = sourceParam.getValue();
        checkResourceCreationAllowed(source, destination, source.getName());
        source.setParent(destination);
        return Response.ok().build();
    }

    /**
     * Move multiple resources
     */
    public Response moveResources(
            @PathParam("destinationId") ResourceParam destinationParam,
            String input) throws JSONException {
        // Moves several resources, with optional renames keyed by source id. The whole request is
        // validated before any resource moves, so a rule failure leaves everything where it was.
        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }

        JSONObject submittedJson = new JSONObject(input);
        JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson,
                "sources");
        if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a member "
                    + "\"sources\", but no such member was found.");
        }
        
        // optional argument containing renaming that should be done for specific resources
        Map<UUID, String> renames = new HashMap<UUID, String>();
        // Keys must be UUID strings. Each value becomes the new name of that source at the
        // destination.
        if (submittedJson.has("renames")) {
            JSONObject renameObj = submittedJson.getJSONObject("renames");
            Iterator<String> keys = renameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                renames.put(UUIDUtil.fromString(key), renameObj.getString(key));
            }
        }

        // Sources nested inside other sources are dropped, so each subtree moves once as part of
        // its top resource.
        List<Resource> sources = resolveResources(sourcesJsonArray);

        checkResourceCreationAllowed(sources, destination, renames);

        // Requested IDs have been given, now move them
        for (Resource source : sources) {
            // Renamed sources change name and parent together. The others keep their names.
            if (renames.containsKey(source.getId())) {
                source.updateNameAndParent(renames.get(source.getId()), destination);
            }
            else {
                source.setParent(destination);
            }
        }

        return Response.ok().build();
    }

    /**
     * Copies the selected subtrees under the destination, applying renames and the destination's
     * template, and returns the created resources. The checks are the same as for moves.
     */
    public JSONArray copyResources(
            @PathParam("destinationId") ResourceParam destinationParam,
            String input) throws Exception {
        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }

        JSONObject submittedJson = new JSONObject(input);
        JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson,
                "sources");
        
        // optional argument containing renaming that should be done for specific resources
        Map<UUID, String> renames = new HashMap<UUID, String>();
        if (submittedJson.has("renames")) {
            JSONObject renameObj = submittedJson.getJSONObject("renames");
            Iterator<String> keys = renameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                renames.put(UUIDUtil.fromString(key), renameObj.getString(key));
            }
        }

        // Here the "sources" check comes after the renames are parsed, so a malformed "renames"
        // object fails first.
        if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a member "
                    + "\"sources\", but no such member was found.");
        }

        List<Resource> sources = resolveResources(sourcesJsonArray);

        checkResourceCreationAllowed(sources, destination, renames);

        // Requested IDs have been given, now copy them
        Set<Resource> created = resourceFactory.copyResources(
                sources, destination, destination.getResourceTemplate(), renames);

        // Returns JSON for the set the factory reports as created.
        return toJSON(created);
    }

    /**
     * Checks one source against the destination under the name it would take there: the caller
     * needs edit rights on the source, the name must be free, the destination must not lie inside
     * the source, agent subtrees must not go under an agent, component subtrees that currently
     * rely on an agent must move under one, and agent-placeholder rules must hold.
     */
    void checkResourceCreationAllowed(Resource source, Resource destination, String resName) {
        if (!source.hasAction("Edit Basic Settings")) {
            throw new TranslatableException("Insufficient permissions to move resource \"%s\".",
                    source.getPath());
        }
        // Only the destination's existing children are checked. Duplicate names among the moved
        // items are handled by the list overload.
        if (destination.getChildByName(resName) != null) {
            throw new TranslatableException("The destination resource group already contains a resource group with the name %s.",
                    resName);
        }
        if (source.isAncestorOf(destination)) {
            throw new TranslatableException("Illegal action: Moving %s into %s would cause infinite recursion.",
                    resName, destination.getName());
        }
        // Any agent anywhere below the source forbids a destination that has an agent.
        List<Resource> resourcesWithAgents = resourceFactory.getAllLowerLevelResourcesWithAgents(source);
        if (resourcesWithAgents.size() > 0) {
            if (destination.hasAgent()) {
                throw new TranslatableException("Illegal action: Agent resources cannot be added as children of an existing agent resource.");
            }
        }

        if (destinationOfMoveNeedsAgent(source)) {
            if (!destination.hasAgent()) {
                throw new TranslatableException("Illegal action: Component resources must have an agent resource in their ancestors.");
            }
        }
        // A group can hold only one direct child with the role named "Agent Placeholder", so a
        // placeholder source is rejected when the destination already has one.
        if (source.getRole() != null
                && source.getRole().getName().equals("Agent Placeholder")
                && destination.getChildren().stream().filter(res -> res.getRole() != null
                        && res.getRole().getName().equals("Agent Placeholder")).count() != 0) {
            throw new TranslatableException("Illegal action: Cannot add agent prototype resource into group that already has agent prototype child.");
        }
        // Placeholder resources at any depth under the source are also barred from destinations
        // that have an agent.
        List<Resource> childWithPlaceholderRole = resourceFactory.getAllLowerLevelResourcesWithRole(
                source,
                resourceFactory.getResourceRoleForName("Agent Placeholder"));
        if (childWithPlaceholderRole.size() > 0 && destination.hasAgent()) {
            throw new TranslatableException("Illegal action: Agent prototype resources can not be added as children of an existing agent resource.");
        }
    }

    /**
     * A move needs an agent destination only when the source has component-role children and its
     * current parent has an agent, meaning the components depend on that agent now.
     */
    private boolean destinationOfMoveNeedsAgent(Resource source) {
        List<Resource> childrenWithComponentRole = resourceFactory.getChildrenWithComponentRoles(source);

        return
                childrenWithComponentRole.size() > 0
                && source.getParent() != null
                && source.getParent().hasAgent();
    }

    /**
     * Checks every source under its final name, including renames. Two sources that would land
     * with the same name, such as "web" and a second source renamed to "web", are rejected.
     */
    private void checkResourceCreationAllowed(List<Resource> sources, Resource destination,
            Map<UUID, String> nameOverrides) {
        // check for any forbidden moves
        Set<String> highLevelNames = new HashSet<String>();
        
        for (Resource source : sources) {
            String resName = source.getName();
            if (nameOverrides.containsKey(source.getId())) {
                resName = nameOverrides.get(source.getId());
            }
            if (highLevelNames.contains(resName)) {
                throw new TranslatableException("At least two of the resources of the selected resources share the conflicting name %s",
                        resName);
            }
            highLevelNames.add(resName);
            
            // Expect we will get something at highest level of original request
            checkResourceCreationAllowed(source, destination, resName);
        }
    }

    /**
     * This method performs the getResourceForId for each UUID in the JSONArray.
     * Also it processes the list of resources such that resources which are children, or
     * grand-children, of other toplevel resources to be moved, will be subsumed into those
     * larger moves and thus excluded from the returned list.
     */
    private List<Resource> resolveResources(JSONArray jsonArray) throws JSONException {
        // Each entry must be an object with an "id".
        List<Resource> result = new ArrayList<Resource>();
        
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject sourceJsonObject = jsonArray.getJSONObject(i);
            UUID sourceId = JSONUtilities.getUUIDFromJsonObject(sourceJsonObject, "id");
            result.add(resourceFactory.getResourceForId(sourceId));
        }
        
        // Every descendant of every selected source is collected and then removed from the
        // selection. Selecting both A and A/B keeps only A, because moving or copying A already
        // carries B.
        List<Resource> children = new ArrayList<Resource>();
        for (Resource resource : result) {
            children.addAll(resource.getRecursiveChildList());
        }
        
        // remove all resources that have parents that lie within the group of resource to move.
        result.removeAll(children);
        
        return result;
    }

    /**
     * Ghosts the resource with the current time. Agent resources inside a dynamic group are
     * refused.
     */
    public void deleteResource(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        Agent agent = resource.getAgent();
        Resource parent = resource.getParent();
        if (agent != null && isDynamicGroupResource(parent)) {
            throw new TranslatableException("Agents can not be removed from a dynamic resource group");
        }
        resourceFactory.deleteResource(resource, System.currentTimeMillis());
    }
    
    /**
     * Deletes each id in the array with one shared ghost timestamp. Unlike single delete, agent
     * resources in dynamic groups are skipped without an error.
     */
    public void deleteBulkResources(String input) throws Exception {
        JSONArray resourceIdsJSON = new JSONArray(input);
        List<String> resourceIds = convertJSONArrayToStringList(resourceIdsJSON);
        long deleteTime = System.currentTimeMillis();
        tryAllWithSecurityException(resourceIds, (resourceId) -> {
            Resource resource = new ResourceParam(resourceId).getValue();
            Agent agent = resource.getAgent();
            Resource parent = resource.getParent();
            if (agent == null || !isDynamicGroupResource(parent)) {
                resourceFactory.deleteResource(resource, deleteTime);
            }
        });
    }

    /**
     * Rejects the request while the server is in maintenance mode and requires execute permission
     * on the resource before running the command. It returns the discovery execution record.
     */
    public JSONObject autoConfigureResource(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("commandId") CommandParam commandParam) throws Exception {
        SystemConfiguration.getInstance().checkMaintenanceMode(
                "Auto configure was attempted, but rejected while the server is in maintenance mode");
        resourceParam.getValue().assertExecute();
        
        DiscoveryExecutionRecord record = DiscoveryExecutionService.getInstance()
                .runAutoConfigureCommand(resourceParam.getValue(), commandParam.getValue());
        
        return new ResourceDiscoveryExecutionResource().toJSON(record);
    }

    /**
     * Starts the discovery steps with no maintenance-mode or execute check of its own.
     */
    public void autoDiscoverResource(ResourceParam resourceParam) {
        DiscoveryExecutionService.getInstance().runAutoDiscoverySteps(resourceParam.getValue());
    }

    /**
     * Same guards as auto-configure, but runs the compare-config command and returns its record.
     */
    public JSONObject compareResourceConfig(@PathParam("resourceId") ResourceParam resourceParam,
                                            @PathParam("commandId") CommandParam commandParam) throws Exception {
        SystemConfiguration.getInstance().checkMaintenanceMode(
                "Resource config comparison was attempted, but rejected while the server is in maintenance mode");
        resourceParam.getValue().assertExecute();
        
        DiscoveryExecutionRecord record = DiscoveryExecutionService.getInstance()
                .runCompareConfigCommand(resourceParam.getValue(), commandParam.getValue());
        
        return new ResourceDiscoveryExecutionResource().toJSON(record);
    }

    /**
     * Sets role properties by name. Every submitted key must be a property defined for the role,
     * or the whole request fails on the first unknown key. Secure properties are stored through
     * the secure setter, and afterwards all submitted pairs are also passed to setPropValues in
     * one call.
     */
    public JSONObject savePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
        @PathParam("roleId") ResourceRoleParam resourceRoleParam, String input) throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceRole resourceRole = resourceRoleParam.getValue();
        PropSheetDef propSheetDef = resourceRole.getPropSheetDef();
        PropSheetGroup propSheetGroup = resource.getPropSheetGroup();
        PropSheet propSheet = propSheetGroup.getPropSheet(propSheetDef);
        // The resource must already hold a sheet for this role; a role it does not have is an
        // error.
        if (propSheet == null) {
            throw new TranslatableException("Could not find the specified role on the resource. "
                    + "Please verify your resource path and role name.");
        }
        Map<String, String> properties = new HashMap<String, String>();
        JSONObject submittedProperties = new JSONObject(input);
        Iterator<?> propNames = submittedProperties.keys();
        while (propNames.hasNext()) {
            String propName = (String) propNames.next();
            String propValue = JSONUtilities.getStringFromJsonObject(submittedProperties, propName);
            PropDef propDef = propSheetDef.getPropDef(propName);
            if (propDef == null) {
                throw new TranslatableException("Could not find a property with name " + propName
                    + ". Please verify that you are using the correct property name. The property name "
                    + "may be different from the label.");
            }
            if (propDef.isSecure()) {
                propSheet.setSecurePropValue(propName, propValue);
            }
            else {
                propSheet.setPropValue(propName, propValue);
            }
            properties.put(propName, propValue);
        }
        propSheet.setPropValues(properties);
        return new JSONObject();
    }

    /**
     * Admin-only sync of every top-level resource, as opposed to runFullSync in syncResources.
     */
    public Response doResourceSync() {
        final boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Doing a resource sync requires an Admin role.");
        }
        List<Resource> topLevelResources = resourceFactory.getTopLevelResources();
        resourceSyncService.syncResources(topLevelResources);

        return Response.ok().build();
    }

    /**
     * Admin-only rebuild of every stored resource path. It returns the elapsed milliseconds in a
     * translated message.
     */
    public String updateResourcePaths() {
        final boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException(
                    "Updating all resource paths requires an Admin role.");
        }
        long start = System.currentTimeMillis();
        resourceFactory.updateAllResourcePaths();
        long end = System.currentTimeMillis();
        return TranslateUtil.i18n("Completed in %1 ms", (end-start));
    }
    
    
    /**
     * Compare the two resources or templates given by their ids
     * @param leftId Id of the left entity in the comparison, a resource or a template
     * @param rightId Id of the right entity in the comparison, a resource or a template
     */
    public JSONArray getResourceComparison(
            @PathParam("leftId") UUID leftId, @PathParam("rightId") UUID rightId)
            throws Exception {
        // Throws NullPointerException when leftId is null, before any lookup is made.
        leftId.toString();
        
        // Each id may name a resource or a resource template. Both sides become maps from paths
        // relative to their roots to tree members, and compareResources matches them by those
        // paths.
        Map<String, ? extends ResourceBase<?>> leftResourceTreeMap = getResourceTreeMap(leftId);
        Map<String, ? extends ResourceBase<?>> rightResourceTreeMap = getResourceTreeMap(rightId);
        
        return compareResources(leftResourceTreeMap, rightResourceTreeMap);
    }
    
    /**
     * Compares a stored resource tree with the transient tree from an agent's "compare.json" file
     * for the given dialogue id. Property validity checks are on for the transient side.
     */
    public JSONArray getTransientResourceComparison(
            @PathParam("leftResourceId") ResourceParam leftResourceParam,
            @PathParam("dialogueId") String dialogueIdString) throws Exception {
        Resource leftResource = leftResourceParam.getValue();
        
        // Paths are made relative to the left resource's own path so that they line up with the
        // transient tree's relative paths.
        Map<String, ? extends ResourceBase<?>> leftResources = 
                leftResource.getChildPathToResourceTreeMap(true, true, leftResource.getPath());

        AgentLogFileService agentLogFileService = 
                getServiceRegistry().getInstance(AgentLogFileService.class);
        File file = agentLogFileService.getLogFile(dialogueIdString, "compare.json");
        String compareJsonString = getFileFactory().readTextFile(file,
                StandardCharsets.UTF_8);
        JSONArray compareJson = new JSONArray(compareJsonString);
        Map<String, ResourceBase<?>> rightResources = extractResourceMapFromJson(compareJson, true);
        
        return compareResources(leftResources, rightResources);
    }
    
    private ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }
    
    /**
     * Builds the transient tree and maps every node's relative path to that node. Each top
     * resource is added to its own children list and mapped with them; a later node with the same
     * path replaces an earlier one.
     */
    public Map<String, ResourceBase<?>> extractResourceMapFromJson(JSONArray compareJson,
            boolean checkPropertyValidity) throws JSONException {
        Map<String, ResourceBase<?>> rightResources = new HashMap<String, ResourceBase<?>>();
        
        List<TransientResource> transientResources = getTransientResourceFactory().createResourcesFromJson(
                compareJson, checkPropertyValidity);
        
        // Use all the children of all resources to get the path
        for (TransientResource transientResource : transientResources) {
            List<TransientResource> childrenResources = transientResource.getChildren();
            childrenResources.add(transientResource);
            for (TransientResource resource : childrenResources) {
                String relativePath = resource.getRelativePath();
                rightResources.put(relativePath, resource);
            }
        }
        
        return rightResources;
    }
    
    /**
     * Applies the selected comparison actions in order: "copy" copies a source under a parent
     * path, "delete" ghosts a resource, and "applyProperties" copies both property sheets from
     * source to target. Unknown actions are ignored. Default children and inheritance are set up
     * only after all actions have run.
     */
    public Response applyResourceComparison(String input) throws Exception {
        JSONArray compareChanges = new JSONArray(input);
        
        long deleteTime = System.currentTimeMillis();
        // Created resources are finished after the loop, so later copies in the same request can
        // still refer to the parent paths they need.
        Set<Resource> createdResources = new HashSet<>();
        Set<String> deletedPaths = new HashSet<>();
        
        for (int i = 0; i < compareChanges.length(); i++) {
            JSONObject compareChange = compareChanges.getJSONObject(i);
            String action = compareChange.getString("action");
            
            if (StringUtils.equals(action, "copy")) {
                UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
                Resource sourceResource = resourceFactory.getResourceForId(sourceId);
                String parentPath = compareChange.getString("parentPath");
                // A parent path that is not a plain resource path is looked up again within the
                // template given by "parentTemplate".
                Resource parentResource = resourceFactory.getResourceForPath(parentPath);
                if (parentResource == null) {
                    ResourceTemplate parentTemplate = getResourceTemplateFactory()
                            .getResourceTemplateForId(
                                    JSONUtilities.getUUIDFromJsonObject(compareChange, "parentTemplate"));
                    parentResource = resourceFactory.getResourceForPath(parentPath, parentTemplate);
                }
                Resource newResource = resourceFactory.createResourceFromCopy(sourceResource.getName(),
                        sourceResource, parentResource, parentResource.getResourceTemplate());
                newResource.setInheritTeam(sourceResource.isInheritTeam());
                createdResources.add(newResource);
            } else if (StringUtils.equals(action, "delete")) {
                String path = compareChange.getString("path");
                // A deletion is skipped when its path is an already deleted path or lies below one,
                // because ghosting that ancestor covers it. The loop checks every deleted path, not
                // just the first.
                boolean alreadyDeletedParent = false;
                for (String deletedPath : deletedPaths) {
                    if ((path + "/").startsWith(deletedPath + "/")) {
                        alreadyDeletedParent = true;
                    }
                }
                
                if (!alreadyDeletedParent) {
                    UUID id = JSONUtilities.getUUIDFromJsonObject(compareChange, "id");
                    Resource resource = resourceFactory.getResourceForId(id);
                    resourceFactory.deleteResource(resource, deleteTime);
                    // The path is recorded after deletion so that later entries for descendants
                    // are skipped.
                    deletedPaths.add(resource.getPath());
                }
            } else if (StringUtils.equals(action, "applyProperties")) {
                UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
                Resource sourceResource = resourceFactory.getResourceForId(sourceId);
                UUID targetId = JSONUtilities.getUUIDFromJsonObject(compareChange, "targetId");
                Resource targetResource = resourceFactory.getResourceForId(targetId);
                
                // Copy the new values, if both resources are well-formed enough to support it
                PropSheet sourcePropSheet = sourceResource.getPropSheet();
                PropSheet targetPropSheet = targetResource.getPropSheet();
                // Each sheet pair is copied only when both sides have that sheet. A target without
                // a role sheet keeps its own values.
                if (sourcePropSheet != null && targetPropSheet != null) {
                    targetPropSheet.setPropValues(sourcePropSheet);
                }
                PropSheet sourceRolePropSheet = sourceResource.getPropertiesForRole();
                PropSheet targetRolePropSheet = targetResource.getPropertiesForRole();
                if (sourceRolePropSheet != null && targetRolePropSheet != null) {
                    targetRolePropSheet.setPropValues(sourceRolePropSheet);
                }
            }
        }
        
        for (Resource res : createdResources) {
            res.createDefaultChildren();
            if (res.isInheritTeam()) {
                res.applyInheritance();
            }
        }
        
        return Response.ok().build();
    }

    /**
     * Lets the security base class resolve secured objects by id through the resource factory.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return resourceFactory.getResourceForId(id);
    }
    
    /**
     * Resolves a resource, optionally within a template or blueprint. The template parameter takes
     * precedence, and the application is only attached to a blueprint.
     */
    public Resource getResourceForParams(ResourceParam resourceParam,
            ResourceTemplateParam templateParam,
            ResourceTemplateParam blueprintParam,
            ApplicationParam appParam) {
        if (resourceParam == null) {
            throw new TranslatableException("A valid resourceParam was not provided");
        }
        
        if (templateParam != null) {
            resourceParam.setTemplateParam(templateParam);
        }
        else if (blueprintParam != null) {
            if (appParam != null) {
                blueprintParam.setApplication(appParam.getValue());
            }
            resourceParam.setTemplateParam(blueprintParam);
        }
        
        return resourceParam.getValue();
    }

    /**
     * Compares two resource trees, both may be transient or one may be transient.
     *
     * Takes two maps of strings to resources, where the string key is the path of the resource relative to
     * the root of the tree. This path will be used to determine if resources map to one another, and only
     * relative paths are returned.
     *
     * @param leftResources Map of paths to resources
     * @param rightResources Map of paths to resources
     */
    public JSONArray compareResources(Map<String, ? extends ResourceBase<?>> leftResources,
            Map<String, ? extends ResourceBase<?>> rightResources) throws Exception {
        
        // Get set of all unique paths among the resources
        Set<String> allPathSet = new HashSet<String>(leftResources.keySet());
        // The union of paths means every resource on either side appears exactly once in the
        // output.
        allPathSet.addAll(rightResources.keySet());
        List<String> allPaths = new ArrayList<String>(allPathSet);
        
        // Sort the paths
        Collections.sort(allPaths, new Comparator<String>() {
            // Sorting ignoring case puts a path before every path that extends it, so "/a" is
            // handled before "/a/b" and the parent node exists when its child looks it up. The
            // root "" sorts first.
            @Override
            public int compare(String o1, String o2) {
                int result = 0;
                if (o1 != null && o2 != null) {
                    result = o1.toLowerCase().compareTo(o2.toLowerCase());
                }
                return result;
            }
        });
        
        JSONArray result = new JSONArray();
        // All resources present on the left or right by path will be returned in tree order.
        Map<String, JSONObject> pathToJSONObject = new HashMap<String, JSONObject>();
        for (String path : allPaths) {
            // The change type starts as EQUIVALENT and is then overridden in order: a property
            // difference, then one-sided presence, then a definition-type mismatch.
            String pathChangeType = PathChangeType.EQUIVALENT;
            // Retrieve the left and right resources, for this path
            ResourceBase<?> left = leftResources.get(path);
            ResourceBase<?> right = rightResources.get(path);
            
            // First compare the property sheets of the resources.
            List<PropSheet> leftPropSheets = new ArrayList<PropSheet>();
            List<PropSheet> rightPropSheets = new ArrayList<PropSheet>();
            // Each side contributes its role sheet and then its own sheet, in that order, so the
            // diff report compares them pairwise.
            if (left != null) {
                leftPropSheets.add(left.getPropertiesForRole());
                leftPropSheets.add(left.getPropSheet());
            }
            if (right != null) {
                rightPropSheets.add(right.getPropertiesForRole());
                rightPropSheets.add(right.getPropSheet());
            }
            PropSheetDiffReport propSheetDiffReport = new PropSheetDiffReport(leftPropSheets, rightPropSheets);
            
            if (!propSheetDiffReport.arePropSheetsEquivalent()) {
                pathChangeType = PathChangeType.PROPERTY_DIFFERENCE;
            }

            // Then add the state,  whether the resource is found only on the left or right.
            if (left == null) {
                pathChangeType = PathChangeType.RIGHT_ONLY;
            } else if (right == null) {
                pathChangeType = PathChangeType.LEFT_ONLY;
            } else if (!propSheetDiffReport.doPropDefTypesMatch()) {
                // Only reached when both sides exist; a definition mismatch outranks a plain value
                // difference.
                pathChangeType = PathChangeType.PROP_DEF_MISMATCH;
            }
            // Create the new json object for this resource.
            JSONObject pathJson = new JSONObject();
            JSONArray childrenJson = new JSONArray();
            pathJson.put("path", path);
            pathJson.put("pathChangeType", pathChangeType);
            pathJson.put("propertyComparison", propSheetDiffReport.toJSON());
            pathJson.put("children", childrenJson);
            
            // A missing side goes through toJSON with null, and transient resources are serialized
            // by their factory.
            if (left instanceof Resource || left == null) {
                pathJson.put("leftResource",
                        toJSON((Resource)left, JSONOutputType.BASIC, JSONOutputType.LINKED));
            } else {
                pathJson.put("leftResource",
                        getTransientResourceFactory().getJson((TransientResource)left));
            }
            if (right instanceof Resource || right == null) {
                pathJson.put("rightResource",
                        toJSON((Resource)right, JSONOutputType.BASIC, JSONOutputType.LINKED));
            } else {
                pathJson.put("rightResource",
                        getTransientResourceFactory().getJson((TransientResource)right));
            }
            
            if (!path.isEmpty()) {
                // If the path is not blank, then find the parent and add this object to its children.
                int lastSlashStart = path.lastIndexOf("/");
                // The parent path is everything before the last '/'. For "/a/b" that is "/a", and
                // for "/a" it is the root "".
                String parentPath = path.substring(0, lastSlashStart);
                JSONObject parentObject = pathToJSONObject.get(parentPath);
                JSONArray parentChildren = parentObject.getJSONArray("children");
                parentChildren.put(pathJson);
                
                // Propagate any non-equivalent children up to all ancestors.
                if (!pathChangeType.equals(PathChangeType.EQUIVALENT)) {
                    // Walks up from the parent to the root and marks every EQUIVALENT ancestor
                    // CHILDREN_CHANGED. Ancestors that already carry their own change type keep
                    // it.
                    String curPath = parentPath;
                    boolean done = false;
                    while (!done) {
                        JSONObject curObj = pathToJSONObject.get(curPath);
                        String curChangeType = curObj.getString("pathChangeType");

                        // Propagate CHILDREN_CHANGED to ancestor folders which have no changes.
                        if (curChangeType.equals(PathChangeType.EQUIVALENT)) {
                            curObj.put("pathChangeType", PathChangeType.CHILDREN_CHANGED);
                        }
                        
                        if (curPath.isEmpty()) {
                            done = true;
                        }
                        else {
                            curPath = curPath.substring(0, curPath.lastIndexOf("/"));
                        }
                    }
                }
                
                pathToJSONObject.put(path, pathJson);
            } else {
                // If the path is blank this is the root and should be added to the result list.
                pathToJSONObject.put("", pathJson);
                // Only the root becomes a top-level entry of the result; all other paths are
                // nested under it through "children".
                result.put(pathJson);
            }
        }

        return result;
    }

    /**
     * Tries the id as a resource first. If that lookup throws IllegalArgumentException, the id is
     * taken as a template, and read permission on the template's resource is checked before its
     * tree is used.
     */
    private Map<String, ? extends ResourceBase<?>> getResourceTreeMap(UUID leftId) {
        Resource resource = null;
        ResourceTemplate resourceTemplate = null;
        try {
            resource = resourceFactory.getResourceForId(leftId);
        }
        catch (IllegalArgumentException e) {
            // Resource lookup failed, so look for a resource template
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(leftId);
            resource = resourceTemplate.getResource();
            resource.assertRead();
        }
        // The map holds paths relative to the root's own path. The template is null for a plain
        // resource.
        return resource.getChildPathToResourceTreeMap(true, true, resource.getPath(), resourceTemplate);
    }

    /**
     * These getters resolve their factory on every call through FactoryLookup; only the tag
     * factory and tag resource are the injected instances.
     */
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private TransientResourceFactory getTransientResourceFactory() {
        return FactoryLookup.getTransientResourceFactory();
    }
    
    private TagFactory getTagFactory() {
        return tagFactory;
    }
    
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }

    /**
     * Returns the injected tag resource used for all tag JSON and tag imports. Subclasses can
     * override it.
     */
    protected TagResource getTagResource(){
        return tagResource;
    }
    
    /**
     * Creates the updater for batch saves and tree imports in one place, which subclasses can
     * override, for example to supply a test double.
     */
    protected ResourceBatchUpdater createResourceBatchUpdater(Resource base, JSONArray input, ResourceTemplate template) {
        return new ResourceBatchUpdater(base, input, template);
    }
}
