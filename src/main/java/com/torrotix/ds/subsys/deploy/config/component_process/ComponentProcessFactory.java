/*
 * Creates, finds, versions and deletes component processes held in a versioned store. Each lives
 * as a promoted record under components/<id>/processes or componentTemplates/<id>/processes, with
 * a paired draft under a draft/ prefix. Creation saves the promoted process and then a draft built
 * from it, and draft lookups create a missing draft on the fly, so the pair stays together.
 * Lookups go by path listing, by metadata conditions on process name or id, or by commit and
 * relative version to view a process as it stood earlier, such as at a template's commit.
 * Name-collision checks combine native SQL over the version tables with a scan of unsaved objects
 * in the session, and a shared stub stands in for deleted processes.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.AbstractProcessVCFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Builds on the inherited process factory, using its session, restore and commit helpers and
 * supplying getPersistentProcessForId for component processes; one ProcessLockFactory is kept for
 * removing locks on delete.
 */
public class ComponentProcessFactory
        extends AbstractProcessVCFactory {
    
    /**
     * Single shared instance returned by getDeletedStub in place of a process that no longer
     * exists. It reports itself deleted, grants read and execute, and returns empty sets and
     * lists, or null, for related objects.
     */
    public static final ComponentProcess DELETED_COMPONENT_PROCESS =
            new ComponentProcess() {
        private static final long serialVersionUID = 1L;

        @Override
        public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
            return Collections.emptySet();
        }

        @Override
        public Set<UUID> getLinkedGenericProcessIds() {
            return Collections.emptySet();
        }

        @Override
        public int compareTo(PersistentProcess o) {
            return -1;
        }

        // This setter and every one below ignores its argument, so no caller can change the one
        // static instance.
        @Override
        public void setPropSheetDef(PropSheetDef propSheetDef) {
        }

        @Override
        public void setPropSheet(PropSheet propSheet) {
        }

        @Override
        public void setNotificationSchemeForId(String notificationSchemeId) {
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void setDescription(String description) {
        }

        @Override
        public void setAsLatest() {
        }

        @Override
        public void setActivityGraph(final VersionedActivityGraph activityGraph) {
        }

        @Override
        public PropSheetDefTree getUnfilledProperties() {
            // An empty tree under the stub's display name, so callers walking unfilled properties
            // find nothing to prompt for.
            return new PropSheetDefTree("Deleted Component Process", null);
        }

        @Override
        public PropSheetDef getPropSheetDef() {
            return null;
        }

        @Override
        public PropSheet getPropSheet() {
            return null;
        }

        @Override
        public PropDef getPropDefInTreeByName(String propertyName,
                Snapshot snapshot) {
            return null;
        }

        @Override
        public PersistenceData getPersistenceData() {
            // The persistence data is built for this object and flagged deleted, agreeing with
            // isDeleted, so code checking either one sees a removed record.
            PersistenceData result = new PersistenceData(this, true);
            result.setDeleted(true);
            return result;
        }

        @Override
        public UUID getNotificationSchemeId() {
            return null;
        }

        @Override
        public NotificationScheme getNotificationScheme() {
            return null;
        }

        @Override
        public String getName() {
            return "Deleted Component Process";
        }

        @Override
        public UUID getId() {
            // A new random id on every call, so two calls never return the same value and the stub
            // never matches a stored process by id.
            return UUID.randomUUID();
        }

        @Override
        public String getDescription() {
            // The description simply repeats the display name.
            return getName();
        }

        @Override
        public ActivityGraph getActivityGraph() {
            return null;
        }

        @Override
        public void delete() {
        }

        @Override
        public void validateCopy() throws TranslatableException {
            throw new TranslatableException(
                    "BUG: Deleted Component Process should never be copied.");
        }

        @Override
        public boolean userHasRead() {
            // Read is granted without looking at any user, and assertRead below never throws, so
            // read checks pass for the placeholder.
            return true;
        }

        @Override
        public boolean userCanExecute(Component component) {
            // The component argument is never read, so execution is reported allowed for any
            // value, including null.
            return true;
        }

        @Override
        public void setTakesVersion(Boolean takesVersion) {
        }

        @Override
        public void setStatus(String status) {
        }

        @Override
        public void setRequiredRoleId(String requiredRoleId) {
        }

        @Override
        public void setInventoryActionType(InventoryChange.ChangeType type) {
        }

        @Override
        public void setDefaultWorkingDir(String defaultWorkingDir) {
        }

        @Override
        public void setConfigActionType(InventoryChange.ChangeType type) {
        }

        @Override
        public void setActive(Boolean active) {
        }

        @Override
        public Boolean isTakesVersion() {
            // Every Boolean-style getter on the stub answers false except isDeleted, which answers
            // true.
            return false;
        }

        @Override
        public boolean isReadOnlyDueToLock() {
            return false;
        }

        @Override
        public boolean isLockedBySomeoneElse() {
            return false;
        }

        @Override
        public boolean isDeleted() {
            return true;
        }

        @Override
        public Boolean isActive() {
            return false;
        }

        @Override
        public PropSheetDefTree getUnfilledProperties(String prefix,
                Snapshot snapshot, Set<UUID> filledActivities) {
            // Both overloads ignore their prefix, snapshot and seen-activity arguments and return
            // an empty tree under the stub's name.
            return new PropSheetDefTree(getName(), null);
        }

        @Override
        public PropSheetDefTree getUnfilledProperties(String prefix) {
            return new PropSheetDefTree(getName(), null);
        }

        @Override
        public String getStatus() {
            return "Deleted Component Process";
        }

        @Override
        public List<ResourceInventoryChange> getResourceInventoryChanges(
                Resource resource, Version version) {
            return Collections.emptyList();
        }

        @Override
        public String getRequiredRoleId() {
            return null;
        }

        @Override
        public String getProcessPath() {
            // A fixed placeholder that does not follow the components/ or componentTemplates/
            // layout used by stored processes.
            return "na";
        }

        @Override
        public InventoryChange.ChangeType getInventoryActionType() {
            // Inventory and config action types both report ADD, and the working directory below
            // is the current directory.
            return InventoryChange.ChangeType.ADD;
        }

        @Override
        public String getDefaultWorkingDir() {
            return ".";
        }

        @Override
        public InventoryChange.ChangeType getConfigActionType() {
            return InventoryChange.ChangeType.ADD;
        }

        @Override
        public UUID getComponentTemplateId() {
            return null;
        }

        @Override
        public ComponentTemplate getComponentTemplateAsAdmin() {
            return null;
        }

        @Override
        public ComponentTemplate getComponentTemplate() {
            return null;
        }

        @Override
        public UUID getComponentId() {
            return null;
        }

        @Override
        public Component getComponent() {
            return null;
        }
    
        @Override
        public void assertRead()
                throws SecurityException {
        }
    
        @Override
        public void assertEdit()
                throws SecurityException {
        }

        @Override
        public Set<SecretPrompt> getUnfilledSecrets(Snapshot snap, Set<UUID> seenActvities) {
            // The stub has no secrets to prompt for, whatever snapshot or seen activities are
            // given.
            return Collections.emptySet();
        }
    };
    
    /**
     * Used only by deleteComponentProcess to remove the lock of a deleted process, and never null
     * after construction.
     */
    private final ProcessLockFactory processLockFactory;
    
    /**
     * Standard constructor.
     * @param securityResourceFactory the security resource factory
     */
    public ComponentProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            ProcessLockFactory processLockFactory) {
        super(securityResourceFactory, teamFactory);
        // requireNonNull makes a missing lock factory fail at construction instead of later inside
        // deleteComponentProcess.
        this.processLockFactory = Objects.requireNonNull(processLockFactory);
    }
    
    /**
     * Gets a component process that represents a deleted process. Do not attempt to store this
     * object in the repository, it is not a real item.
     * 
     * @return The ComponentProcess
     */
    public ComponentProcess getDeletedStub() {
        // Every call returns the same static object, so callers can compare against it by
        // identity.
        return ComponentProcessFactory.DELETED_COMPONENT_PROCESS;
    }

    /**
     * Creates a PromotedComponentProcess and synchronized Draft.
     * @param componentTemplate the component template
     * @param name the name
     * @return the component process
     */
    public PromotedComponentProcess createComponentProcess(
            ComponentTemplate componentTemplate, String name) {
        // The promoted process is saved first, then a draft built from it, so a new process always
        // has both records in the session.
        PromotedComponentProcess result =
            new PromotedComponentProcess(componentTemplate, name);
        getSession().saveOrUpdate(result);

        ComponentProcess draft = new DraftComponentProcess(result);
        getSession().saveOrUpdate(draft);

        return result;
    }
    
    /**
     * Creates a PromotedComponentProcess and synchronized Draft.
     * @param componentTemplate
     * @param source
     * @return the new component process
     */
    public PromotedComponentProcess createComponentProcess(
            ComponentTemplate componentTemplate, ComponentProcess source) {
        // The template's Manage Processes permission is checked before any name lookup or save, so
        // a refusal leaves nothing half-created.
        componentTemplate.assertAction("Manage Processes");
        
        // The name is made unique across the template and every component using it. For example,
        // copying 'Deploy' where 'Deploy' and 'Deploy (copy)' exist yields 'Deploy (copy 2)' in
        // the untranslated pattern.
        String componentProcessName =
                getUniqueProcessName(componentTemplate, source.getName());
        
        PromotedComponentProcess result =
                new PromotedComponentProcess(
                componentTemplate, componentProcessName);
        // Promoted and draft both receive the source's settings, so the pair starts identical; the
        // name comes from the constructor, not from the source.
        setValuesFromCopy(result, source);
        getSession().saveOrUpdate(result);
        
        ComponentProcess draft = new DraftComponentProcess(result);
        setValuesFromCopy(draft, source);
        getSession().saveOrUpdate(draft);

        return result;
    }

    /**
     * Creates a PromotedComponentProcess and synchronized Draft.
     * @param component the component
     * @param name the name
     * @return the component process
     */
    public PromotedComponentProcess createComponentProcess(
            Component component, String name) {
        // The component's Manage Processes permission is checked before anything is created or
        // saved.
        component.assertAction("Manage Processes");
        
        PromotedComponentProcess result =
            new PromotedComponentProcess(component, name);
        getSession().saveOrUpdate(result);

        ComponentProcess draft = new DraftComponentProcess(result);
        getSession().saveOrUpdate(draft);

        return result;
    }
    
    /**
     * Creates a PromotedComponentProcess and synchronized Draft.
     * @param component
     * @param source
     * @return the new component process
     */
    public PromotedComponentProcess createComponentProcess(
            Component component, ComponentProcess source) {
        component.assertAction("Manage Processes");
        
        String originalName = source.getName();
        String componentProcessName = originalName;
        
        // Uniqueness here is case-insensitive and covers the component's own processes and, only
        // if none match, those of its template, through getComponentProcessForName.
        ComponentProcess existingName =
                getComponentProcessForName(component, componentProcessName);
        boolean exists = (existingName != null);
        
        // Worked example for source 'Deploy' with 'Deploy' and 'Deploy (copy)' present: pass one
        // (copyCount 1) tries 'Deploy (copy)', which exists; pass two tries 'Deploy (copy 2)',
        // which is free, ending the loop. Each pass lists all processes again, so cost grows with
        // existing copies.
        int copyCount = 1;
        while (exists) {
            if (copyCount == 1) {
                componentProcessName = TranslateUtil.getInstance()
                        .getValue("%s (copy)", originalName);
            }
            else {
                componentProcessName = TranslateUtil.getInstance()
                        .getValue("%s (copy %s)", originalName, copyCount);
            }
            
            ComponentProcess existingCopyName = getComponentProcessForName(component, componentProcessName);
            exists = (existingCopyName != null);
            ++copyCount;
        }
        
        // The unique name goes to the constructor, and setValuesFromCopy then fills everything
        // except name and owner, for promoted and draft alike.
        PromotedComponentProcess result =
                new PromotedComponentProcess(
                component, componentProcessName);
        setValuesFromCopy(result, source);
        getSession().saveOrUpdate(result);
        
        ComponentProcess draft = new DraftComponentProcess(result);
        setValuesFromCopy(draft, source);
        getSession().saveOrUpdate(draft);

        return result;
    }
    
    /**
     * Builds a draft for an existing promoted process, copies its current settings over and saves
     * it. The draft lookups use it to fill in a missing draft on demand.
     */
    public DraftComponentProcess createDraftComponentProcess(
            PromotedComponentProcess process) {
        DraftComponentProcess draft = new DraftComponentProcess(process);
        setValuesFromCopy(draft, process);
        getSession().saveOrUpdate(draft);
        return draft;
    }

    /**
     * Gets all component processes.
     * @return returns a list of all ComponentProcess.
     */
    public List<ComponentProcess> getAllComponentProcesses() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        
        // Promoted processes on components and on component templates.
        result.addAll(restoreAllLikePath(PromotedComponentProcess.class,
                "components/" + "________-____-____-____-____________/processes/" + "________-____-____-____-____________"));
        // Each underscore run follows the 8-4-4-4-12 layout of a UUID string, so with underscore
        // as a one-character wildcard the pattern picks paths of the form
        // componentTemplates/<id>/processes/<id> and nothing deeper or shallower.
        result.addAll(restoreAllLikePath(PromotedComponentProcess.class,
                "componentTemplates/" + "________-____-____-____-____________/processes/" + "________-____-____-____-____________"));
        
        // The processes' own compareTo orders the merged list, so component and template processes
        // interleave in one order.
        Collections.sort(result);
        return result;
    }
    
    public List<ComponentProcess> getAllComponentProcessesUsingPlugin(AutomationPlugin plugin) {
        List<ComponentProcess> result = new ArrayList<>();
        
        // Selects each stored record whose id appears in plugin usage metadata for this plugin
        // with type COMPONENT. Because the outer query matches ids with in, a process using many
        // commands from the plugin appears only once.
        final Query<PersistentRecord> query =
            getHibernateSession().createQuery(
                    "   select record "
                    + " from PersistentRecord record"
                    + " where record.id in ("
                    + "   select distinct ppum.record.id "
                    + "   from ProcessPluginUsageMetadata ppum "
                    + "   where "
                    + "       ppum.command.automationPlugin.pluginId = :pluginId "
                    + "   and "
                    + "       ppum.type = 'COMPONENT' "
                    + ")",
                PersistentRecord.class);
        
        query.setParameter("pluginId", plugin.getPluginId());

        List<PersistentRecord> records = query.list();
        for (PersistentRecord record : records) {
            // Each record is turned into its persistent object through the versioned session and
            // cast. The COMPONENT type filter is what keeps other process kinds out. Unlike most
            // lists here, the result is not sorted.
            ComponentProcess process =
                    (ComponentProcess) getSession().getPersistentForRecord(record);
            result.add(process);
        }
        
        return result;
    }
    
    /**
     * Returns a list of component processes for component.
     * @param component the component
     * @return the list
     */
    public List<ComponentProcess> getComponentProcesses(Component component) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // Only the component's own processes directory is read; processes it takes from a template
        // are not included.
        result.addAll(restoreAllInPath(ComponentProcess.class,
                "components/" + component.getId() + "/processes"));
        
        Collections.sort(result);
        return result;
    }
    
    /**
     * Get the processes directly owned by the listed components.
     * Override processes will not be included in this list.
     * @param components the list of components
     * @return the list
     */
    public List<ComponentProcess> getDirectComponentProcesses(List<Component> components) {
        List<ComponentProcess> result = new ArrayList<>();
        
        // One directory path per component, such as components/<id>/processes, read in a single
        // restoreAllInPaths call rather than one call per component.
        List<String> paths = components
                .stream()
                .map(c -> "components/" + c.getId() + "/processes")
                .collect(Collectors.toList());
        
        result.addAll(
                restoreAllInPaths(
                        ComponentProcess.class,
                        paths));

        Collections.sort(result);
        return result;
    }
    
    /**
     * Returns a list of component processes for component template.
     * @param componentTemplate the component template
     * @return the List
     */
    public List<ComponentProcess> getComponentProcesses(ComponentTemplate componentTemplate) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        
        // Commit 0 on the template reads the latest processes. Any other value reads the processes
        // as they stood at that commit, so a template held at an older commit sees its older
        // processes.
        if (componentTemplate.getPersistenceData().getCommit() == 0) {
            result.addAll(restoreAllInPath(ComponentProcess.class,
                    "componentTemplates/" + componentTemplate.getId()
                    + "/processes"));
        }
        else {
            result.addAll(restoreAllInPathForCommit(ComponentProcess.class,
                    "componentTemplates/" + componentTemplate.getId()
                    + "/processes", componentTemplate.getPersistenceData().getCommit()));
        }
        
        Collections.sort(result);
        return result;
    }
    
    /**
     * Returns a list of the latest version of all component processes for component template.
     * @param componentTemplate the component template
     * @return the list
     */
    public List<ComponentProcess> getLatestComponentProcesses(ComponentTemplate componentTemplate) {
        // Always the latest versions, whatever the template's commit, and left unsorted, unlike
        // getComponentProcesses.
        return restoreAllInPath(ComponentProcess.class,
                "componentTemplates/" + componentTemplate.getId() + "/processes");
    }
    
    /**
     * Returns a specific component process given the name.
     * NOTE: this might find more than one and return the first.
     * @param component the component
     * @param name the name
     * @return the component process, or null if not found
     */
    public ComponentProcess getComponentProcessForName(Component component,
            String name) {
        // Matching ignores case and the first hit wins. The component's own processes are searched
        // before its template's, so a component process hides a template process of the same name.
        ComponentProcess result = null;
        List<ComponentProcess> componentProcesses = getComponentProcesses(component);
        
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }
        
        if (result == null) {
	        // Template processes come from getComponentProcesses(template), so they follow the
	        // template's commit as described there.
	        ComponentTemplate template = component.getComponentTemplate();
	        if (template != null) {
	            List<ComponentProcess> templateProcesses =
	                    getComponentProcesses(template);
	            
	            for (ComponentProcess componentProcess : templateProcesses) {
	                if (componentProcess.getName().equalsIgnoreCase(name)) {
	                    result = componentProcess;
	                    break;
	                }
	            }
	        }
        }
        
        return result;
    }
    
    // Prefers a process on the component's template (at the template's commit if the template
    // version is locked, otherwise the latest one) and falls back to the component's own processes.
    public ComponentProcess getComponentProcessForNameByMetadata(Component component, String processName) {
        // A null name returns null before any metadata query runs.
        if (processName == null) {
            return null;
        }
        
        ComponentProcess componentProcess = null;
        ComponentTemplate componentTemplate = component.getComponentTemplate();
        if (componentTemplate != null) {
            // A locked template version means the process is read at the template's commit;
            // otherwise the newest template process is used.
            if (component.isComponentTemplateVersionLocked()) {
                componentProcess = getComponentProcessOnSpecificComponentTemplateForNameByMetadata(componentTemplate, processName);
            }
            else {
                // Find latest Template Process
                componentProcess = getComponentProcessOnLatestComponentTemplateForNameByMetadata(componentTemplate, processName);
            }
        }
        // The component's own processes are searched only when there is no template or the
        // template yields no match.
        if (componentProcess == null) {
            componentProcess = getComponentProcessOnComponentForNameByMetadata(component, processName);
        }
        
        return componentProcess;
    }
    
    public ComponentProcess getDraftComponentProcessForNameByMetadata(
            Component component, String processName) {
        if (processName == null) {
            return null;
        }
        
        // Drafts use the same template-then-component order as the promoted lookup, but always
        // search the latest template processes with no check of the version lock. Either search
        // may save a new draft as a side effect.
        ComponentProcess process = null;
        ComponentTemplate template = component.getComponentTemplate();
        if (template != null) {
            process = getDraftComponentProcessOnLatestComponentTemplateForNameByMetadata(
                    template, processName);
        }
        if (process == null) {
            process = getDraftComponentProcessOnComponentForNameByMetadata(
                    component, processName);
        }
        return process;
    }

    private ComponentProcess getComponentProcessOnSpecificComponentTemplateForNameByMetadata(ComponentTemplate componentTemplate,
            String processName) {
        // The trailing % makes the path a prefix pattern that covers every process id under the
        // template's processes directory.
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName);
        
        Session vcSession = VCUtil.getInstance().getSession();
        
        String templateProcessPath = componentTemplate.getPath() + "/processes/%";
        long templateCommit = componentTemplate.getPersistenceData().getCommit();
        
        // The versioned session matches the name metadata at the template's commit, so renames or
        // additions after that commit are not seen.
        return (ComponentProcess) vcSession.getPersistentWithMetadataAtCommit(templateCommit, templateProcessPath, condition);
    }

    private ComponentProcess getComponentProcessOnLatestComponentTemplateForNameByMetadata(ComponentTemplate componentTemplate,
            String processName) {
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName); 
        String templateProcessPath = componentTemplate.getPath() + "/processes/%";
        
        return getLatestComponentProcessWithMetadataInPath(condition, templateProcessPath);
    }
    
    private ComponentProcess getDraftComponentProcessOnLatestComponentTemplateForNameByMetadata(
            ComponentTemplate componentTemplate, String processName) {
        RecordMetadataCondition condition =
                getRecordMetadataConditionForProcessName(processName);
        return getLatestDraftComponentProcessWithMetadataInPath(
                condition, componentTemplate.getPath() + "/processes/%");
    }
    
    private ComponentProcess getDraftComponentProcessOnComponentForNameByMetadata(
            Component component, String processName) {
        RecordMetadataCondition condition =
                getRecordMetadataConditionForProcessName(processName);
        return getLatestDraftComponentProcessWithMetadataInPath(
                condition, component.getPath() + "/processes/%");
    }
    
    private ComponentProcess getLatestDraftComponentProcessWithMetadataInPath(
            RecordMetadataCondition condition, String promotedPath) {
        // Draft records mirror promoted paths behind a draft/ prefix; for example,
        // components/<id>/processes/% becomes draft/components/<id>/processes/%.
        String draftPath = "draft/" + promotedPath;
        ComponentProcess result =
                getLatestComponentProcessWithMetadataInPath(condition, draftPath);
        // With no draft yet, the promoted process of that name is found and a draft is created and
        // saved from it, so a caller gets a draft whenever a promoted process exists. The cast
        // treats anything under the promoted path as promoted.
        if (result == null) {
            result = getLatestComponentProcessWithMetadataInPath(condition, promotedPath);
            if (result != null) {
                result = createDraftComponentProcess((PromotedComponentProcess) result);
            }
        }
        return result;
    }

    private ComponentProcess getComponentProcessOnComponentForNameByMetadata(Component component, String processName) {
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName); 
        String componentPath = component.getPath() + "/processes/%";
        
        return getLatestComponentProcessWithMetadataInPath(condition, componentPath);
    }

    private ComponentProcess getLatestComponentProcessWithMetadataInPath(RecordMetadataCondition condition, String processPath) {
        ComponentProcess componentProcess = null;
        Session vcSession = VCUtil.getInstance().getSession();
        
        // Results may hold other persistent types. The loop keeps the first ComponentProcess and
        // ignores the rest, so several processes sharing a name resolve to whatever order the
        // session returns.
        List<Persistent> latestPersistent = vcSession.getLatestPersistentsWithAllMetadataInPath(processPath, true, condition);
        
        for (Persistent persistent : latestPersistent) {
            if (persistent instanceof ComponentProcess) {
                componentProcess = (ComponentProcess)persistent;
                break;
            }
        }
        
        return componentProcess;
    }
    
    public Map<UUID, ComponentProcess> getComponentProcessForComponentsByName(List<Component> components, String name) {
        // One query over all stored processes with this name builds a map keyed by owner id,
        // whether that owner is a template or a component.
        Map<UUID, ComponentProcess> uuid2process = getComponentProcessMapForName(name);
        Map<UUID, ComponentProcess> componentId2Process = new HashMap<>();
        
        for (Component component : components) {
            UUID componentId = component.getId();
            // A component without a template gives a null id, and containsKey(null) is false here
            // because the map builder never stores a null key.
            UUID templateId = component.getTemplateId();
            ComponentProcess process = null;
            if (uuid2process.containsKey(templateId)) { // Process on component template to use exists, prefer this one
                process = uuid2process.get(templateId);
            }
            else if (uuid2process.containsKey(componentId)) {
                process = uuid2process.get(componentId);
            }
            
            // Components with neither a matching template process nor one of their own are left
            // out of the map, so callers must handle missing keys.
            if (process != null) {
                componentId2Process.put(componentId, process);
            }
        }
        
        return componentId2Process;
    }

    private Map<UUID, ComponentProcess> getComponentProcessMapForName(String name) {
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(name);
        
        Map<UUID, ComponentProcess> uuid2Process = new HashMap<>();
        
        List<Persistent> latestPersistent = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(condition);
        
        for (Persistent p : latestPersistent) {
            if (p instanceof ComponentProcess) {
                ComponentProcess result = (ComponentProcess)p;
                UUID resultTemplateId = result.getComponentTemplateId();
                UUID resultComponentId = result.getComponentId();
                // Both owner ids are checked, so a process carrying both is indexed under each. If
                // several processes share the name and owner, the last one returned overwrites the
                // others.
                if (resultTemplateId != null) {
                    uuid2Process.put(resultTemplateId, result);
                }
                if (resultComponentId != null) {
                    uuid2Process.put(resultComponentId, result);
                }
            }
        }
        
        return uuid2Process;
    }
    
    /**
     * Get the name to use for a copy of the source (to component or new template).
     * @param componentTemplate The target of the copy.
     * @param processName The name of the source to copy from.
     * @return Unique copy name.
     */
    public String getUniqueProcessName(ComponentTemplate componentTemplate,
            String processName) {
        // Names are gathered from the template and from every component using it, matching the
        // scope that findObjectWithCollidingProcess treats as one name space.
        String result = processName;
        Set<String> processNames = new HashSet<>();
        
        // collect process names from component template
        List<ComponentProcess> componentProcessList = getComponentProcesses(componentTemplate);
        for (ComponentProcess componentProcess : componentProcessList) {
            processNames.add(componentProcess.getName());
        }
        
        // collect process names from components that use this component template
        List<Component> componentsUsingTemplate = componentTemplate.getAllComponentsForTemplate();
        for (Component component : componentsUsingTemplate) {
            List<ComponentProcess> processes = getComponentProcesses(component);
            
            for (ComponentProcess process : processes) {
                processNames.add(process.getName());
            }
        }
        
        // Unlike the component overload, matching here is exact and case-sensitive through a
        // HashSet, and names are gathered once so the loop only probes the set. For example, with
        // 'Build' and 'Build (copy)' taken, the result is 'Build (copy 2)'.
        int copyCount = 1;
        while (processNames.contains(result)) {
            if (copyCount == 1) {
                result = TranslateUtil.getInstance()
                        .getValue("%s (copy)", processName);
            }
            else {
                result = TranslateUtil.getInstance()
                        .getValue("%s (copy %s)", processName, copyCount);
            }
            
            ++copyCount;
        }
        
        return result;
    }
    
    public HasComponentProcess findObjectWithCollidingProcess(
            final ComponentTemplate componentTemplate,
            final ComponentProcess thisProcess,
            final String processName) {
        Objects.requireNonNull(componentTemplate);
        Objects.requireNonNull(thisProcess);
        Objects.requireNonNull(processName);
        // The search runs as the system user, so processes the caller cannot read still count as
        // collisions.
        return UserLookup.impersonateSystem(() -> {
            // Stored records are checked first with native SQL. Unsaved objects tracked by the
            // session are examined only when none collide, so a name taken earlier in the same
            // transaction is also caught.
            final String path =
                    findObjectWithCollidingProcess0(
                            componentTemplate, thisProcess, processName);
            if (path != null) {
                // A path from SQL is either the template's own path or a component process path,
                // and it is resolved to the owning template or component.
                return restoreCollidingProcessOwner(path);
            }

            final Persistent unsaved = getSession().findTrackedPersistent(
                    p -> isTemplateProcessNameCollision(
                            componentTemplate, thisProcess, processName, p));
            if (unsaved != null) {
                return findCollidingProcessOwner(unsaved);
            }
            return null;
        });
    }
    
    /**
     * Returns the latest version of a component process given the name.
     * NOTE: this might find more than one and return the first.
     * @param componentTemplate the component template
     * @param name the name
     * @return the component process, or null if not found
     */
    public ComponentProcess getLatestComponentProcessForName(ComponentTemplate componentTemplate, String name) {
        ComponentProcess result = null;
        // Reads latest versions, so a template held at an older commit can still match a process
        // added later; matching ignores case and the first hit wins.
        List<ComponentProcess> componentProcesses = getLatestComponentProcesses(componentTemplate);
        
        for (ComponentProcess process : componentProcesses) {
            if (process.getName().equalsIgnoreCase(name)) {
                result = process;
                break;
            }
        }
        
        return result;
    }

    /**
     * Get the version of a component process at the template's commit with a given name or null.
     * 
     * @param componentTemplate The parent of the process.
     * @param name The name of the process.
     * @return ComponentProcess
     */
    public ComponentProcess getComponentProcessForName(ComponentTemplate componentTemplate, String name) {
        ComponentProcess result = null;
        // Same matching as above, but over getComponentProcesses, which follows the template's
        // commit.
        List<ComponentProcess> componentProcesses = getComponentProcesses(componentTemplate);
        
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }
        
        return result;
    }

    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        // Searches paths beginning with component, so both components/ and componentTemplates/
        // owners are covered.
        return getComponentProcessForId(id);
    }
    
    /**
     * Returns the draft for the specified UUID if found for the user, creating it from the
     * promoted process if no draft exists; null if not found or the user does not have
     * privileges to access it.
     * @param componentProcessId the component process UUID
     * @return the draft component process
     */
    public DraftComponentProcess getDraftComponentProcessForId(UUID componentProcessId) {
        // Drafts live under draft/, so this pattern covers draft copies of both component and
        // template processes.
        DraftComponentProcess draft =
                (DraftComponentProcess) getComponentProcessForId(
                        "draft/component%", componentProcessId);
        
        if (draft == null) {
            PromotedComponentProcess promoted =
                    (PromotedComponentProcess) getComponentProcessForId(
                            "component%", componentProcessId);
            // A missing draft is created from the promoted process and saved, so later calls find
            // the stored draft.
            if (promoted != null) {
                draft = createDraftComponentProcess(promoted);
            }
        }
        
        return draft;
    }
    
    /**
     * Returns a ComponentProcess for specified UUID if found for the user,
     * null if not found or the user does not have privileges to access it.
     * @param componentProcessId the component process UUID
     * @return the component process
     */
    public ComponentProcess getComponentProcessForId(UUID componentProcessId) {
        return getComponentProcessForId("component%", componentProcessId);
    }
    
    public ComponentProcess getComponentProcessForId(Component component,
            UUID componentProcessId) {
        return getComponentProcessForId(component.getId(),
                componentProcessId);
    }
    
    public ComponentProcess getComponentProcessForId(UUID componentId,
            UUID componentProcessId) {
        // An exact path lookup, so only processes owned directly by that component are found.
        return restore(ComponentProcess.class,
                String.format("components/%s/processes/%s", componentId,
                        componentProcessId));
    }
    
    /**
     * Will get the component process, and do a lookback if necessary.
     * This means if the component process has been edited since the template commit,
     * use the process version from the template commit. Otherwise return the current
     * version for this process.
     * @param template
     * @param componentProcessId
     * @return A Component Process from the specified component template
     */
    public ComponentProcess getComponentProcessForId(ComponentTemplate template,
            UUID componentProcessId) {
        ComponentProcess result = getComponentProcessForId(
                componentProcessId);
        
        // Lookback applies only to template-owned processes; a component-owned process is returned
        // at its latest version.
        if (result != null && template != null && result.getComponentTemplateId() != null) {
            long templateCommit = template.getPersistenceData().getCommit();
            
            // Example: template at commit 100, process last changed at commit 120, so the process
            // is restored as of commit 100. A process last changed at or before 100 is returned as
            // is.
            if (result.getPersistenceData().getCommit() > templateCommit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class,
                        path, templateCommit);
            }
        }
        
        return result;
    }
    
    public ComponentProcess getComponentProcessForTemplateAndId(
            ComponentTemplate template, UUID componentProcessId) {
        ComponentProcess result = restore(ComponentProcess.class,
                String.format("componentTemplates/%s/processes/%s", template.getId(),
                        componentProcessId));
        
        // The owner check limits the lookback to processes belonging to exactly this template.
        if (result != null && Objects.equals(template.getId(), result.getComponentTemplateId())) {
            long templateCommit = template.getPersistenceData().getCommit();
            long componentProcessCommit = result.getPersistenceData().getCommit();
            if (componentProcessCommit > templateCommit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class,
                        path, templateCommit);
            }
        }
        
        return result;
    }
    
    public ComponentProcess getComponentProcessForTemplateAndId(
            ComponentTemplate template, UUID componentProcessId, Integer version) {
        ComponentProcess result = getComponentProcessForTemplateAndId(template, 
                componentProcessId);
        // Version -1 keeps the commit-adjusted process; any other version is restored by relative
        // version from that process's path.
        return getSpecificVersionOfComponentProcess(result, version);
    }
    
    public DraftComponentProcess getDraftComponentProcessForId(UUID id,
            Integer version) {
        DraftComponentProcess result = getDraftComponentProcessForId(id);
        // The cast relies on the record restored at the draft's own path being a draft.
        return (DraftComponentProcess) getSpecificVersionOfComponentProcess(
                result, version);
    }
    
    /**
     * Returns a specific ComponentProcess for specified UUID if found for the user,
     * null if not found or the user does not have privileges to access it.
     * @param componentProcessId the component process UUID
     * @param version specific version of the process
     * @return the component process
     */
    public ComponentProcess getComponentProcessForId(UUID componentId, UUID componentProcessId, Integer version) {
        ComponentProcess result = getComponentProcessForId(componentId, componentProcessId);
        return getSpecificVersionOfComponentProcess(result, version);
    }
    
    /**
     * Returns a specific ComponentProcess for specified UUID if found for the user,
     * null if not found or the user does not have privileges to access it.
     * @param componentProcessId the component process UUID
     * @param version specific version of the process
     * @return the component process
     */
    public ComponentProcess getComponentProcessForId(UUID componentProcessId, Integer version) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);
        return getSpecificVersionOfComponentProcess(result, version);
    }
    
    public ComponentProcess getComponentProcessForCommit(UUID componentProcessId,
            Long commit) {
        // The latest version is read first to learn the path. If its commit already equals the
        // requested one, it is returned without a second restore.
        ComponentProcess result = getComponentProcessForId(componentProcessId);
        if (result != null) {
            long latestCommit = result.getPersistenceData().getCommit();
            if (latestCommit != commit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class, path, commit);
            }
        }
        return result;
    }
    
    /**
     * Returns a specific ComponentProcess for the path and specified version.
     * 
     * @param path
     * @param version
     * @return the component process
     */
    public ComponentProcess getComponentProcessForPath(String path,
            Integer version) {
        // The version goes straight to restore, with none of the -1 handling that
        // getSpecificVersionOfComponentProcess applies.
        return restore(ComponentProcess.class, path, version);
    }
    
    public List<Commit> getCommits(ComponentProcess componentProcess) {
        return super.getCommits(componentProcess);
    }
    
    public void deleteComponentProcess(ComponentProcess componentProcess) {
        // The lock check runs before any change, so a refused delete leaves both the process and
        // its lock untouched.
        if (componentProcess.isLockedBySomeoneElse()) {
            throw new TranslatableException("Cannot delete a process while "
                    + "another user is holding a lock on it");
        }
        // Deletion is a flag on the persistence data, and the process lock is removed right after
        // so it does not outlive the process.
        componentProcess.getPersistenceData().setDeleted(true);
        getProcessLockFactory().deleteProcessLock(componentProcess);
    }
    
    public void promoteDraft(DraftComponentProcess draft) {
        // The promoted process shares the draft's id, so a lookup by that id finds it.
        // setValuesFromCopy leaves the name alone, since updateComponentProcess already keeps
        // names equal on both.
        ComponentProcess promoted = getComponentProcessForId(draft.getId());
        setValuesFromCopy(promoted, draft);
        
        // The draft's commit comment, when present, becomes the comment of the versioned commit
        // that records the promotion.
        String commitComment = getCommitComment(draft);
        if (!StringUtil.isEmpty(commitComment)) {
            setTransactionCommentForVCCommit(commitComment);
        }
    }

    public void copyPromotedProcessToDraft(PromotedComponentProcess sourceProcess,
            DraftComponentProcess draft) {
        // Overwrites the draft's settings with the promoted ones, discarding any draft edits made
        // since; the name is left as it is.
        setValuesFromCopy(draft, sourceProcess);
    }
    
    /**
     * Updates the process and copies the name and description to its paired draft or promoted process.
     * @param process Promoted or Draft Component Process
     * @param name   
     * @param description
     * @param workingDir
     * @param takesVersion
     * @param requiredRoleId
     * @param inventoryActionType
     * @param status
     * @param configActionType
     */
    public void updateComponentProcess(ComponentProcess process, 
            String name, String description, String workingDir, Boolean takesVersion, String requiredRoleId,
            InventoryChange.ChangeType inventoryActionType, String status, InventoryChange.ChangeType configActionType) {
        
        // Delegates with a null root activity, which leaves the activity graph unchanged.
        this.updateComponentProcess(process, name, description,
                workingDir, takesVersion, requiredRoleId, inventoryActionType, status, configActionType, null);
    }
    
    /**
     * Updates the process and copies the name and description to its paired draft or promoted process.
     * @param process Promoted or Draft Component Process
     * @param name
     * @param description
     * @param workingDir
     * @param takesVersion
     * @param requiredRoleId
     * @param inventoryActionType
     * @param status
     * @param configActionType
     * @param rootActivity
     */
    public void updateComponentProcess(ComponentProcess process, 
            String name, String description, String workingDir, Boolean takesVersion, String requiredRoleId,
            InventoryChange.ChangeType inventoryActionType, String status, InventoryChange.ChangeType configActionType,
            Activity rootActivity) {
        
        // A null name keeps the current one through setName, while every other field is set even
        // when the value passed is null.
        this.setName(process, name);
        process.setDescription(description);
        process.setDefaultWorkingDir(workingDir);
        process.setTakesVersion(takesVersion);
        process.setRequiredRoleId(requiredRoleId);
        process.setInventoryActionType(inventoryActionType);
        process.setStatus(status);
        process.setConfigActionType(configActionType);
        
        if (rootActivity != null) {
            process.getActivityGraph().setRootActivity(rootActivity);
        }
        
        // Only name and description are mirrored to the pair; other fields differ until
        // promoteDraft or copyPromotedProcessToDraft copies them. Finding the pair of a promoted
        // process may create and save its draft.
        ComponentProcess pairedProcess = this.getPairedProcess(process);
        
        if (pairedProcess != null) {
            this.setName(pairedProcess, name);
            pairedProcess.setDescription(description);
        }
    }
    
    public ComponentProcess getPairedProcess(ComponentProcess process) {
        // Pairing relies on draft and promoted sharing one id. Any other subtype, including the
        // deleted stub, is rejected.
        if (process instanceof PromotedComponentProcess) {
            return this.getDraftComponentProcessForId(process.getId());
        } else if (process instanceof DraftComponentProcess) {
            return this.getComponentProcessForId(process.getId());
        } else {
            throw new IllegalArgumentException(
                    "ComponentProcess must be a draft or promoted process.");
        }
    }
    
    public String getCommitComment(ComponentProcess process) {
        // Looks up the commit at which this process was last saved and returns its comment.
        Commit commit = getCommit(process.getPersistenceData().getCommit());
        return commit.getComment();
    }
    
    private void setName(ComponentProcess process, String name) {
        // A null name means leave the current name in place.
        if (name != null) {
            process.setName(name);
        }
    }

    /**
     * Copies description, takes-version flag, root activity, property sheet definition, working
     * directory, inventory and config action types, status and required role. Name, owner,
     * property sheet values and notification scheme are untouched, and both processes need an
     * activity graph because each one is dereferenced.
     */
    private void setValuesFromCopy(ComponentProcess target, ComponentProcess source) {
        target.setDescription(source.getDescription());
        target.setTakesVersion(source.isTakesVersion());
        target.getActivityGraph().setRootActivity(source.getActivityGraph().getRootActivity());
        target.setPropSheetDef(source.getPropSheetDef());
        target.setDefaultWorkingDir(source.getDefaultWorkingDir());
        target.setInventoryActionType(source.getInventoryActionType());
        target.setStatus(source.getStatus());
        target.setRequiredRoleId(source.getRequiredRoleId());
        target.setConfigActionType(source.getConfigActionType());
    }
    
    /*
     * This method takes a Component Process and a version number and gets
     * the specific version of the Component Process the user wants.
     */
    public ComponentProcess getSpecificVersionOfComponentProcess(
            ComponentProcess process, Integer version) {
        ComponentProcess result = process;
        if (process != null) {
            int latestVersion = process.getPersistenceData().getRelativeVersion();
            
            // Version -1 means keep what was passed in. For example, with latest relative version
            // 5, version 3 restores version 3 from the same path, while 5 or -1 returns the
            // process unchanged.
            if (version != -1 && latestVersion != version) {
                String path = process.getPersistenceData().getPath();
                result = restore(ComponentProcess.class, path, version);
            }
        }
        
        return result;
    }
    
    private ComponentProcess getComponentProcessForId(String path, UUID componentProcessId) {
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadataInPath(path,
                        getRecordMetadataConditionForProcessId(componentProcessId));
        
        ComponentProcess result = null;
        // Exactly one match is required; none or several yield null. assertRead runs before
        // returning, so a caller without read access gets its exception instead of the process.
        if (latestPersistents.size() == 1) {
            result = (ComponentProcess) latestPersistents.get(0);
            result.assertRead();
        }
        
        return result;
    }
    
    private RecordMetadataCondition getRecordMetadataConditionForProcessName(String processName) {
        // Matches the name entry written by ProcessMetadataGenerator using an EQ comparison.
        return new RecordMetadataCondition(ProcessMetadataGenerator.class,
                "name", processName, 
                RecordMetadataCondition.MetadataComparison.EQ);
    }
    
    RecordMetadataCondition getRecordMetadataConditionForProcessId(
            UUID processId) {
        // Ids are matched on their string form; a null processId throws NullPointerException at
        // toString.
        return new RecordMetadataCondition(ProcessMetadataGenerator.class,
                "id", processId.toString(), 
                RecordMetadataCondition.MetadataComparison.EQ);
    }

    private String findObjectWithCollidingProcess0(
            ComponentTemplate componentTemplate, ComponentProcess thisProcess,
            String newProcessName) {
        // A clash inside the template's own directory is reported before any clash in components
        // using the template.
        String path = findComponentTemplateCollision(
                componentTemplate, thisProcess, newProcessName);
        if (path != null) {
            return path;
        }
        
        path = findComponentProcessCollision(componentTemplate, newProcessName);
        
        return path;
    }

    private String findComponentTemplateCollision(
            ComponentTemplate template, ComponentProcess process, String newProcessName) {
        String templatePath = "componentTemplates/" + template.getId();
        String templateProcessDirectory = templatePath + "/processes";
        
        // Joins the name and id metadata rows of the same record and generator to the latest
        // version entries. It keeps non-deleted processes in this template's directory that have
        // the new name but a different id, so the process being renamed does not collide with
        // itself.
        String sql =
                "select "
                + "    lve.path template_process_path "
                + "from {h-schema}vc_persistent_record_metadata prm_name "
                + "join {h-schema}vc_persistent_record_metadata prm_id "
                + "    on prm_id.persistent_record_id = prm_name.persistent_record_id "
                + "       and prm_id.metadata_generator = prm_name.metadata_generator "
                + "join {h-schema}vc_latest_version_entry lve "
                + "   on lve.persistent_record_id = prm_name.persistent_record_id "
                + "where "
                + "    lve.directory = :templateProcessDirectory "
                + "    and lve.deleted = 'N' "
                + "    and prm_name.metadata_generator = "
                + "        'com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator' "
                + "    and prm_name.metadata_key = 'name' "
                + "    and prm_name.metadata_value = :newProcessName "
                + "    and prm_id.metadata_key = 'id' "
                + "    and prm_id.metadata_value != :processId";
        @SuppressWarnings("unchecked")
        NativeQuery<String> q = getHibernateSession().createNativeQuery(sql);
        q.setParameter("templateProcessDirectory", templateProcessDirectory);
        q.setParameter("newProcessName", newProcessName);
        q.setParameter("processId", process.getId().toString());
        q.addScalar("template_process_path", StringType.INSTANCE);
        // At most one row is fetched, so uniqueResult never sees duplicates; only whether a row
        // exists matters.
        q.setMaxResults(1);
        String processPath = HBCompatUtil.uniqueResult(q);
        
        if (processPath == null) {
            return null;
        }
        else {
            // The template path is returned rather than the process path, so
            // restoreCollidingProcessOwner restores the template itself.
            return templatePath;
        }
    }

    private String findComponentProcessCollision(
            ComponentTemplate componentTemplate, String newProcessName) {
        // Finds a latest, non-deleted process with the new name in any component whose template_id
        // is this template and whose ghosted_date is 0. Each component's processes directory is
        // built with JDBC concat escapes.
        String sql =
                "select "
                + "    lve.path component_process_path "
                + "from {h-schema}vc_persistent_record_metadata prm "
                + "join {h-schema}vc_latest_version_entry lve "
                + "    on lve.persistent_record_id = prm.persistent_record_id "
                + "join {h-schema}ds_component cmp "
                + "    on lve.directory = {fn concat('components/', "
                + "{fn concat(cmp.id, '/processes')})} "
                + "where "
                + "    lve.deleted = 'N' "
                + "    and prm.metadata_generator = "
                + "        'com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator' "
                + "    and prm.metadata_key = 'name' "
                + "    and prm.metadata_value = :newProcessName "
                + "    and cmp.template_id = :templateId "
                + "    and cmp.ghosted_date = 0";
        
        @SuppressWarnings("unchecked")
        NativeQuery<String> q = getHibernateSession().createNativeQuery(sql);
        q.setParameter("newProcessName", newProcessName);
        q.setParameter("templateId", componentTemplate.getId().toString());
        q.addScalar("component_process_path", StringType.INSTANCE);
        q.setMaxResults(1);
        // Returns the colliding process path, which restoreCollidingProcessOwner maps to its
        // component.
        return HBCompatUtil.uniqueResult(q);
    }

    private HasComponentProcess restoreCollidingProcessOwner(String path) {
        final Persistent persistent;
        // -1 is passed as the version, the same value getSpecificVersionOfComponentProcess treats
        // as asking for no specific version.
        persistent = getSession().restore(new Handle(path,
                Integer.valueOf(-1)));
        // A template path restores a template. Anything else is taken to be a component process
        // and mapped to its component.
        if (persistent instanceof ComponentTemplate) {
            return (ComponentTemplate) persistent;
        }
        else {
            return ((ComponentProcess) persistent).getComponent();
        }
    }

    private HasComponentProcess findCollidingProcessOwner(
            Persistent persistent) {
        final ComponentProcess cp = (ComponentProcess) persistent;
        // An unsaved process reports its template when template-owned, otherwise its component.
        final ComponentTemplate ct = cp.getComponentTemplate();
        if (ct != null) {
            return ct;
        }
        else {
            return cp.getComponent();
        }
    }

    private boolean isTemplateProcessNameCollision(ComponentTemplate thisTemplate,
            ComponentProcess thisProcess, String processName, Persistent persistent) {
        thisTemplate.getClass(); // NPE
        thisProcess.getClass(); // NPE
        processName.getClass(); // NPE
        persistent.getClass(); // NPE

        // Only other component processes can collide; any other tracked object is skipped.
        if (!(persistent instanceof ComponentProcess)) {
            return false;
        }
        final ComponentProcess otherProcess = (ComponentProcess) persistent;
        
        // A component-owned process is judged by its component's template, so processes on
        // components built from one template share a name space with it.
        UUID otherTemplateId = otherProcess.getComponentTemplateId();
        if (otherTemplateId == null) {
            final Component otherComponent = otherProcess.getComponent();
            // A process with neither owner cannot be placed, and the exception names its path and
            // relative version to help trace it.
            if (otherComponent == null) {
                throw new RuntimeException(String.format(
                        "process not owned by template or component:"
                                + " path=[%s] version=%d",
                        otherProcess.getPersistenceData().getPath(),
                        otherProcess.getPersistenceData().getRelativeVersion()));
            }
            otherTemplateId = otherComponent.getTemplateId();
        }
        // Processes on components without a template cannot collide with a template process.
        if (otherTemplateId == null) {
            return false;
        }
        if (!thisTemplate.getId().equals(otherTemplateId)) {
            return false;
        }
        
        // The process being renamed is excluded so it does not collide with itself, and the final
        // name comparison is exact and case-sensitive.
        if (thisProcess.equals(otherProcess)) {
            return false;
        }
        
        return processName.equals(otherProcess.getName());
    }

    private org.hibernate.Session getHibernateSession() {
        // The Hibernate session of the current transaction, used for the native and HQL queries,
        // separate from the versioned session returned by getSession.
        return UDTxManagerLookup.get().getSession();
    }
    
    private ProcessLockFactory getProcessLockFactory() {
        return processLockFactory;
    }
}
