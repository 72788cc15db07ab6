/*
 * Persists and queries deployable components and their versions through the Hibernate session
 * inherited from DatabaseFactory, and treats a component as deleted when its ghostedDate is
 * non-zero instead of removing its row. Every create path first rejects a duplicate name, then
 * saves the Component so it gets an id, then saves one ComponentVersionIntegrationRecord and one
 * VFSRepoRecord keyed by that id. Copying a component clones its non-template processes, rewires
 * the process references inside their activity graphs, and then copies property definitions,
 * property values and config templates. Queries over long id lists run in batches of 500 ids.
 * Deletion checks permissions and application usage, clears triggers, inventory, artifacts and
 * processes, ghosts the component and then force-deletes its resources.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuredCollectionFilter;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecReportComponent;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.UUIDCharType;

public class ComponentFactory extends DatabaseFactory implements SecurableFactory {
    private static final Logger log = Logger.getLogger(ComponentFactory.class);
    
    private final ResourceFactory resourceFactory;
    private final ComponentProcessFactory componentProcessFactory;
    private final ApplicationFactory applicationFactory;
    private final ConfigTemplateFactory configTemplateFactory;
    private final VersionFactory versionFactory;
    private final PipelineFactory pipelineFactory;
    private final ResourceTypeFactory resourceTypeFactory;
    /**
     * Finds components bound to a component template or to one of its versions; it is built with
     * this factory, so its lookups go back through this class.
     */
    private final TemplateEntityRetriever<ComponentTemplate, Component> templateEntityRetriever;
    
    public ComponentFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            ResourceFactory resourceFactory, ComponentProcessFactory componentProcessFactory,
            ApplicationFactory applicationFactory, ConfigTemplateFactory configTemplateFactory,
            VersionFactory versionFactory, PipelineFactory pipelineFactory,
            ResourceTypeFactory resourceTypeFactory) {
        
        // The security resource and team factories go to DatabaseFactory, which supplies the
        // session, the criteria helpers and the entity lookups used throughout this class.
        super(securityResourceFactory, teamFactory);
        
        this.resourceFactory = resourceFactory;
        // Each getClass() call dereferences the dependency just stored, so a null argument fails
        // here with a NullPointerException instead of failing later inside some query method.
        this.resourceFactory.getClass();
        this.componentProcessFactory = componentProcessFactory;
        this.componentProcessFactory.getClass();
        this.applicationFactory = applicationFactory;
        this.applicationFactory.getClass();
        this.configTemplateFactory = configTemplateFactory;
        this.configTemplateFactory.getClass();
        this.versionFactory = versionFactory;
        this.versionFactory.getClass();
        this.pipelineFactory = pipelineFactory;
        this.pipelineFactory.getClass();
        this.resourceTypeFactory = resourceTypeFactory;
        this.resourceTypeFactory.getClass();
        
        templateEntityRetriever = new TemplateEntityRetriever<ComponentTemplate, Component>(
                Component.class, this);
    }
    
    /**
     * Builds a new component named name that takes the given source config and security resource
     * but copies the source's template binding, tags, processes, property definitions, property
     * values and config templates. Throws TranslatableException when a non-ghosted component
     * already has the name.
     */
    public Component createComponentFromCopy(String name, Component source, SourceConfigPlugin sourceConfigPlugin,
            Map<String, String> sourceConfigProperties, SecurityResource resource) {  
    	if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }

    	
        ComponentTemplate componentTemplate = source.getComponentTemplate();
        
        Component result;
        // A source built from a template gives the copy the same template; otherwise the copy is a
        // plain component with no template.
        if (componentTemplate != null) {
        	result = new Component(name, componentTemplate, sourceConfigPlugin, sourceConfigProperties, resource);
		}
        else {
        	result = new Component(name, sourceConfigPlugin, sourceConfigProperties, resource);
        }
        // Make sure the property sheets exist on the new component
        result.getCustomPropSheet(); 
        // Reading both sheets makes them exist before save, so copyComponentProperties later has
        // target sheets to add values to.
        result.getTemplatePropSheet();
        
        // The copy is given the collection the source's getTags returns.
        result.setTags(source.getTags());
        
        // The save must come first: both records below are keyed by result.getId(), which the
        // saved component provides.
        getSession().save(result);
        
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        
        getSession().save(lockRec);
        getSession().save(vfsRec);
        
        // Processes are copied while the component is in the session, so the new processes can
        // reference the saved component.
        copyComponentProcesses(result, source);

        // Copy Config Templates and PropDefs after the component processes
        copyComponentProperties(result, source);
        
        return result;
    }
    
    /**
     * Copies only the direct PropDefs and PropValues of the source, not any it inherits, into the
     * matching sheets of the target. Each PropDef copy is built against the target's sheet
     * definition so it is owned by the target, not the source.
     */
    private void copyComponentProperties(Component target, Component source) {
        // PropDefs
        PropSheetDef environmentPropSheetDef = target.getEnvironmentPropSheetDef();
        PropSheetDef copyEnvironmentPropSheetDef = source.getEnvironmentPropSheetDef();
        for (PropDef propDef : copyEnvironmentPropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(environmentPropSheetDef, propDef);
            environmentPropSheetDef.addPropDef(propDefCopy);
        }

        PropSheetDef versionPropSheetDef = target.getVersionPropSheetDef();
        PropSheetDef copyVersionPropSheetDef = source.getVersionPropSheetDef();
        for (PropDef propDef : copyVersionPropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(versionPropSheetDef, propDef);
            versionPropSheetDef.addPropDef(propDefCopy);
        }
        
        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        PropSheetDef copyResourcePropSheetDef = source.getResourcePropSheetDef();
        for (PropDef propDef : copyResourcePropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(resourcePropSheetDef, propDef);
            resourcePropSheetDef.addPropDef(propDefCopy);
        }
        
        // PropValues
        
        PropSheet customPropSheet = target.getCustomPropSheet();
        PropSheet copyCustomPropSheet = source.getCustomPropSheet();
        for (PropValue propValue : copyCustomPropSheet.getDirectPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            customPropSheet.addPropValue(propValueCopy);
        }
        
        PropSheet templatePropSheet = target.getTemplatePropSheet();
        PropSheet copyTemplatePropSheet = source.getTemplatePropSheet();
        for (PropValue propValue : copyTemplatePropSheet.getDirectPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            templatePropSheet.addPropValue(propValueCopy);
        }
        
        // Config Templates
        List<ConfigTemplate> copyConfigTemplates = configTemplateFactory.getConfigTemplatesForComponent(source);
        // Config templates are recreated on the target from name and data only, through the config
        // template factory rather than by cloning the source objects.
        for (ConfigTemplate configTemplate : copyConfigTemplates) {
            configTemplateFactory.createConfigTemplate(target, configTemplate.getName(), configTemplate.getData()); 
        }
    }
    
    /**
     * Clones each source process that was not installed from a component template, then rewrites
     * the run-process activities inside every process of the target. Template-installed processes
     * are not copied, so references to them cannot be remapped and keep their configured id.
     */
    private void copyComponentProcesses(Component target, Component source) {
        List<ComponentProcess> sourceProcesses = source.getComponentProcessList();
        
        // Deep copy processes that aren't installed from a template and maintain a map of
        // the source process id to source process
        Map<UUID, ComponentProcess> sourceProcessMap = new HashMap<UUID, ComponentProcess>();
        // An IdentityHashMap keyed by the source process object; lookups work because
        // updateComponentReferencesInProcess fetches the key from sourceProcessMap, so it is the
        // same instance that was put here.
        Map<ComponentProcess, ComponentProcess> newProcessMap = new IdentityHashMap<ComponentProcess, ComponentProcess>();
        for (ComponentProcess process : sourceProcesses) {
            if (process.getComponentTemplateId() == null) {
                ComponentProcess newProcess = componentProcessFactory.createComponentProcess(target, process);
                sourceProcessMap.put(process.getId(), process);
                newProcessMap.put(process, newProcess);
            }
        }
        
        // Loops over the target's whole process list, not just the new copies, so every activity
        // graph the target holds gets its references updated.
        for (ComponentProcess process : target.getComponentProcessList()) {
            updateComponentReferencesInProcess(process, sourceProcessMap, newProcessMap);
        }
    }
    
    /**
     * Points every RunComponentProcessActivity in the process's activity graph at the owning
     * component and, where possible, at the copied process. Example: source process A with id X is
     * copied to A'; an activity configured with X maps X to A through sourceProcessMap, then A to
     * A' through newProcessMap, and gets A''s id.
     */
    private void updateComponentReferencesInProcess(ComponentProcess target, 
            Map<UUID, ComponentProcess> sourceProcessMap, Map<ComponentProcess, ComponentProcess> newProcessMap) {
        Activity rootActivity = target.getActivityGraph().getRootActivity();
        Component component = target.getComponent();
        
        // Update the component and process references in the copied activity graph
        if (rootActivity != null && component != null) {
            for (Activity activity : rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class)) {
                RunComponentProcessActivity componentProcessActivity = (RunComponentProcessActivity) activity; 
                componentProcessActivity.setComponentId(component.getId());
                
                UUID processId = componentProcessActivity.getConfiguredComponentProcessId();
                ComponentProcess newProcess = null;
                // With no configured id, the process is looked up by the activity's latest version
                // name on the target component instead.
                if (processId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not find process ID associated with component process when" + 
                                "copying a component. Attempt to lookup by name instead");
                    }
                    
                    String processName = componentProcessActivity.getComponentProcessLatestVersionName();
                    newProcess = componentProcessFactory.getComponentProcessForName(target.getComponent(), processName);
                }
                else {
                    ComponentProcess oldComponentProcess = sourceProcessMap.get(processId);
                    newProcess = newProcessMap.get(oldComponentProcess);
                }
                
                // When neither the id map nor the name lookup finds a process, the activity keeps
                // its old process id; only its component id has changed.
                if (newProcess != null) {
                    componentProcessActivity.setComponentProcessId(newProcess.getId());
                }
            }
        }
    }
    
    /**
     * Only non-ghosted components count, so a name held only by a ghosted component is free for
     * reuse.
     */
    public boolean componentExists(String name) {
        return getComponentForName(name) != null;
    }

    /**
     * @param name The name of the component.
     * @return The component for the name.  null if not found.
     */
    public Component getComponentForName(String name) {
        return (Component) getUnghostedEntityForName(Component.class, name);
    }
    
    /**
     * Returns every version of the component, archived ones included, newest first.
     */
    public List<Version> getVersionsForComponent(Component component) {
        return getVersionsForComponent(component, 0);
    }
    
    /**
     * A numResults of 0 or less means no limit.
     */
    public List<Version> getVersionsForComponent(Component component, int numResults) {
        return getVersionsForComponent(component, true, numResults);
    }

    /**
     * Versions are ordered newest first by dateCreated; setMaxResults therefore keeps the most
     * recent numResults.
     */
    public List<Version> getVersionsForComponent(Component component, boolean includeArchived, int numResults) {
        Criteria criteria = getSession().createCriteria(Version.class);
        if (numResults > 0) {
            criteria.setMaxResults(numResults);
        }
        if (!includeArchived) {
            criteria.add(Restrictions.eq("archived", false));
        }
        criteria.add(Restrictions.eq("component", component));
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }

    /**
     * The name is used as a case-insensitive LIKE pattern as given, so the caller supplies any
     * wildcards; archived and importing versions are included.
     */
    public List<Version> getVersionsForComponentLikeName(Component component, String name) {
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("component", component));
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }
    
    /**
     * Available here means neither archived nor still importing; the list is newest first.
     */
    public List<Version> getAvailableVersionsForComponent(Component component) {

        Query<Version> query = getSession().createQuery(
                "from Version where"
                + "    component.id = :componentId"
                + "   and archived = false"
                + "   and importing = false"
                + " order by dateCreated desc",
                Version.class);
        query.setParameter("componentId", component.getId());
        
        return query.getResultList();
    }
    
    /**
     * Lowercases the pattern with Locale.ROOT so it compares against lower(name) the same way
     * whatever the server locale; wildcards come from the caller.
     */
    public List<Version> getAvailableVersionsForComponentNameLike(Component component, String name) {

        Query<Version> query = getSession().createQuery(
                "from Version where "
                + "   component.id = :componentId "
                + "   and archived = false "
                + "   and importing = false "
                + "   and lower(name) like :name "
                + " order by dateCreated desc ", 
                Version.class);
        query.setParameter("componentId", component.getId());
        query.setParameter("name", name.toLowerCase(Locale.ROOT));
        return query.getResultList();
    }
    
    /**
     * Returns null when no version has the name; uniqueResult throws if more than one row matches.
     */
    public Version getVersionForComponentAndName(Component component, String name) {
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Restrictions.eq("name", name));
        return (Version) criteria.uniqueResult();
    }

    /**
     * The UPGRADE lock makes the select take a pessimistic write lock on the row, so concurrent
     * transactions locking the same version wait until this transaction ends.
     */
    public Version getLockedVersionForComponentAndName(Component component, String name) {
        Query<Version> query = getSession().createQuery(
                "SELECT v FROM Version v WHERE component = :component AND name = :name",
                Version.class);
        
        query.setLockOptions(LockOptions.UPGRADE);
        query.setParameter("component", component);
        query.setParameter("name", name);
        return query.uniqueResult();
    }
    
    /**
     * @param component The component whose versions are searched
     * @param status The status the versions must have
     * @return the list of versions that have the specified status
     */
    public List<Version> getVersionForComponentWithStatus(Component component, Status status) {
        // Subquery selecting the ids of versions that carry a VersionStatus with this status name;
        // the outer query keeps those belonging to the component.
        DetachedCriteria versionIdCriteria = DetachedCriteria.forClass(VersionStatus.class);
        versionIdCriteria.add(Restrictions.eq("statusName", status.getName()));
        versionIdCriteria.setProjection(Property.forName("componentVersion"));
        
        Criteria criteria2 = getSession().createCriteria(Version.class);
        criteria2.add(Restrictions.eq("component", component));
        criteria2.add(Property.forName("id").in(versionIdCriteria));
        
        return criteria2.list();
    }
    
    /**
     * Same status subquery as above, narrowed to versions that are neither archived nor importing;
     * newest first with one result, so it returns the latest match or null.
     */
    public Version getLatestAvailableVersionForComponentWithStatus(Component component, Status status) {
        DetachedCriteria versionIdCriteria = DetachedCriteria.forClass(VersionStatus.class);
        versionIdCriteria.add(Restrictions.eq("statusName", status.getName()));
        versionIdCriteria.setProjection(Property.forName("componentVersion"));
        
        Criteria criteria2 = getSession().createCriteria(Version.class);
        criteria2.add(Restrictions.eq("component", component));
        criteria2.add(Property.forName("id").in(versionIdCriteria));
        criteria2.add(Restrictions.eq("archived", false));
        criteria2.add(Restrictions.eq("importing", false));
        criteria2.addOrder(Order.desc("dateCreated"));
        criteria2.setMaxResults(1);
        
        return (Version) criteria2.uniqueResult();
    }


    
    /**
     * Requires the "Manage Versions" action on the owning component. Snapshot references and
     * pipeline references to the version are cleared before the row is deleted, so nothing still
     * points at it when it goes.
     */
    protected void deleteVersion(Version version) {
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        
        versionFactory.deleteSnapshotToVersionRefsForVersion(version);
        pipelineFactory.unsetVersion(version);

       getSession().delete(version);
    }
    
    public List<Component> getComponentsForTeam(TeamSpace team) {
        // Collects the security resource ids of every resource of type "Component" mapped to the
        // team; components are then matched by their resourceId.
        List<ResourceForTeam> resources = team.getResourcesForResourceType(resourceTypeFactory.getResourceTypeByName("Component"));
        List<String> idList = new ArrayList<String>();
        
        for (ResourceForTeam resource : resources) {
            idList.add(resource.getResource().getId());
        }
        
        List<Component> result = new ArrayList<Component>();
        // Takes up to 500 ids per query. removeAll drops every occurrence of the taken ids, so a
        // duplicate id later in the list is not queried twice. Example: 1,200 ids run as 500, 500
        // and 200.
        while (!idList.isEmpty()) {
            List<String> ids = new ArrayList<String>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            idList.removeAll(ids);
            
            Criteria criteria = generateCriteria(Component.class); 
            criteria.add(Restrictions.in("resourceId", ids));
            // Only non-ghosted components are returned.
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            result.addAll(criteria.list());
        }
        
        return result;
    }
    /**
     * Joins the component's tags under alias "t" and keeps non-ghosted components carrying the tag
     * with this id.
     */
    public List<Component> getComponentsForTag(Tag tag) {
    	List<Component> result = new ArrayList<Component>();
        Criteria criteria = generateCriteria(Component.class);            
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        result.addAll(criteria.list());
        return result;
    
    }
    /**
     * Loads components by id in batches of 500; ghosted components are included.
     */
    public List<Component> getManyComponents(List<UUID> ids) {
        // Query in batches of at most 500 ids
        List<Component> results = new ArrayList<Component>();
        
        // Works on a copy, so the caller's list is left unchanged by the removeAll below.
        List<UUID> idList = new ArrayList<UUID>(ids);

        while (!idList.isEmpty()) {
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            idList.removeAll(idSubList);
            
            Criteria criteria = generateCriteria(Component.class, "component");            
            criteria.add(Restrictions.in("component.id", idSubList));
            
            results.addAll(criteria.list());
        }
        
        return results;
    }
    
    /**
     * The subquery finds the newest dateCreated among the component's available versions; the
     * first row of the outer query is returned, or null when there is none.
     */
    public Version getLatestAvailableVersionForComponent(Component component) {
        Version result = null;
        
        Query<Version> query = getSession().createQuery(
                "select v from Version v where v.dateCreated = ("
                + "   select max(vCheck.dateCreated)"
                + "   from Version vCheck"
                + "   where vCheck.component.id = :componentId"
                + "   and vCheck.archived = false"
                + "   and vCheck.importing = false)"
                + " and v.component.id = :componentId"
                + " and v.archived = false"
                + " and v.importing = false",
                Version.class);
        query.setParameter("componentId", component.getId());
        List<?> results = query.list();
        
        if (!results.isEmpty()) {
            result = (Version) results.get(0);
        }
        
        return result;
    }
    
    public List<Component> getAllComponents(boolean includeGhosted) {
        List<Component> result = new ArrayList<Component>();
        
        // An administrator of the whole system asking for ghosted components gets all components unfiltered
        Criteria criteria;
        // Checked against the current user from UserLookup on every call.
        boolean isAdmin = SecurityConfiguration.getInstance()
                .isUserWithAllPermissions(UserLookup.getUser().getId());
                
        // Only a user with all permissions who asks for ghosted components gets a plain session
        // criteria instead of generateCriteria; every other caller goes through generateCriteria.
        if (isAdmin && includeGhosted) {
            criteria = getSession().createCriteria(Component.class);
        }
        else {
            criteria = generateCriteria(Component.class);
            if(!includeGhosted) {
                criteria.add(Restrictions.eq("ghostedDate", 0L));
            }
        }
        
        // Sorted by name regardless of case.
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Component> components = criteria.list();
        result.addAll(components);
        
        return result;
    }

    /**
     * Builds, per component id, a map of source import details: "status", "startTime" and
     * "endTime" of the latest finished import, "importing" when one is waiting or running, plus
     * the latest version fields. Ids with no rows get no entry. The passed list is emptied by the
     * batching loop.
     */
    public Map<UUID, Map<String, String>> getComponentDetails(List<UUID> idList) {
        Map<UUID, Map<String, String>> detailsMap = new HashMap<UUID, Map<String, String>>();

        while (!idList.isEmpty()) {
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            idList.removeAll(idSubList);

            // Finds, per component, the execution with the greatest start_time among those not
            // CANCELLED, WAITING or EXECUTING. If two such executions share that start_time, both
            // rows come back and the later one overwrites the first in the map.
            NativeQuery<Object[]> q1 = getSession().createNativeQuery(
                "select p1.component_id, p1.status, p1.start_time, end_time from {h-schema}pl_source_config_execution p1"
                + "    inner join (select component_id, max(start_time) as start_time from {h-schema}pl_source_config_execution where component_id in (:ids) "
                + "   and status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING' "
                + "  group by component_id) p2 on p1.start_time=p2.start_time and p1.component_id=p2.component_id"
                + "    and status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING'"
            );
            
            q1.addScalar("component_id", StringType.INSTANCE);
            q1.addScalar("status", StringType.INSTANCE);
            q1.addScalar("start_time", LongType.INSTANCE);
            q1.addScalar("end_time", LongType.INSTANCE);
            
            q1.setParameterList("ids", idSubList, UUIDCharType.INSTANCE);
            
            for (Object[] record : q1.list()) {
                UUID id = UUIDUtil.fromString((String)record[0]);
                
                if (!detailsMap.containsKey(id)) {
                    detailsMap.put(id, new HashMap<String, String>());
                }
                
                detailsMap.get(id).put("status", (String)record[1]);
                // String.valueOf turns a null time into the text "null" rather than leaving the
                // key out.
                detailsMap.get(id).put("startTime", String.valueOf(record[2]));
                detailsMap.get(id).put("endTime", String.valueOf(record[3]));
            }

            // Returns each component whose most recent WAITING or EXECUTING execution exists;
            // those components get "importing" set to "true", and other components have no
            // "importing" key.
            NativeQuery<String> q2 = getSession().createNativeQuery(
                "select p1.component_id from {h-schema}pl_source_config_execution p1"
                + "    inner join (select component_id, max(start_time) as start_time from {h-schema}pl_source_config_execution where component_id in (:ids) "
                + "   and (status = 'WAITING' or status = 'EXECUTING') group by component_id) p2 on p1.start_time=p2.start_time and p1.component_id=p2.component_id"
                + "    where (status = 'WAITING' or status = 'EXECUTING')"
            );
            
            q2.addScalar("component_id", StringType.INSTANCE);
            
            q2.setParameterList("ids", idSubList, UUIDCharType.INSTANCE);
            
            for (String record : q2.list()) {
                UUID id = UUIDUtil.fromString(record);
                
                if (!detailsMap.containsKey(id)) {
                    detailsMap.put(id, new HashMap<String, String>());
                }
                
                detailsMap.get(id).put("importing", "true");
            }
            
            // Adds the version fields for this batch only, so that query also stays within 500
            // ids.
            addLatestComponentVersionInfoToDetailsMap(detailsMap, idSubList);
        }
        
        return detailsMap;
    }
    
    /**
     * For each component id, finds its non-archived version with the greatest date_created and
     * records "lastDateCreated" and "versionName". "hasArtifact" is set to "true" only when
     * size_on_disk is above 0; otherwise the key is absent. Entries are created as needed, so
     * components without import rows still appear.
     */
    public void addLatestComponentVersionInfoToDetailsMap(Map<UUID, Map<String,String>> detailsMap, List<UUID> componentIds) {

        NativeQuery<Object[]> query = getSession().createNativeQuery(
                "select v1.component_id, v1.date_created, v1.name, v1.size_on_disk from {h-schema}ds_version v1 inner join "
                + "   (select component_id, max(date_created) as last_date_created from {h-schema}ds_version "        
                + "       where component_id in (:ids) and archived = 'N' "
                + "       group by component_id) "
                + "   v2 on v1.date_created=v2.last_date_created and v1.component_id=v2.component_id");

        query.addScalar("component_id", StringType.INSTANCE);
        query.addScalar("date_created", LongType.INSTANCE);
        query.addScalar("name", StringType.INSTANCE);
        query.addScalar("size_on_disk", LongType.INSTANCE);
        
        query.setParameterList("ids", componentIds, UUIDCharType.INSTANCE);

        for (Object[] record : query.list()) {
            UUID id = UUIDUtil.fromString((String)record[0]);
            Map<String, String> map = detailsMap.computeIfAbsent(id, k -> new HashMap<String, String>());
            
            map.put("lastDateCreated", String.valueOf(record[1]));
            map.put("versionName", (String)record[2]);
            if (record[3] != null && ((Number)record[3]).longValue() > 0) {
                map.put("hasArtifact", "true");
            }
        }
    }
    
    /**
     * Excludes ghosted components.
     */
    public List<Component> getAllComponents() {
        return getAllComponents(false);
    }
    
    /**
     * Queries the raw session and then drops, in memory, the components the current user cannot
     * read; only non-ghosted components are considered.
     */
    public List<Component> getAllComponentsForTemplate(ComponentTemplate componentTemplate) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", componentTemplate.getId()));
        List<Component> result = criteria.list();

        new SecuredCollectionFilter().filterOnReadPermission(result);
        
        return result;
    }

    /**
     * Goes through generateCriteria and fetches at most one id, so the result is true as soon as
     * one non-ghosted component of the template comes back.
     */
    public boolean doesUserHaveReadAccessToComponentsForTemplate(UUID componentTemplateId) {
    	  Criteria criteria = generateCriteria(Component.class);
          criteria.add(Restrictions.eq("ghostedDate", 0L));
          criteria.add(Restrictions.eq("templateId", componentTemplateId));
          criteria.setProjection(Projections.id()); //minimize overhead
          criteria.setMaxResults(1);
          return criteria.uniqueResult() != null;
    }
    
    /**
     * Uses a TemplateRetriever backed by the shared VCUtil instance so the entity retriever can
     * work out which version of the template to match.
     */
    public List<Component> getComponentsForLatestOrMostRecentTemplate(ComponentTemplate componentTemplate) {
        VCUtil vcUtil = VCUtil.getInstance();
        TemplateRetriever<ComponentTemplate> templateRetriever = new TemplateRetriever<ComponentTemplate>(vcUtil);
        return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(templateRetriever, componentTemplate.getId());
    }
    
    public List<Component> getComponentsForLatestTemplate(ComponentTemplate componentTemplate) {
        return templateEntityRetriever.getEntitiesForLatestTemplate(componentTemplate.getId());
    }
    
    /**
     * The query admits components with a template id or a source config plugin name, but the loop
     * keeps only those whose plugin name is non-empty, so a template-bound component with no
     * plugin name is not returned.
     */
    public List<Component> getComponentsForAutoImport() {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("importAutomatically", true));
        criteria.add(Restrictions.or(Restrictions.isNotNull("sourceConfigPluginName"), Restrictions.isNotNull("templateId")));
        
        List<Component> components = criteria.list();
        
        ArrayList<Component> filteredComponents = new ArrayList<Component>();
        for (Component c : components) {
            if(!StringUtils.isEmpty(c.getSourceConfigPluginName())) {
                filteredComponents.add(c);
            }
        }
        
        return filteredComponents;
    }
    
    /**
     * Same non-ghosted, name-ordered listing as getAllComponents, but loading SecReportComponent
     * rows.
     */
    public List<SecReportComponent> getSecReportComponents() {
        Criteria criteria = generateCriteria(SecReportComponent.class);            
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        return (List<SecReportComponent>) criteria.list();
    }
    
    /**
     * @param name The name of the component.
     * @param includeGhosted
     * @return The component for the name.
     * 
     * If the component is "ghosted" and includeGhosted is true, the component will
     * be returned if found.
     * 
     */
    public Component getComponentForName(String name, boolean includeGhosted) {
        Component result = null;
        
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("name", name));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            result = (Component) criteria.uniqueResult();
        }
        else {
            criteria.addOrder(Order.asc("ghostedDate"));
            List<Component> components = criteria.list();
            if (!components.isEmpty()) {
                if (!components.get(0).isDeleted()) {
                    result = components.get(0);
                }
                else {
                    result = components.get(components.size() - 1);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the existing component with this name, live or ghosted, or creates an
     * already-ghosted placeholder with default teams, no source config plugin and empty source
     * properties, along with its two records.
     */
    public Component getOrCreateGhostedComponent(String name) {
        Component result = getComponentForName(name, true);
        if (result == null) {
            log.debug(String.format("Creating ghosted component '%s'", name));
        	SecurityResource resource = createResourceForSecuredWithDefaultTeams(Component.class, name);
            result = new Component(name, null, new HashMap<String, String>(), resource);
            // The placeholder is ghosted from creation, so it stays out of the queries that
            // require ghostedDate 0.
            result.setGhostedDate(System.currentTimeMillis());
            getSession().save(result);
        
            ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
            VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
            
            getSession().save(lockRec);
            getSession().save(vfsRec);
        }
        else {
            log.debug(String.format("Found %s component '%s'",
                                    result.isDeleted() ? "ghosted" : "", name));
        }
        return result;
    }
    
    /**
     * Counts every component bound to the template, ghosted ones included.
     */
    public Long getNumComponentsUsingComponentTemplate(ComponentTemplate template) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.setProjection(Projections.rowCount());
        criteria.add(Restrictions.eq("templateId", template.getId()));
            
        return (Long) criteria.uniqueResult();
    }
    
    /**
     * Returns live components bound to the template at its own version. When that version is the
     * latest, components stored with version -1, the default from createComponentFromTemplate,
     * also match. Example: with versionCount 5, relative version 5 matches 5 or -1, while relative
     * version 3 matches only 3.
     */
    public List<Component> getComponentsForVersionOfTemplate(ComponentTemplate template) {
        Criteria criteria = generateCriteria(Component.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", template.getId()));
        
        PersistenceData data = template.getPersistenceData();
        if (data.getRelativeVersion() == data.getVersionCount()) {
            criteria.add(
                    Restrictions.or(Restrictions.eq("templateVersion", data.getRelativeVersion()),
                            Restrictions.eq("templateVersion", -1)));
        }
        else {
            criteria.add(Restrictions.eq("templateVersion", template.getPersistenceData().getRelativeVersion()));
        }

        return criteria.list();
    }
    
    /**
     * Creates a bare component with no template, copied processes or properties; throws
     * TranslatableException when a live component already has the name.
     */
    public Component createComponent(String name, SourceConfigPlugin sourceConfigPlugin,
            Map<String, String> sourceConfigProperties, SecurityResource resource) {
    	
        if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }
        
        // This method does not copy anything for a component.
        Component result = new Component(name, sourceConfigPlugin, sourceConfigProperties, resource);
        
        getSession().save(result);
        
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        
        getSession().save(lockRec);
        getSession().save(vfsRec);
        
        return result;
    }
    
    /**
     * Passes -1 as the template version, which getComponentsForVersionOfTemplate treats as
     * following the latest version.
     */
    public Component createComponentFromTemplate(String name, ComponentTemplate template,
        SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties,
        SecurityResource resource) { 
    	
        return createComponentFromTemplate(name, template, -1, sourceConfigPlugin, 
            sourceConfigProperties, resource);
    }
    
    /**
     * A caller-supplied source config plugin takes precedence over the template's; when it is null
     * the template's plugin is used. Throws TranslatableException when a live component already
     * has the name.
     */
    public Component createComponentFromTemplate(String name, ComponentTemplate template, int templateVersion, 
        SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties,
        SecurityResource resource) {
        if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }
        
        SourceConfigPlugin templateSourceConfigPlugin = template.getSourceConfigPlugin();
        if (sourceConfigPlugin == null) {
            sourceConfigPlugin = templateSourceConfigPlugin;
        }
        Map<String, String> templateSourceConfigProperties = null;
        PropSheet templateSourceConfigPropSheet = template.getSourceConfigPropSheet();
        if (templateSourceConfigPropSheet != null) {
            templateSourceConfigProperties = templateSourceConfigPropSheet.getPropMap();
            // putAll writes into the caller's map, and template properties overwrite caller values
            // with the same key.
            sourceConfigProperties.putAll(templateSourceConfigProperties);
        }
        
        Component result = new Component(name, template, templateVersion, sourceConfigPlugin, 
                sourceConfigProperties, resource);
        
        getSession().save(result);
        
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        getSession().save(lockRec);
        getSession().save(vfsRec);

        return result;
    }
    
    /**
     * Requires the "Delete" action. Refuses while any application includes the component, naming
     * them in the exception; otherwise it clears triggers and inventory, removes artifact files,
     * deletes non-template processes, ghosts the component and its resource role, and
     * force-deletes the resources that use the role.
     */
    public void deleteComponent(Component component) {
        component.assertAction("Delete");

        List<Application> applicationsUsingComponent = applicationFactory
                .getAllApplicationsForComponent(component);

        // The application names are comma-joined into the message, for example "app1, app2".
        if (!applicationsUsingComponent.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (Application application : applicationsUsingComponent) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(application.getName());
            }

            throw new TranslatableException("Cannot delete component %s because "
                    + "the following applications still include it: %s", component.getName(), names.toString());
        }

        // The JMX monitor is told of the removal only when monitoring is on.
        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().removeDeletedComponent(component.getId());
        }

        // A bulk HQL delete removes every deployment trigger of the component directly in the
        // database.
        Query<?> query = getSession().createQuery("delete from DeploymentTrigger where component=:component");
        query.setParameter("component", component);
        query.executeUpdate();
        
        DeployInventoryFactory factory = getInventoryFactory();
        factory.getResourceInventoryUpdater().removeEntriesForComponent(component.getId());
        factory.getDesiredInventoryUpdater().removeEntriesForComponent(component.getId());

        SecurityUser user = UserLookup.getUser();
        List<Resource> resources;
        
        // The lookup runs as the system user, and the finally block puts the caller back even when
        // the lookup throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser()); 
            resources = resourceFactory.getResourcesWithRole(component.getResourceRole());
        }
        finally {
            UserLookup.setUser(user); 
        }
        
        VersionArtifactService artifactService = ServiceRegistry.getInstance().getInstance(VersionArtifactService.class);
        // Archived versions are skipped. A failure on one version is logged and the loop
        // continues, so deletion does not stop on artifact errors.
        for (Version version : component.getVersionList()) {
            if (!version.isArchived()) {
                try {
                    artifactService.deleteFilesForVersion(version.getName(), version.getId(), 
                            null, version.getComponent().getName());
                }
                catch (Exception e) {
                    log.warn("Failed to archive artifacts for version " + version + " while deleting " 
                            + component, e);
                }
            }
        }
        
        List<ComponentProcess> processes = component.getComponentProcessList();
        for (ComponentProcess process : processes) {
            // Make sure not to delete any processes installed from Component Templates
            if (process.getComponentTemplateId() == null) { 
                process.delete();
            }
        }
        
        // One timestamp is used for both the component and its resource role, so both carry the
        // same ghosted date.
        long ghostedDate = System.currentTimeMillis();
        component.setGhostedDate(ghostedDate);
        component.getResourceRole().setGhostedDate(ghostedDate);
        
        // Resources were collected before ghosting; ones already deleted are skipped.
        for (Resource resource : resources) {
            // Skip resources that are already deleted
            if (!resource.isDeleted()) {
                resourceFactory.forceDeleteResource(resource);
            }
        }
    }
    
    /**
     * Matches by plugin name and includes ghosted components; the result is returned in a new
     * ArrayList.
     */
    public List<Component> getComponentsUsingSourceConfig(SourceConfigPlugin sourceConfig) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("sourceConfigPluginName", sourceConfig.getName()));
        
        return new ArrayList<Component>(criteria.<Component> list());
    }
    
    /**
     * Goes through the inherited lookup that applies security; the ...WithoutSecurity variant
     * below does not.
     */
    public Component getComponentForId(UUID id) {
        return getEntityForId(Component.class, id, "component");
    }
    
    public Component getComponentForIdWithoutSecurity(UUID id) {
        return getEntityForIdWithoutSecurity(Component.class, id, "component");
    }
    
    /**
     * Returns the live component that uses the resource role, or null; uniqueResult throws if more
     * than one matches.
     */
    public Component getComponentUsingResourceRole(ResourceRole resourceRole) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("resourceRole", resourceRole));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return (Component) criteria.uniqueResult();
    }
    
    /**
     * Matches through the resource role's property sheet definition, ghosted components included;
     * setMaxResults(1) keeps uniqueResult from failing when several match.
     */
    public Component getComponentUsingResourceRolePropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.createAlias("resourceRole", "resourceRole");
        criteria.add(Restrictions.eq("resourceRole.propSheetDef", propSheetDef));
             
        criteria.setMaxResults(1);
        
        return (Component)criteria.uniqueResult();
    }

    public String getSecurityResourceIdForComponentId(UUID id) {
        return getSecurityResourceIdForEntityIdWithoutSecurity(Component.class, id);
    }

    public String getNameForComponentId(UUID id) {
        return getNameForEntityIdWithoutSecurity(Component.class, id);
    }
    
    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }
    
    private DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
    
    /**
     * The template id is null for components with no template, so such components map to null.
     */
    public Map<UUID, UUID> getComponentIdToComponentTemplateIdForApplication(UUID appId) {

        Map<UUID, UUID> result = new HashMap<UUID, UUID>(); // maps compId -> compTempId
        String qryStr = "select comp.id, comp.templateId from Application as app join app.components as comp where app.id = :id";
        Query<Object[]> query = getSession().createQuery(qryStr, Object[].class);
        query.setParameter("id", appId);
        
        List<Object[]> idList = query.list();
        for (Object[] id : idList) {
            result.put((UUID) id[0], (UUID)id[1] );
        }
        return result;
    }
    
    /**
     * Loads the component through the secured lookup and returns its template's id, or null when
     * it has no template.
     */
    public UUID getComponentTemplateIdForComponentId(UUID compId) {
        UUID compTempId = null; // stays null if the component has no template
        Component comp = getComponentForId(compId);
        ComponentTemplate template = comp.getComponentTemplate();
        if(template != null) {
            compTempId = template.getId();
        }
        return compTempId;
    }
    
	@Override
	public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
		// Both security lookups read the "ds_component" table through the ghostable retrievers.
		return new GhostableDBMappedSecurityResourceRetriever("ds_component").retrieveMappedSecurityResources(teamParam);
	}


	@Override
	public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
			String nameFilterString) {
		return new GhostableDBUnmappedSecurityResourceRetriever("ds_component").retrieveUnmappedSecurityResources(team, role, nameFilterString);
	}
}
