/*
 * Copies the child structure of a resource template, and of all its ancestor templates, onto a
 * destination resource. It either fills an existing resource (sync) or first copies the template
 * root under the destination (create). Callers set up one instance through the chained with*
 * setters and then call sync or create once; a second completed run throws. The run builds
 * path-sorted TreeMaps of the template and destination subtrees, then walks the template tree
 * depth first: syncResourceWithTemplateList adds tags and picks qualifying direct template
 * children, and syncChildrenWithTemplate finds or creates the matching destination children and
 * recurses into them. The destination map and a per-path cache of team role mappings are shared
 * state, updated as resources are created, so later lookups see earlier creations.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class is responsible for syncing children from a set of resource templates to a resource.
 * This may be called upon resource creation or sync.
 */
public class TemplateSyncher {

    private static final Logger log = Logger.getLogger(TemplateSyncher.class);

    /**
     * System property names read by the shouldCache methods; each value goes through
     * Boolean.parseBoolean, so anything but a case-insensitive "true" counts as false.
     */
    static final String precacheTemplatePropSheets = "com.torrotix.ds.subsys.resource.domain.PrecacheTemplatePropSheets";
    static final String forcePrecacheTemplatePropSheets = "com.torrotix.ds.subsys.resource.domain.PrecacheTemplatePropSheetsOnNewTree";
    static final String precacheResourcePropSheets = "com.torrotix.ds.subsys.resource.domain.PrecacheResourcePropSheets";

    /**
     * Resource that template children are copied into; for create it is the parent of the new base
     * resource and must pass assertCanAddTo.
     */
    protected Resource destination;
    protected ResourceTemplate resourceTemplate;
    /**
     * Shared resolver for property references in names, iteration counts and copied property
     * values; syncChildrenWithTemplate replaces its extra properties for each created copy.
     */
    protected PropertyContext propertyContext = PropertyContext.create();
    /**
     * Base values for the "#" scope; withIterationProperties copies entries in, so later changes
     * to the caller's map have no effect here.
     */
    protected Map<String, String> iterationProperties = new HashMap<String, String>();

    protected String resName;

    /**
     * Set only when execute reaches its end, so an early return or an exception leaves it false.
     */
    protected boolean beenRun;
    /**
     * Ancestor templates plus resourceTemplate itself; a template child is synced only when its
     * own template is in this set.
     */
    protected Set<ResourceTemplate> fullTemplateList;
    /**
     * Both maps are keyed by full path, and the TreeMap ordering is what lets getDescendantsMap
     * take a subtree as a key range. Only the destination map grows during a run, as new children
     * are created.
     */
    protected TreeMap<String, Resource> templatePathToResourceMap;
    protected TreeMap<String, Resource> destinationPathToResourceMap;

    //map is (path -> (team -> list of roles))
    protected Map<String, Map<TeamSpace, List<SecurityResourceRole>>> resourcePathToSecurityMappings =
                                                                        new HashMap<String, Map<TeamSpace, List<SecurityResourceRole>>>();
    /**
     * Resources already cleared by assertCanAddTo, so the permission check runs once per resource.
     */
    protected Set<Resource> canAddTo = new HashSet<Resource>();

    private final ResourceFactory resourceFactory;

    public TemplateSyncher() {
        // Resolved through the overridable getResourceFactory during construction, so an override
        // runs before any subclass field initializers.
        resourceFactory = getResourceFactory();
    }

    synchronized public TemplateSyncher withDestinationResource(Resource destination) {
        this.destination = destination;
        return this;
    }

    synchronized public TemplateSyncher withResourceTemplate(ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
        return this;
    }

    synchronized public TemplateSyncher withPropertyContext(PropertyContext propertyContext) {
        this.propertyContext = propertyContext;
        return this;
    }

    synchronized public TemplateSyncher withIterationProperties(Map<String, String> props) {
        this.iterationProperties.clear();
        // Copies the entries rather than keeping the caller's map; a null map makes putAll throw.
        this.iterationProperties.putAll(props);
        return this;
    }

