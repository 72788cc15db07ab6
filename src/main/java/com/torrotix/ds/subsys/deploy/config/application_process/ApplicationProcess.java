/*
 * Models a deployment process owned by either an application or an application template, and works
 * out from its activity graph what a run will need and what it will change. Several queries walk
 * the run-component-process steps found under the root activity. They yield the inventory changes
 * in AUTOMATIC mode, the components that still need a version, the properties and secrets a user
 * must supply, and the tags touched. createApplicationProcessRequestBuilder combines those answers
 * with submitted values to fill a request builder. Setters mark the persistence data dirty so
 * changes get saved, and owner lookups go through factories that can throw SecurityException,
 * which assertRead and userHasRead surface.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * Implements RoleLimitedProcess through requiredRoleId: when it is set, userCanExecute limits
 * execution to holders of that role in a team that owns the environment.
 */
public class ApplicationProcess extends AbstractPersistentProcess
    implements RoleLimitedProcess {

    private static final long serialVersionUID = 6155534141164385597L;
    
    private static final Logger log = Logger.getLogger(ApplicationProcess.class);
    
    /**
     * Selects where getInventoryChanges gets its list: AUTOMATIC derives changes from the activity
     * graph, BASIC returns the stored inventoryChanges, and ADVANCED yields an empty list.
     */
    public enum InventoryManagementType {
        AUTOMATIC,
        BASIC,
        ADVANCED;
    }
    
    /**
     * Stored and returned only; every constructor starts it at PRE_EXECUTION_CHECK.
     */
    public enum OfflineAgentHandling {
        PRE_EXECUTION_CHECK,
        FAIL_BUT_CONTINUE,
        ALLOW_OFFLINE;
    }
    
    /**
     * The value getMetadataType reports for every instance.
     */
    public static final String METADATA_TYPE = "applicationProcess";
    
    /**
     * A wrapper type so a stored null can be read back; isActive turns null into true and caches
     * it.
     */
    Boolean active;
    /**
     * Each owner-based constructor sets only one of applicationId and applicationTemplateId.
     * getApplication and getApplicationTemplate return null for whichever is unset.
     */
    UUID applicationId;
    UUID applicationTemplateId;
    /**
     * Changes added by hand through addInventoryChange. The list is created lazily and consulted
     * only when the management type is BASIC.
     */
    List<ApplicationProcessInventoryChange> inventoryChanges;
    InventoryManagementType inventoryManagementType;
    OfflineAgentHandling offlineAgentHandling;
    String requiredRoleId;
    /**
     * Maps a component id to a version selector string. A component with a preset is left out of
     * getComponentsTakingVersions, because no version needs to be chosen for it.
     */
    Map<UUID, String> versionPresets;
    /**
     * Always holds a non-null Boolean after any constructor or setDisableSnapshots.
     */
    Boolean disableSnapshots;
    

    /**
     * Restores an existing process by id. The name goes through restoreName, which skips trimming,
     * validation and the duplicate check. Clearing the dirty flag last stops the defaults set here
     * from counting as unsaved changes.
     */
    protected ApplicationProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        
        this.active = true;
        this.versionPresets = new HashMap<>();
        this.inventoryManagementType = InventoryManagementType.AUTOMATIC;
        this.offlineAgentHandling = OfflineAgentHandling.PRE_EXECUTION_CHECK;
        this.requiredRoleId = null;
        this.disableSnapshots = false;
        
        getPersistenceData().setDirty(false);
    }

    /**
     * Creates a new process under an application. applicationId is assigned before setName because
     * the duplicate check in setName finds sibling processes through getApplication. The
     * persistence path nests the process under its owner as ownerPath + "/processes/" + id.
     */
    protected ApplicationProcess(Application application, String name) {
        this.active = true;
        this.versionPresets = new HashMap<>();
        this.inventoryManagementType = InventoryManagementType.AUTOMATIC;
        this.offlineAgentHandling = OfflineAgentHandling.PRE_EXECUTION_CHECK;
        this.requiredRoleId = null;
        this.disableSnapshots = false;
        
        this.applicationId = application.getId();
        setName(name);
        
        getPersistenceData().setPath(application.getPath() + "/processes/" + getId());
    }

    /**
     * Template counterpart of the application constructor: templateId is set before setName so the
     * duplicate check searches the template's processes. The process ends up marked dirty, so it
     * is saved as new.
     */
    protected ApplicationProcess(ApplicationTemplate appTemplate, String name) {
        this.active = true;
        this.versionPresets = new HashMap<>();
        this.inventoryManagementType = InventoryManagementType.AUTOMATIC;
        this.offlineAgentHandling = OfflineAgentHandling.PRE_EXECUTION_CHECK;
        this.requiredRoleId = null;
        this.disableSnapshots = false;
        
        this.applicationTemplateId = appTemplate.getId();
        setName(name);
        
        getPersistenceData().setPath(appTemplate.getPath() + "/processes/" + getId());
        
        getPersistenceData().setDirty(false);
        
        getPersistenceData().setDirty(true);
    }
    
    // Interface Methods
    
    @Override
    public void setName(String name) {
        // Only a changed name is processed. The value is trimmed to null, so an empty or
        // whitespace-only name fails the 1 to 255 length check. Control characters are rejected,
        // and a name already used by another process of the same owner throws before anything is
        // stored.
        if (!Objects.equals(getName(), name)) {
            // Trim
            name = StringUtil.trimToNull(name);

            // Verify name
            Validate.checkStringLength(name, 1, 255, "name");
            Validate.checkStringForControlCharacters(name);

            // Check name duplication
            duplicateCheck(name);
            
            super.restoreName(name);
        }
    }
    
    /**
     * Treats a missing stored value as active and writes that default back to the field, without
     * marking the process dirty.
     */
    public Boolean isActive() {
        if (active == null) {
            active = true;
        }
        return Boolean.TRUE.equals(active);
    }
    
    /**
     * A null stored value reads as false.
     */
    public Boolean isDisableSnapshots() {
        return Boolean.TRUE.equals(disableSnapshots);
    }
    
    /**
     * Any argument other than TRUE, null included, stores false.
     */
    public void setDisableSnapshots(Boolean disableSnapshots) {
        this.disableSnapshots = Boolean.TRUE.equals(disableSnapshots);
        this.getPersistenceData().setDirty(true);
    }

    /**
     * Any argument other than TRUE, null included, stores false and marks the process dirty.
     */
    public void setActive(Boolean active) {
        this.active = Boolean.TRUE.equals(active);
        this.getPersistenceData().setDirty(true);
    }
    
    public UUID getApplicationId() {
        return applicationId;
    }
    
    public UUID getApplicationTemplateId() {
        return applicationTemplateId;
    }

    /**
     * Returns null for a template-owned process. Otherwise it uses the factory lookup, which
     * assertRead also calls to check that the current user may read the application.
     */
    public Application getApplication() {
        Application result = null;
        if (applicationId != null) {
            result = getApplicationFactory().getApplicationForId(applicationId);
        }
        return result;
    }
    
    /**
     * Returns null for an application-owned process; assertRead catches a SecurityException from
     * this lookup and falls back to application access.
     */
    public ApplicationTemplate getApplicationTemplate() {
        ApplicationTemplate result = null;
        if (applicationTemplateId != null) {
            result = getApplicationTemplateFactory().getApplicationTemplateById(applicationTemplateId);
        }
        return result;
    }
    
    /**
     * Checks read access as the current user first, so read access to an application made from the
     * template is enough. It then fetches the template as the system user so the template's own
     * permissions do not block the read.
     */
    public ApplicationTemplate getApplicationTemplateAsAdmin() {
        assertRead();
        return UserLookup.impersonateSystem(this::getApplicationTemplate);
    }
    
    public List<ApplicationProcessInventoryChange> getInventoryChanges() {
        // Uses the owning application, so for a template-owned process AUTOMATIC generation runs
        // with a null application.
        return getInventoryChanges(getApplication());
    }

    /**
     * Picks the source by inventory management type. AUTOMATIC rebuilds from the activity graph
     * against the given application, BASIC copies the stored list (empty if nothing was added),
     * and ADVANCED, which includes a process with no stored type, gives an empty list. The result
     * is always a fresh list the caller can change.
     */
    public List<ApplicationProcessInventoryChange> getInventoryChanges(Application application) {
        List<ApplicationProcessInventoryChange> result = new ArrayList<>();

        if (InventoryManagementType.AUTOMATIC.equals(getInventoryManagementType())) {
            result.addAll(generateInventoryChanges(application));
        }
        else if (InventoryManagementType.BASIC.equals(getInventoryManagementType())) {
            if (inventoryChanges != null) {
                result.addAll(inventoryChanges);
            }
        }

        return result;
    }
    
    /**
     * Duplicates are detected with equals, and only an actual addition marks the process dirty.
     */
    public void addInventoryChange(ApplicationProcessInventoryChange change) {
        if (inventoryChanges == null) {
            inventoryChanges = new ArrayList<>();
        }
        
        if (!inventoryChanges.contains(change)) {
            inventoryChanges.add(change);
            getPersistenceData().setDirty(true);
        }
    }

    public String getVersionPresetForComponent(Component component) {
        return versionPresets.get(component.getId());
    }

    /**
     * Replaces any earlier preset for the same component id.
     */
    public void setVersionPreset(UUID componentId, String selector) {
        versionPresets.put(componentId, selector);
        getPersistenceData().setDirty(true);
    }

    public void setVersionPreset(Component component, String selector) {
        setVersionPreset(component.getId(), selector);
    }

    /**
     * Merges into the existing presets, so components absent from the argument keep theirs. A full
     * replacement needs clearVersionPresets first.
     */
    public void setVersionPresets(Map<UUID, String> presets) {
        for (Map.Entry<UUID, String> preset : presets.entrySet()) {
            setVersionPreset(preset.getKey(), preset.getValue());
        }
    }

    public void clearVersionPresets() {
        versionPresets.clear();
        getPersistenceData().setDirty(true);
    }

    /**
     * A read-only view backed by the live map, so later preset changes show through it.
     */
    public Map<UUID, String> getVersionPresets() {
        return Collections.unmodifiableMap(versionPresets);
    }

    /**
     * Reports whether a preset existed; the process is marked dirty only in that case.
     */
    public boolean removeVersionPreset(Component component) {
        if (versionPresets.remove(component.getId()) != null) {
            getPersistenceData().setDirty(true);
            return true;
        }
        return false;
    }

    /**
     * 
     * @return the changes that this process makes to inventory.
     */
    private List<ApplicationProcessInventoryChange> generateInventoryChanges(Application application) {
        // Visits every run-component-process step in the graph. For each component the step can
        // act on in the given application, and that has a mapped component process, it tries to
        // build a change. Equal changes reached from different steps are kept once, in discovery
        // order.
        List<ApplicationProcessInventoryChange> result = new ArrayList<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<RunComponentProcessActivity> componentChildren = 
                    rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class);
            for (RunComponentProcessActivity componentChild : componentChildren) {
                Map<Component, ComponentProcess> componentProcessMap = 
                        componentChild.getComponentProcessForComponents(componentChild.getAvailableComponents(application));
                for (Component component : componentProcessMap.keySet()) {
                    ComponentProcess componentProcess = componentProcessMap.get(component);
                    // A component with no mapped process contributes nothing.
                    if (componentProcess != null) {
                        ApplicationProcessInventoryChange change = createApplicationProcessInventoryChange(component, componentProcess, componentChild);
                        if (change != null && !result.contains(change)) {
                            result.add(change);
                        }
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Builds a change only when four conditions hold: the component process takes a version, it
     * declares an inventory action type, the step sits two levels below a
     * ComponentEnvironmentIteratorActivity, and the step's direct parent maps to a change
     * selection. In every other case it returns null, which the caller skips. A failure while
     * constructing the change is rethrown as TranslatableException naming the component process.
     */
    private ApplicationProcessInventoryChange createApplicationProcessInventoryChange(Component component, 
            ComponentProcess componentProcess, RunComponentProcessActivity activity) {
        
        ApplicationProcessInventoryChange result = null;
        Boolean takesVersion = componentProcess.isTakesVersion();
        InventoryChange.ChangeType inventoryActionType = componentProcess.getInventoryActionType();
        if (takesVersion && inventoryActionType != null) {
            // Check to make sure that the change is within Deployment
             Activity firstParent = activity.getParentActivity();
            if (firstParent != null) {
                Activity secondParent = firstParent.getParentActivity();
                // The grandparent test places the step inside a component-environment iteration.
                // The activity in between is the version iterator that
                // getChangeSelectionForComponentActivity inspects.
                if (secondParent != null && secondParent instanceof ComponentEnvironmentIteratorActivity) {
                    UUID componentId = component.getId();
                    String statusName = componentProcess.getStatus();
                    InventoryChange.ChangeSelection changeSelection = getChangeSelectionForComponentActivity(activity);
                    
                    if (changeSelection != null) {
                        try {
                            result = new ApplicationProcessInventoryChange(componentId, statusName, 
                                inventoryActionType, changeSelection);
                        }
                        catch (Exception e) {
                            throw new TranslatableException("Error encountered when creating inventory changes for component process %s: %s", componentProcess.toString(), e.getMessage());
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Maps the step's direct parent to a selection. An all-versions iterator gives ALL_SELECTED,
     * and an inventory version diff gives ALL_SELECTED_WITHOUT_STATUS. An uninstall-all-versions
     * iterator gives ALL_WITH_STATUS or ALL_SELECTED_WITH_STATUS according to its selection type.
     * An uninstall version diff gives ALL_NOT_IN_SNAPSHOT. A null result excludes the step from
     * inventory generation and from getComponentsTakingVersions.
     */
    private InventoryChange.ChangeSelection getChangeSelectionForComponentActivity(RunComponentProcessActivity activity) {
        InventoryChange.ChangeSelection result = null;
        
        Activity parent = activity.getParentActivity();
        if (parent != null) {
            if (parent instanceof AllVersionsIteratorActivity) {
                result = InventoryChange.ChangeSelection.ALL_SELECTED;
            }
            else if (parent instanceof InventoryVersionDiffActivity) {
                result = InventoryChange.ChangeSelection.ALL_SELECTED_WITHOUT_STATUS;
            }
            else if (parent instanceof UninstallAllVersionsIteratorActivity) {
                UninstallAllVersionsIteratorActivity uninstallParent = (UninstallAllVersionsIteratorActivity) parent;
                
                UninstallAllVersionsIteratorActivity.SelectionType selectionType = uninstallParent.getSelectionType();
                // A selection type other than ALL_EXISTING or SELECTED leaves the result null.
                if (UninstallAllVersionsIteratorActivity.SelectionType.ALL_EXISTING.equals(selectionType)) {
                    result = InventoryChange.ChangeSelection.ALL_WITH_STATUS;
                }
                else if (UninstallAllVersionsIteratorActivity.SelectionType.SELECTED.equals(selectionType)){
                    result = InventoryChange.ChangeSelection.ALL_SELECTED_WITH_STATUS;
                }
            }
            else if (parent instanceof UninstallVersionDiffActivity) {
                UninstallVersionDiffActivity uninstallParent = (UninstallVersionDiffActivity) parent;
                
                // Only the UNDESIRED rollback type yields a selection; for example, a diff with
                // any other rollback type leaves the result null and the step is ignored.
                if (uninstallParent.getRollbackType() == UninstallVersionDiffActivity.RollbackType.UNDESIRED) {
                    result = InventoryChange.ChangeSelection.ALL_NOT_IN_SNAPSHOT;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Constructors default to AUTOMATIC, so null here comes from stored data that has no type. It
     * is read as ADVANCED and cached without marking the process dirty.
     */
    public InventoryManagementType getInventoryManagementType() {
        if (inventoryManagementType == null) {
            inventoryManagementType = InventoryManagementType.ADVANCED;
        }
        return inventoryManagementType;
    }
    
    public void setInventoryManagementType(InventoryManagementType inventoryManagementType) {
        this.inventoryManagementType = inventoryManagementType;
        getPersistenceData().setDirty(true);
    }
    
    public OfflineAgentHandling getOfflineAgentHandling() {
        return offlineAgentHandling;
    }
    
    /**
     * Any value, null included, is stored as given.
     */
    public void setOfflineAgentHandling(OfflineAgentHandling offlineAgentHandling) {
        this.offlineAgentHandling = offlineAgentHandling;
        getPersistenceData().setDirty(true);
    }

    /**
     * Gets all properties that the user needs to answer for running the process.
     * 
     * @param application The application necessary for running steps in the process.
     * @param snapshot the snapshot being deployed
     * @return the PropSheetDefTree containing the root PropSheetDef and any sub PropSheetDefs.
     */
    @SuppressWarnings("resource")
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot, Environment environment) {
        // The tree starts with this process's own prop sheet. The external approval process and
        // each run-component-process step then add subtrees.
        PropSheetDefTree result = null;
        
        // Pending changes are flushed first, then the flush mode is set to COMMIT so the lookups
        // below do not trigger automatic flushes partway through. The original mode and the
        // calling user are restored in finally even if building the tree throws.
        Session sess = UDTxManagerLookup.get().getSession();
        FlushMode curMode = sess.getHibernateFlushMode();
        SecurityUser currentUser = UserLookup.getUser();

        // Switches to the system user so gathering prop defs from objects the caller cannot read
        // does not fail. Because this happens before the try block, an exception from flush still
        // reaches the finally that restores the user.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            sess.flush();
            sess.setHibernateFlushMode(FlushMode.COMMIT);
    
            result = new PropSheetDefTree(getName(), getPropSheetDef());
    
            // The environment's external approval process contributes its properties unless this
            // process is exempt in that environment.
            if (environment != null && environment.getExternalApprovalProcess() != null && !environment.isProcessExempt(getId())) {
                PropSheetDefTree extTree = new PropSheetDefTree(environment.getExternalApprovalProcess().getName(),
                        environment.getExternalApprovalProcess().getPropSheetDef());
                result.addPropSheetDefTree(extTree);
            }
    
            Activity rootActivity = getActivityGraph().getRootActivity();
            if (rootActivity != null) {
                List<RunComponentProcessActivity> componentChildren = 
                        rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class);
    
                for (RunComponentProcessActivity componentChild : componentChildren) {
                    // With safe edit enabled and an environment given, each step resolves its
                    // properties against the environment's components that use drafts.
                    if(SystemConfiguration.getInstance().isSafeEditEnabled() && environment != null) {
                        List<Component> envComponents = environment.getComponentsUsingDrafts();
                        result.addPropSheetDefTree(componentChild.getUnfilledProperties(application, snapshot, envComponents));
                    }
                    else {
                        result.addPropSheetDefTree(componentChild.getUnfilledProperties(application, snapshot));
                    }
                }
            }
        }
        finally {
            sess.setHibernateFlushMode(curMode);
            UserLookup.setUser(currentUser);
        }
        return result;
    }
    
    /**
     * Gets all secretProps that the user needs to answer for running the process.
     * 
     * @param application The application necessary for running steps in the process.
     * @param snapshot the snapshot being deployed
     * @return a set of SecretProps that the user needs to answer
     */
    public Set<SecretPrompt> getUnfilledSecrets(Application application, Snapshot snapshot, Environment environment) {
        // Secrets from every step are merged in a HashSet, so a prompt shared by several steps
        // appears once. Unlike getUnfilledProperties, this runs as the current user.
        Set<SecretPrompt> result = new HashSet<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<RunComponentProcessActivity> componentChildren = 
                rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class);
            // Without safe edit or an environment, each step is given an empty component list
            // instead of the draft-using components.
            List<Component> envComponents = Collections.emptyList();
            if(SystemConfiguration.getInstance().isSafeEditEnabled() && environment != null) {
                envComponents = environment.getComponentsUsingDrafts();
            }

            for (RunComponentProcessActivity componentChild : componentChildren) {
                result.addAll(componentChild.getUnfilledSecrets(application, snapshot, envComponents));
            }
        }

        return result;
    }
    
    public Map<Component, Set<ResourceRole>> getComponentsTakingVersions(Application application) {
        // Lists the components a user must choose versions for, in discovery order. Only steps
        // whose parent maps to a change selection count. Deleted components, components whose
        // mapped process takes no version, and components with a preset are skipped.
        Map<Component, Set<ResourceRole>> result = new LinkedHashMap<>();

        try {
            Activity rootActivity = getActivityGraph().getRootActivity();
            if (rootActivity != null) {
                List<RunComponentProcessActivity> children = rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class);
                for (RunComponentProcessActivity child : children) {
                    InventoryChange.ChangeSelection changeSelection = getChangeSelectionForComponentActivity(child);
                    if (changeSelection != null) {
                        try {
                            List<Component> components = child.getAvailableComponents(application);
                            Map<Component, ComponentProcess> componentProcessMap = child.getComponentProcessForComponents(components);
                            
                            for (Component component : components) {
                                if (!component.isDeleted()) {
                                    ComponentProcess process = componentProcessMap.get(component);
                                    if (process != null && process.isTakesVersion()) {
                                        putRoleToComponent(component, changeSelection, result);
                                    }
                                }
                            }
                        }
                        catch (SecurityException e) {
                            // A SecurityException while resolving one step's components skips only
                            // that step, logged at debug level.
                            if (log.isDebugEnabled()) {
                                log.debug("Error getting component(s)", e);
                            }
                        }
                    }
                }
            }
        }
        catch (ClassCastException e) {
            // A ClassCastException stops the whole walk and returns whatever was gathered so far.
            log.error("Unexpected child class of an activity", e);
        }

        return result;
    }
    
    /**
     * 
     * @param component the component to add as a key
     * @param changeSelection the change type in this activity
     * @param componentRoles the map of components and roles to adjust based on change type
     */
    private void putRoleToComponent(Component component, InventoryChange.ChangeSelection changeSelection,
            Map<Component, Set<ResourceRole>> componentRoles) {
        // Steps with ALL_NOT_IN_SNAPSHOT or ALL_WITH_STATUS selections are not counted, and
        // neither are components with a preset. A qualifying component gets a role set the first
        // time it is seen. The entry added is null, so the key itself is what records the
        // component.
        if (!InventoryChange.ChangeSelection.ALL_NOT_IN_SNAPSHOT.equals(changeSelection)
            && !InventoryChange.ChangeSelection.ALL_WITH_STATUS.equals(changeSelection)) {
            if (component != null && getVersionPresetForComponent(component) == null) {
                ResourceRole role = null;
                
                Set<ResourceRole> roleSet = componentRoles.get(component);
                if (roleSet == null) {
                    roleSet = new LinkedHashSet<>();
                    componentRoles.put(component, roleSet);
                }
                roleSet.add(role);
            }
        }
    }
    
    /**
     * Unions the single tag of each component-environment iterator with the tag lists of each
     * agent iterator. The HashSet drops tags reached by more than one step, and the inner blocks
     * only scope the reused variable name.
     */
    public Set<Tag> getAllAffectedTags() {
        Set<Tag> result = new HashSet<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            {
                List<ComponentEnvironmentIteratorActivity> activities =
                        rootActivity.getDescendantsWithClass(ComponentEnvironmentIteratorActivity.class);
                for (ComponentEnvironmentIteratorActivity activity : activities) {
                    result.add(activity.getTag());
                }
            }

            {
                List<EachAgentIteratorActivity> activities = 
                        rootActivity.getDescendantsWithClass(EachAgentIteratorActivity.class);
                for (EachAgentIteratorActivity activity : activities) {
                    result.addAll(activity.getTags());
                }
            }
        }

        return result;
    }
    
    /**
     * 
     * @param submittedProperties
     * @param externalSecretStoreProps
     * @param snapshot
     * @param environment
     * @param versionMappingList
     * @param versionSelectorList
     * @param onlyChanged
     * @param scheduleDate
     * @param recurrencePattern
     * @param description
     * @return an {@link ApplicationProcessRequestBuilder} that had all properties set except secrets user must input.
     * @throws JSONException
     */
    public ApplicationProcessRequestBuilder createApplicationProcessRequestBuilder(
        JSONObject submittedProperties,
        JSONObject externalSecretStoreProps,
        Snapshot snapshot, 
        Environment environment,
        List<VersionMapping> versionMappingList,
        List<VersionSelector> versionSelectorList,
        boolean onlyChanged,
        Date scheduleDate,
        String recurrencePattern,
        String description
    ) throws JSONException { 
        // Convenience overload that passes false for overrideMaintenanceMode.
        return  createApplicationProcessRequestBuilder(submittedProperties, externalSecretStoreProps, snapshot, environment, versionMappingList,
                versionSelectorList, onlyChanged, scheduleDate, recurrencePattern, description, false);
    }
    public ApplicationProcessRequestBuilder createApplicationProcessRequestBuilder(
            JSONObject submittedProperties,
            JSONObject externalSecretStoreProps,
            Snapshot snapshot, 
            Environment environment,
            List<VersionMapping> versionMappingList,
            List<VersionSelector> versionSelectorList,
            boolean onlyChanged,
            Date scheduleDate,
            String recurrencePattern,
            String description,
            boolean overrideMaintenanceMode
    ) throws JSONException {
        // The environment must be non-null; its application scopes the unfilled-properties lookup
        // below.
        Application application = environment.getApplication();
        Map<String, String> properties = new HashMap<>();
        
        SecurityUser user = UserLookup.getUser();
        
        // set up the builder
        ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(user, this, environment);
        
        // snapshot
        if (snapshot != null) {
            // Versions come from one source, in this order of precedence. A snapshot wins. Without
            // one, explicit version mappings are used only when no selectors were given, and
            // selectors are used otherwise, so the two are never combined. With no snapshot,
            // versionSelectorList must be non-null.
            builder.setSnapshot(snapshot);
        }
        else if (versionSelectorList.isEmpty()) {
            for (VersionMapping versionMapping : versionMappingList) {
                builder.addVersionMapping(versionMapping.getComponentVersion());
            }
        }
        else {
            for (VersionSelector selector : versionSelectorList) {
                builder.addVersionSelector(selector);
            }
        }
        
        // Built under the system user and COMMIT flush mode as in getUnfilledProperties. The tree
        // is used below both to validate values and to restore masked secrets.
        PropSheetDefTree unfilledProperties = getUnfilledProperties(application, snapshot, environment);
        
        if (submittedProperties != null) {
            Iterator<?> submittedPropertyIterator = submittedProperties.keys();
            while (submittedPropertyIterator.hasNext()) {
                String propertyName = (String) submittedPropertyIterator.next();
                // A value of four asterisks is a masked secret. If the tree still defines that
                // property, the masked value is replaced by its default value; otherwise the
                // literal asterisks are kept.
                String propValue = submittedProperties.getString(propertyName);
                // we are assuming any "secure" values are passed in as "****"
                if (propValue.equals("****")) {
                    // Is that secure prop still in prop sheet def
                    PropDef securePropDef = unfilledProperties.getPropDef(propertyName);
                    if (securePropDef != null) {
                        propValue = securePropDef.getDefaultValue();
                    }                            
                }
                properties.put(propertyName, propValue);
            }
        }
        
        // Defaults from this process's own prop sheet are set first and request values after. A
        // submitted value for the same name therefore overrides the default. Defaults of component
        // or approval properties are not preset here.
        for (PropDef propDef : getPropSheetDef().getPropDefList()) {
                if (propDef.getDefaultValue() != null) {
                    builder.setProperty(propDef.getName(), propDef.getDefaultValue(), propDef.isSecure());
                }
        }
        
        // Override the defaults for the actual property
        for (Map.Entry<String, String> requestProperty : properties.entrySet()) {
            String name = requestProperty.getKey();
            // Each submitted value is checked against the tree, and the first invalid one aborts
            // the whole call with TranslatableException.
            if (!unfilledProperties.isValueValid(name, requestProperty.getValue())) {
                throw new TranslatableException("Property %s was given an invalid value: %s.", requestProperty.getKey(),
                        requestProperty.getValue());
            }

            // Look up the prop def to copy the secrets
            String value = requestProperty.getValue();
            // The secure flag from the tree travels with the value so the builder records it as
            // secure. A secure value that is still masked takes the prop def default.
            boolean secure = unfilledProperties.isPropertySecure(name);
            if (secure && StringUtils.equals(value, "****")) {
                PropDef propDef = unfilledProperties.getPropDef(name);
                if (propDef != null) {
                    value = propDef.getDefaultValue();
                }
            }
            
            builder.setProperty(name, value, secure);
        }

        // The remaining request settings are copied as given, without checks, including a null
        // schedule date or recurrence pattern.
        builder.setOnlyChanged(onlyChanged);
        builder.setScheduleDate(scheduleDate);
        builder.setRecurrencePattern(recurrencePattern);
        builder.setDescription(description);
        builder.setOverrideMaintenanceMode(overrideMaintenanceMode);
        // Copies every key of externalSecretStoreProps, with its string value, into a plain map
        // for the builder.
        builder.setExternalSecretStoreProperties(JSONUtilities.stringKeyStream(externalSecretStoreProps)
            .collect(Collectors.toMap(Function.identity(), key -> JSONUtilities.getStringFromJsonObject(externalSecretStoreProps, key))));
        
        return builder;
    }

    @Override
    public String getRequiredRoleId() {
        return requiredRoleId;
    }
    
    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
        getPersistenceData().setDirty(true);
    }
    
    /**
     * A null role clears the requirement.
     */
    public void setRequiredRole(Role requiredRole) {
        String requiredRoleId = null;
        if (requiredRole != null) {
            requiredRoleId = requiredRole.getId();
        }
        
        setRequiredRoleId(requiredRoleId);
    }
    
    public boolean userCanExecute(Environment environment) {
        return userCanExecute(environment, UserLookup.getUser());
    }
    
    /**
     * A null required role lets every user run the process. Otherwise the role is looked up by id,
     * and the user passes if their roles in any team holding the environment's security resource
     * include it. For example, having the role only in the second of two owning teams still
     * returns true, and the loop stops at that match.
     */
    public boolean userCanExecute(Environment environment, SecurityUser user) {
        boolean result = false;
        if (requiredRoleId != null) {
            Role userRole = FactoryLookup.getRoleFactory().getRoleById(requiredRoleId);
            
            List<TeamSpace> teams = FactoryLookup.getTeamFactory()
                    .getAllTeamsWithResource(environment.getSecurityResource());
            for (TeamSpace team : teams) {
                List<Role> roles = FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team, user);
                if(roles.contains(userRole)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        
        return result;
    }

    // Utilities
    
    public String getMetadataType() {
        return METADATA_TYPE;
    }
    
    /**
     * Looks up a process with the same name under the owner. A match that is this same process is
     * ignored, and the error message names the kind of owner.
     */
    private void duplicateCheck(String name) {
        ApplicationProcess duplicateName = null;

        Application app = getApplication();
        if (app != null) {
            duplicateName = getApplicationProcessFactory().getApplicationProcessForName(app, name);
        }

        ApplicationTemplate appTemplate = getApplicationTemplate();
        if (appTemplate != null) {
            duplicateName = getApplicationProcessFactory().getApplicationProcessForName(appTemplate, name);
        }

        if (duplicateName != null && !duplicateName.equals(this)) {
            if (app != null) {
                throw new TranslatableException("An application process named %s already exists for application %s.", name, app.getName());
            }
            else if (appTemplate != null) {
                throw new TranslatableException("An application process named %s already exists for application template %s.", name, appTemplate.getName());
            }
        }
    }

    /**
     * Loads the owner to check access. A SecurityException from the application lookup propagates.
     * For a template, it is swallowed when the user can read some application created from that
     * template, and rethrown otherwise.
     */
    public void assertRead() {
        if (applicationId != null) {
            // get the attached entity eagerly to ensure that we can read it
            getApplication();
        }
        if (applicationTemplateId != null ) {
            try { 
                getApplicationTemplate();
            }
            catch (SecurityException e) {
                // read access to an application created from the template is enough, even without
                // read access to the template itself
                boolean hasApplicationRead = getApplicationFactory().userHasReadAccessToApplicationForTemplate(applicationTemplateId);
                if (!hasApplicationRead) {
                    throw e;
                }
            }

        }
    }
    
    /**
     * Converts only SecurityException into false; any other exception from assertRead still
     * propagates.
     */
    public boolean userHasRead() {
        try { 
            assertRead(); 
            return true; 
        }
        catch (SecurityException e) { 
            return false; 
        }
    }

    /**
     * Deletion is delegated entirely to the factory; this object does not change its own state.
     */
    public void deleteApplicationProcess() {
        getApplicationProcessFactory().deleteApplicationProcess(this);
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    /**
     * For each for-each-tag step, reads the submitted property named stepName +
     * "/activity.tag.ids", a comma-separated list of tag ids, and rejects any id not configured on
     * that step. For example, a step named Web is checked against "Web/activity.tag.ids" =
     * "id1,id2", and both parsed ids must be in the step's list. Jettison's getString throws
     * JSONException for a missing key, so every such step needs an entry.
     */
    public void assertTagPropertiesValid(JSONObject properties) throws JSONException {
        Activity rootAct = getActivityGraph().getRootActivity();
        
        if (rootAct != null) {
            List<EachTagIteratorActivity> tagActivities =
                rootAct.getDescendantsWithClass(EachTagIteratorActivity.class);

            for (EachTagIteratorActivity tagAct : tagActivities) {
                String name = tagAct.getName();
                String propName = name + "/activity.tag.ids";
                String propValue = properties.getString(propName);
                String[] tagIds = propValue.split(",");

                List<UUID> actTagIds = tagAct.getTagIds();

                for (String tagId : tagIds) {
                    UUID tagUUID = UUIDUtil.fromString(tagId);
                    if (!actTagIds.contains(tagUUID)) {
                        throw new TranslatableException("Tag id \"%1\" is not allowed for the for each tag step named \"%2\"", tagId, name);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Produces text like "ApplicationProcess#<id> (Deploy)". getSimpleName reports the runtime
        // class, so a subclass shows its own name.
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
}