    synchronized public TemplateSyncher withNewResourceName(String resName) {
        this.resName = resName;
        return this;
    }

    /**
     * Sync destination resource with structure from template.
     * @return true if the resource was modified
     */
    public boolean sync() {
        // Returns false when no template in the chain has children, or when nothing needed adding.
        return execute(false);
    }

    /**
     * Create a new resource and sync with template structure.
     */
    public void create() {
        // If no template in the chain has children, execute returns before the base resource is
        // copied, so nothing is created.
        execute(true);
    }

    synchronized private boolean execute(boolean createBaseResource) {
        boolean modified = false;
        // Checked first, so a second completed run fails before any state is touched.
        if (beenRun) {
            throw new IllegalStateException("Template Syncher has already been used");
        }

        if (createBaseResource) {
            // Runs before the switch to the system user, so the Manage Children check applies to
            // the calling user; sync skips this check.
            assertCanAddTo(destination);
        }

        // The calling user is saved and the system user is installed for all lookups and copies;
        // the finally block restores the caller even if a step throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // A HashSet, because it is only used for membership tests while walking the template
            // tree.
            fullTemplateList = new HashSet<ResourceTemplate>(resourceTemplate.getAllAncestorTemplatesAndSelf());

            //Quick check to see if there are any children to sync at all
            Resource templateRootResource = resourceTemplate.getResource();
            boolean foundResourcesToSync = false;
            // Stops at the first template whose children on the template root are non-empty; if
            // none has any, no map is built.
            for (ResourceTemplate template : fullTemplateList) {
                if (templateRootResource.getChildren(template).size() > 0) {
                    foundResourcesToSync = true;
                    break;
                }
            }
            if (!foundResourcesToSync) {
                if (log.isDebugEnabled()) {
                    log.debug("Not syncing because resource template \""
                               + resourceTemplate.getName()
                               + "\" and all parent templates do not contain "
                               + "resources.");
                }
                // Returns before beenRun is set and before any map is built.
                return modified;
            }

            // The second argument turns on prop sheet precaching, as chosen by
            // shouldCacheTemplatePropSheets.
            templatePathToResourceMap =
                templateRootResource.getChildPathToResourceTreeMap(
                                    true, shouldCacheTemplatePropSheets(createBaseResource), null, resourceTemplate);
            destinationPathToResourceMap =
                    destination.getChildPathToResourceTreeMap(
                            true, shouldCacheResourcePropSheets(), null);

            // Cache security mappings for destination resource
            Map<TeamSpace, List<SecurityResourceRole>> secMappings =
                    getSecurityMappingsForResource(destination, null);

            if (createBaseResource) {
                // The copy of the template root takes resName and the destination's mappings, then
                // is marked non-prototype and team-inheriting.
                Resource res = resourceFactory.createResourceFromCopy(resName, templateRootResource,
                                                                      destination, null, secMappings);
                res.setPrototype(false);
                res.setInheritTeam(true);
                String newPath = res.getPath();
                // Registering the new path in both maps lets child lookups find it, and gives
                // later security walks from its descendants a cached answer at this path.
                destinationPathToResourceMap.put(newPath, res);
                resourcePathToSecurityMappings.put(newPath, secMappings);
                syncResourceWithTemplateList(res,
                                             templateRootResource,
                                             resourceTemplate,
                                             propertyContext,
                                             iterationProperties);
                // Always true here, whatever the child sync reports.
                modified = true;
            } else {
                // For sync, only the recursive result decides the return value.
                modified |= syncResourceWithTemplateList(destination,
                                                         templateRootResource,
                                                         resourceTemplate,
                                                         propertyContext,
                                                         iterationProperties);
            }

        }
        finally {
            UserLookup.setUser(user);
        }
        beenRun = true;
        return modified;
    }

    private boolean shouldCacheResourcePropSheets() {
        return Boolean.parseBoolean(System.getProperty(precacheResourcePropSheets, "false"));
    }
    
    /**
     * On create, template sheets are precached unless the force property is set to something other
     * than true; otherwise the plain precache property decides, defaulting to false. E.g. with
     * neither property set, create gets true and sync gets false.
     */
    private boolean shouldCacheTemplatePropSheets(boolean createBaseResource) {
        if (createBaseResource) {
            if (Boolean.parseBoolean(System.getProperty(forcePrecacheTemplatePropSheets, "true"))) {
                return true;
            }
        }
        return Boolean.parseBoolean(System.getProperty(precacheTemplatePropSheets, "false"));
    }
    
    /**
     * Checks all templates from list against template and sync according to order
     * :param target: The resource to be placed into the hierarchy
     * :param template: The root template resource
     * :param baseTemplate: The base template the sync was initiated with, the one with overrides
     *        to apply
     * :param propertyContext: The context which holds overridable template and agent properties.
     * :param iterationProperties: Extra properties necessary for the "#" scope when resolving
     *        property values.
     *          
     * @return true if the resource was modified
     */
    protected boolean syncResourceWithTemplateList(Resource target,
                                                   Resource template,
                                                   ResourceTemplate baseTemplate,
                                                   PropertyContext propertyContext,
                                                   Map<String, String> iterationProperties) {
        boolean modified = false;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Syncing resource %s with templates %s",
                                    target.getPath(), fullTemplateList));
        }

        // Set difference: template tags minus the tags the target already has. Any left over are
        // added and mark the target modified. E.g. template {A, B} and target {B} add A only.
        Set<Tag> tags = new HashSet<Tag>(template.getTags());
        tags.removeAll(target.getTags());
        modified |= !tags.isEmpty();
        for (Tag tag : tags) {
            target.addTag(tag);
        }

        // Holds every descendant of the template resource at all depths; the isParentOf test below
        // keeps only direct children, and deeper ones are reached when recursion calls this method
        // for each child.
        SortedMap<String, Resource> childTemplatesPathMap =
                getDescendantsMap(template, templatePathToResourceMap);
        for (Resource templateChild : childTemplatesPathMap.values()) {
            if (template.isParentOf(templateChild)) {   // Don't include templates of descendants
                if (log.isDebugEnabled()) {
                    log.debug("Checking template on " + templateChild.getPath());
                }
                ResourceTemplate childTemplate = templateChild.getResourceTemplate();
                if (fullTemplateList.contains(childTemplate)) {
                    // Only process child if child contains a template in the template list
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("%s has a template which qualifies for " +
                                                "sync with %s", templateChild.getPath(),
                                                baseTemplate.getName()));
                    }
                    // Recursion runs through syncChildrenWithTemplate, which calls back here for
                    // each matched or created destination child, so the template tree is walked
                    // depth first.
                    modified |= syncChildrenWithTemplate(target, templateChild, baseTemplate, propertyContext, iterationProperties);
                }
            }
        }
        return modified;
    }

    /**
     * Sync given target resource with child from given template.
     *
     * @param target the resource to add children / move to to Collection
     * @param templateChild the template resource we will copy to the target
     * @param baseTemplate The base template the sync was initiated with, the one with overrides
     *        to apply
     * @param propertyContext The context which holds overridable template and agent properties.
     * @param iterationProperties Extra properties necessary for the "#" scope when resolving
     *        property values.
     *  @return true if the resource was modified
     */
    protected boolean syncChildrenWithTemplate(Resource target,
                                               Resource templateChild,
                                               ResourceTemplate baseTemplate,
                                               PropertyContext propertyContext,
                                               Map<String, String> iterationProperties) {
        boolean modified = false;
        String name = templateChild.getName();
        ResourceRole childRole = templateChild.getRole();
        // Stays null when the template child has no role, so such children take the normal branch.
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (childRole != null) {
            specialType = childRole.getSpecialType();
        }

        // If the role is special, we do not want to synch the resource, look for the child
        // by the role
        if (specialType == ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER) {
            // Placeholder children are never created or matched by name. Every destination child
            // that has an agent or agent pool and equal role properties is synced against this
            // template child; if none matches, nothing happens.
            List<Resource> matchingChildren = getMatchingAgentChildren(getChildren(target, destinationPathToResourceMap), templateChild);
            for (Resource child : matchingChildren) {
                modified |= syncResourceWithTemplateList(child, templateChild, baseTemplate,
                                                         propertyContext, iterationProperties);
            }
        }
        else {
            List<Resource> existingChildren = new ArrayList<Resource>();
            // A prototype matches by role: every direct child of the target whose role equals the
            // template child's role (both null also counts as equal) is treated as an existing
            // copy.
            if (templateChild.isPrototype()) {
                for (Resource targetChild : getChildren(target, destinationPathToResourceMap)) {
                    if (target.isParentOf(targetChild) &&
                        Objects.equals(targetChild.getRole(), childRole)) {
                        existingChildren.add(targetChild);
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Looking for %s under %s", name,
                                            target.getPath()));
                }
                // A non-prototype matches only by name, through the child path built from the
                // target's path.
                Resource child = getChildByName(target, name, destinationPathToResourceMap);
                if (child != null) {
                    existingChildren.add(child);
                }
            }

            if (existingChildren.isEmpty()) {
                //No child resource, create from copy of templateChild.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Did not find resource(s) matching %s under %s - "
                                            + "Creating now.", templateChild, target.getPath()));
                }
                // A count of zero from a prototype creates nothing and leaves modified false; a
                // non-prototype always gets one copy.
                propertyContext.setExtraProperties(iterationProperties);
                int createCount = getCreateCount(templateChild, propertyContext);
                for (int i = 1; i <= createCount; i++) {

                    // Each prototype copy gets its own map with "#" set to the 1-based copy
                    // number, layered over the inherited iteration properties; non-prototypes
                    // reuse the parent's map unchanged.
                    Map<String, String> currentIterationProperties = iterationProperties;
                    if (templateChild.isPrototype()) {
                        currentIterationProperties = new HashMap<String, String>(iterationProperties);
                        currentIterationProperties.put("#", String.valueOf(i));
                    }
                    // Reset at the top of every iteration because the recursive sync below may set
                    // other extra properties on the shared context; it must hold this copy's
                    // values before the name and property values are resolved.
                    propertyContext.setExtraProperties(currentIterationProperties);
                    String childName = propertyContext.getResolvedProperty(name);

                    // The suffix is added only when resolution left the name unchanged. E.g.
                    // prototype "web" with count 3 gives web-1, web-2 and web-3, while a name that
                    // resolves differently per copy is used as resolved.
                    if (createCount > 1 && childName.equals(name)) {
                        childName = childName + "-" + i; // Avoid name collisions when count is > 1
                    }
                    // Security mappings come from the template child if it does not inherit team,
                    // otherwise from the nearest cached or non-inheriting ancestor in the
                    // destination.
                    Resource child = resourceFactory.createResourceFromCopy(childName,
                                                                            templateChild,
                                                                            target, null,
                                                                            getSecurityMappingsForResource(target, templateChild));
                    child.setPrototype(false);
                    child.setInheritTeam(templateChild.isInheritTeam());
                    // Registered at once so that later name lookups, descendant ranges and
                    // security walks under this target see the new child.
                    destinationPathToResourceMap.put(child.getPath(), child);
                    // Resolve newly created resource's PropSheet, it must contain all values
                    // including original templates effect
                    for (PropSheet childPropSheet : child.getPropSheetGroup().getPropSheetSet()) {
                        resolveTemplateProperties(childPropSheet);
                    }
                    // The child's own result is ignored, since creating it already counts as a
                    // modification.
                    syncResourceWithTemplateList(child, templateChild, baseTemplate,
                                                 propertyContext, currentIterationProperties);
                    modified = true;
                }
            }
            else {
                // Existing matches are synced with the unchanged iteration properties; no "#"
                // value is added for them.
                for (Resource child : existingChildren) {
                    modified |= syncResourceWithTemplateList(child, templateChild, baseTemplate,
                                                             propertyContext, iterationProperties);
                }
            }
        }

        return modified;
    }

    /**
     * Overwrites each value in the sheet with its resolved form, using the field propertyContext;
     * execute passes that same object down, so it holds the extra properties set for the current
     * copy.
     */
    protected void resolveTemplateProperties(PropSheet propSheet) {
        for (PropValue propValue : propSheet.getPropValueList()) {
            String resolvedProp = propertyContext.getResolvedProperty(propValue.getValue(), false, false);
            propValue.setValue(resolvedProp);
        }
    }

    /**
     * Looks up a child with a given name under a particular parent
     * @param parent
     * @param childName
     * @return The resource belonging to the parent with the given name, null if not found
     */
    private Resource getChildByName(Resource parent, String childName, TreeMap<String, Resource> map) {
        // Exact path lookup, so a child is found only if its path is already in the given map.
        String childPath = parent.getChildPath(childName);
        return map.get(childPath);
    }

    /**
     * Looks up children of resource from map.
     * @param resource
     * @return collection of children
     */
    private Collection<Resource> getChildren(Resource resource, TreeMap<String, Resource> origMap) {
        // Copies the direct children into a new set, so puts into the map while children are
        // created do not disturb callers iterating the result; set order is unspecified.
        Set<Resource> resources = new HashSet<Resource>();
        SortedMap<String, Resource> descendants = getDescendantsMap(resource, origMap);
        for (String path : descendants.keySet()) {
            // The descendant range includes grandchildren; only paths whose parent is this
            // resource are kept.
            if (resource.isParentOf(path)) {
                resources.add(descendants.get(path));
            }
        }
        return resources;
    }

    /**
     * Lookup from map all entries that are descendants.
     *
     * @param resource
     * @return sorted map of descendants
     */
    private SortedMap<String, Resource> getDescendantsMap(Resource resource, TreeMap<String, Resource> origMap) {
        String resPath = resource.getPath();
        // This assumes that all descendants will be in the range of path/ and path0.  That will
        // always give all descendants if they do not skip levels
        SortedMap<String, Resource> descendants = origMap.subMap(resPath + "/", resPath + "0");
        return descendants;
    }

    /**
     * Returns the team-to-roles mappings a new child should get. A non-inheriting template
     * supplies its own mappings directly, without caching. Otherwise the walk climbs from resource
     * through destinationPathToResourceMap until it reaches a cached path, a resource that does
     * not inherit team, or a parent that is not in the map.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getSecurityMappingsForResource(Resource resource, Resource template) {
        List<Resource> resourceToSetSecMappingsFor = new ArrayList<Resource>();
        Resource currentResource = resource;
        Map<TeamSpace, List<SecurityResourceRole>> result = null;

        // If the template passed in does not inherit permissions from its parent, return the permissions for the template
        if (template != null && !template.isInheritTeam()) {
            result = getResourceFactory().getTeamRoleMappings(template.getSecurityResource());
        }
        while (result == null) {
            String path = currentResource.getPath();
            String parentPath = currentResource.getParentPath();
            result = resourcePathToSecurityMappings.get(path);
            if (!currentResource.isInheritTeam()) {
                break;
            }
            else {
                Resource nextResource = destinationPathToResourceMap.get(parentPath);
                // If the resource does not exist or the yet to be created resource does not exist, break with the latest result
                if (nextResource == null) {
                    break;
                }
                else {
                    currentResource = nextResource;
                }
            }
            // Each parent the walk moves to is remembered, so the fetched result can be cached
            // under it too.
            resourceToSetSecMappingsFor.add(currentResource);
        }
        // Get permissions for the first resource that fully inherits its permissions from a parent
        // (or the destination resource if none of them fully inherit) and store these permissions
        // on the passed in resource plus all resources along the way which affect the permission mappings
        if (result == null) {
            result = getResourceFactory().getTeamRoleMappings(currentResource.getSecurityResource());
            resourcePathToSecurityMappings.put(currentResource.getPath(), result);
            for (Resource res :resourceToSetSecMappingsFor) {
                resourcePathToSecurityMappings.put(res.getPath(), result);
            }
        }
        return result;
    }

    //Check to see if we already know we can manage the children of the passed in resource
    private void assertCanAddTo(Resource resource) {
        if (!canAddTo.contains(resource)) {
            // Admins are recorded without a check; anyone else goes through assertAction, which
            // throws if the action is not allowed, so a resource is recorded only after it passes.
            if (UserLookup.isAdmin(UserLookup.getUser())) {
                canAddTo.add(resource);
            }
            else {
                // will throw an exception if operation is not permitted.
                resource.assertAction("Manage Children");
                canAddTo.add(resource);
            }
        }
    }

    /**
     * Base prototype creation count on property
     * @param template
     * @param propertyContext : context for if the createCount is a property.
     * @return
     */
    private int getCreateCount(Resource template, PropertyContext propertyContext) {
        // Non-prototypes always yield 1. For a prototype the iteration setting is resolved through
        // the context and parsed: "3" gives 3 and "0" gives 0, which creates nothing. A
        // non-integer or negative value throws a RuntimeException that ends the whole run.
        int createCount = 1;
        if (template.isPrototype()) {
            String name = template.getName();
            String createCountString = template.getPrototypeIterations();
            createCountString = propertyContext.getResolvedProperty(createCountString);
            try {
                createCount = Integer.parseInt(createCountString);
            }
            catch (NumberFormatException e) {
                throw new RuntimeException(
                        "Prototype iteration count on " + name + " was not a valid integer: " + createCountString);
            }
            if (createCount < 0) {
                throw new RuntimeException(
                        "Prototype iteration count on " + name + " was negative: " + createCount);
            }
        }
        return createCount;
    }

    /**
     *
     * Return the correct agent children given the placeholder argument.
     * @param targetChildren : This is the set of children that we are comparing agent children against.
     * @param templateChild : This is the child that was found.
     * @return
     */
    private List<Resource> getMatchingAgentChildren(Collection<Resource> targetChildren,
                                    Resource templateChild) {

        List<Resource> agentChildren = new ArrayList<Resource>();

        for (Resource child : targetChildren) {
            // Only children bound to an agent or an agent pool can match a placeholder.
            if (child.getAgent() == null && child.getAgentPool() == null) {
                continue;
            }

            PropSheet childRoleProperties = child.getPropertiesForRole();
            // A missing role sheet on either side compares as an empty map.
            PropSheet templateRoleProperties = templateChild.getPropertiesForRole();
            Map<String, String> childProperties = new HashMap<String, String>();
            Map<String, String> templateProperties = new HashMap<String, String>();
            if (childRoleProperties != null) {
                childProperties = childRoleProperties.getPropMap();
            }
            if (templateRoleProperties != null) {
                templateProperties = templateRoleProperties.getPropMap();
                // This property is agent dependent and should be ignored when calculating if two
                // resources are the same type of agent resource.
                templateProperties.remove("agentNamePatterns");
            }
            if (log.isTraceEnabled()) {
                log.trace("Target props: " + childProperties);
                log.trace("Child props: " + templateProperties);
            }
            // A match requires identical role property maps after that removal. E.g. template
            // {agentNamePatterns, port=80} matches a child whose only role property is port=80.
            if (childProperties.equals(templateProperties)) {
                agentChildren.add(child);
            }
        }
        return agentChildren;
    }

    /**
     * Overridable source of the ResourceFactory; getSecurityMappingsForResource also calls it
     * directly instead of using the field.
     */
    protected ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

}
