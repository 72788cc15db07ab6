/*
 * Holds the stored settings of a process owned by either a component or a component template, and
 * works out from its activity graph what the process needs and what it changes. Setters mark the
 * persistence data dirty so the change is saved, while some getters turn a null field back into
 * its default. A new name is checked against the owning component and template through the process
 * factory before it is stored. Permission checks look up the owner through the factories, and lock
 * queries use the process lock factory and the system configuration. The activity-graph walks
 * share a caller-supplied set of visited activity ids, so nested process steps are expanded only
 * once.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractComponentProcess 
        extends AbstractPersistentProcess 
        implements ComponentProcess {
    private static final long serialVersionUID = -5540839455923006336L;
    
    /**
     * Property expression used as the working directory when none is stored; getDefaultWorkingDir
     * also falls back to it whenever the field has been set to null, for example by
     * setDefaultWorkingDir(null).
     */
    public static final String DEFAULT_WORKING_DIR = "${p:resource/work.dir}/${p:component.name}";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The path to the working directory to use if the executed process does not specify one.
     */
    String defaultWorkingDir = DEFAULT_WORKING_DIR;
    
    /**
     * Role required for user to execute this component process.
     * Null indicates user does not need a special role in order to be able to execute this
     * process.
     */
    String requiredRoleId = null;
    
    /**
     * The component associated with this workflow.
     */
    UUID componentId;
    
    /**
     * The component template associated with this workflow.
     */
    UUID componentTemplateId;
    
    /**
     * The active state of this process.
     */
    Boolean active = true;
    
    /**
     * Does this process require a version to run?
     */
    Boolean takesVersion = false;
    
    /**
     * Does this process add a version's inventory?
     */
    InventoryChange.ChangeType versionChangeType;
    
    /**
     * If the process results in a version's inventory being added, what status is used?
     */
    String statusName;
    
    /**
     * Does this process change inventory or just add or remove it?
     */
    InventoryChange.ChangeType configChangeType;

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    
    /**
     * Constructor
     */
    protected AbstractComponentProcess(UUID id) {
        super(id);
    }
    
    /**
     * Constructor for VC
     */
    protected AbstractComponentProcess() {
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /** 
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        // Delegates with control characters disallowed, so every caller going through the
        // interface gets the strict check.
        setName(name, false);
    }
    
    /**
     * Set the name, checking its length, control characters (unless allowed) and collisions
     * with other processes of the same component or component template.
     */
    public void setName(String name, boolean allowControlCharacters) {
        // Returns without any check when the name is unchanged, so saving a process again under
        // its own name never triggers the duplicate-name lookups; Objects.equals also treats two
        // nulls as equal.
        if (!Objects.equals(getName(), name)) {
            // The length must be 1 to 255, so an empty name fails here before any factory lookup.
            Validate.checkStringLength(name, 1, 255, "name");
            if (!allowControlCharacters) {
                Validate.checkStringForControlCharacters(name);
            }
            // Both collision checks run before the name is stored, so an exception from either one
            // leaves the old name in place; each check does nothing when its owner id is null.
            checkExistingComponentIDForName(name);
            checkExistingComponentTemplateIDForName(name);
            
            // The value is stored through the base class only after every check above has passed.
            super.restoreName(name);
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#isActive()
     */
    @Override
    public Boolean isActive() {
        // A null read from storage counts as active, and the field is repaired in place so later
        // reads and serialization see true.
        if(active == null) {
            active = true;
        }
        
        return active;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setActive(java.lang.Boolean)
     */
    @Override
    public void setActive(Boolean active) {
        // Boolean.TRUE.equals maps null to false, so setActive(null) deactivates the process,
        // while isActive reads a stored null as true.
        this.active = Boolean.TRUE.equals(active);
        
        getPersistenceData().setDirty(true);
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#isDeleted()
     */
    @Override
    public boolean isDeleted() {
        return getPersistenceData().isDeleted();
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getDefaultWorkingDir()
     */
    @Override
    public String getDefaultWorkingDir() {
        if (defaultWorkingDir == null) {
            defaultWorkingDir = DEFAULT_WORKING_DIR;
        }
        return defaultWorkingDir;
    }
    
    /**
     * Set the default working directory
     * @param defaultWorkingDir String
     */
    @Override
    public void setDefaultWorkingDir(String defaultWorkingDir) {
        this.defaultWorkingDir = defaultWorkingDir;
        
        getPersistenceData().setDirty(true);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#isTakesVersion()
     */
    @Override
    public Boolean isTakesVersion() {
        // Null counts as false, so callers always get a non-null Boolean even though the field is
        // boxed.
        return Boolean.TRUE.equals(takesVersion);
    }

    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setTakesVersion(java.lang.Boolean)
     */
    @Override
    public void setTakesVersion(Boolean takesVersion) {
        // As in setActive, null becomes false before it is stored.
        this.takesVersion = Boolean.TRUE.equals(takesVersion);
        
        getPersistenceData().setDirty(true);
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponent()
     */
    @Override
    public Component getComponent() {
        Component result = null;
        
        // A process owned by a template has a null componentId and gets null back without a
        // lookup; assertRead relies on this same factory lookup for its read check.
        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }
        
        return result;
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentId()
     */
    @Override
    public UUID getComponentId() {
        return componentId;
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentTemplate()
     */
    @Override
    public ComponentTemplate getComponentTemplate() {
        ComponentTemplate result = null;
        
        // A process owned by a component has a null componentTemplateId and gets null back without
        // a lookup.
        if (componentTemplateId != null) {
            result = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        }
        
        return result;
    }
    
    /** 
     * @return componentTemplate This property is returned, even when the current user doesn't have
     *                     access to it. This can be useful for displaying properties that don't 
     *                     allow editing when the CT is inaccessible.
     */
    @Override
    public ComponentTemplate getComponentTemplateAsAdmin() {
        // Read access to the process is checked first under the current user, so only a user who
        // can read the process, directly or through a component derived from the template, reaches
        // the lookup below.
        assertRead();
        // Runs getComponentTemplate as the system user, so a template the current user cannot read
        // is still returned.
        return UserLookup.impersonateSystem(this::getComponentTemplate);
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentTemplateId()
     */
    @Override
    public UUID getComponentTemplateId() {
        return componentTemplateId;
    }
    
    /**
     * Required Role Id to be able to execute the process.  Null if none.
     */
    @Override
    public String getRequiredRoleId() {
        return this.requiredRoleId;
    }
    
    /**
     * Set the Role needed to be able to execute the process.
     * @param requiredRoleId null to remove any Role requirement, or the Role required to be able to execute the process.
     */
    @Override
    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
        getPersistenceData().setDirty(true);
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getInventoryActionType()
     */
    @Override
    public InventoryChange.ChangeType getInventoryActionType() {
        // The backing field is versionChangeType; getResourceInventoryChanges uses it for the
        // entry that represents the process itself.
        return this.versionChangeType;
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setInventoryActionType(com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeType)
     */
    @Override
    public void setInventoryActionType(InventoryChange.ChangeType type) {
        this.versionChangeType = type;
        
        getPersistenceData().setDirty(true);
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getConfigActionType()
     */
    @Override
    public InventoryChange.ChangeType getConfigActionType() {
        return this.configChangeType;
    }
    
    /** 
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setConfigActionType(com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeType)
     */
    @Override
    public void setConfigActionType(InventoryChange.ChangeType type) {
        this.configChangeType = type;
        
        getPersistenceData().setDirty(true);
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getStatus()
     */
    @Override
    public String getStatus() {
        // This field is the status that getResourceInventoryChanges resolves for the process-level
        // entry when versionChangeType is set.
        return statusName;
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setStatus(java.lang.String)
     */
    @Override
    public void setStatus(String status) {
        this.statusName = status;
        
        getPersistenceData().setDirty(true);
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#delete()
     */
    @Override
    public void delete() {
        // Each owner that exists must allow Manage Processes; if either assertAction call throws,
        // the deleted flag is never set.
        Component component = getComponent();
        if (component != null) {
            component.assertAction("Manage Processes");
        }
        
        ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            componentTemplate.assertAction("Manage Processes");
        }
        
        // The process is only flagged, not removed; isDeleted reads this same flag.
        getPersistenceData().setDeleted(true);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getUnfilledProperties(java.lang.String)
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix) {
        // Starts with no snapshot and a fresh visited set, so every activity in the graph is
        // counted once.
        return getUnfilledProperties(prefix, null, new HashSet<>());
    }
    
    /**
     * Check for other processes with this name associated with the same component Id.
     * @param name
     */
    private void checkExistingComponentIDForName(String name) {
        // A process owned by a template has a null componentId and skips this check;
        // checkExistingComponentTemplateIDForName covers that case.
        if (componentId != null) {
            // Subclasses can turn the check off by overriding doDuplicateNameCheck.
            if (doDuplicateNameCheck()) {
                // Check if the process name collides with a different process in the component.
                Component component = getComponent();
                ComponentProcess duplicateProcess = 
                        getComponentProcessFactory().getComponentProcessForName(component, name);
                
                // The lookup can return this very process, which does not count as a collision.
                if (duplicateProcess != null && !duplicateProcess.equals(this)) {
                    throw new TranslatableException("A component process named %s already exists for" 
                            + " component %s.", name, component.getName());
                }
            }
        }
    }

    /**
     * @param prefix   String
     * @param snapshot Snapshot
     * @param filledActivities Set<UUID>
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getUnfilledProperties(java.lang.String, com.torrotix.ds.subsys.deploy.config.Snapshot, java.util.Set)
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix, Snapshot snapshot, 
            Set<UUID> filledActivities) {
        // The process's own property definitions form the root of the tree under the given prefix,
        // and the unfilled properties of its steps are added beneath it.
        PropSheetDefTree result = new PropSheetDefTree(prefix, getPropSheetDef());

        Activity rootActivity = getActivityGraph().getRootActivity();
        // A process with no root activity yields only its own definitions.
        if (rootActivity != null) {
            for (PluginCommandActivity pluginChild 
                    : rootActivity.getDescendantsWithClass(PluginCommandActivity.class)) {
                // Only add if the set didn't already do it
                if (filledActivities.add(pluginChild.getId())) {
                    // Set.add returns false for an id already seen, so a plugin step reached again
                    // through another process adds nothing.
                    result.addPropSheetDefTree(pluginChild.getUnfilledProperties());
                }
            }

            // Nested process steps recurse with the same visited set; because a step's id is
            // recorded before recursing, processes that run each other stop expanding once a run
            // step is seen a second time.
            for (RunComponentProcessActivity runChild 
                    : rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class)) {
                // Only add if the set didn't already do it
                if (filledActivities.add(runChild.getId())) {
                    // The snapshot and the shared set are handed down, so nested processes filter
                    // against the same visited ids.
                    result.addPropSheetDefTree(runChild.getUnfilledProperties(null, snapshot, 
                            filledActivities));
                }
            }
        }

        return result;
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getUnfilledSecrets
     */
    @Override
    public Set<SecretPrompt> getUnfilledSecrets(Snapshot snapshot, Set<UUID> filledActivities) {
        // Gathers secret prompts into a HashSet, so prompts that are equal by SecretPrompt.equals
        // from different steps collapse into one entry.
        Set<SecretPrompt> result = new HashSet<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            for (PluginCommandActivity pluginChild 
                    : rootActivity.getDescendantsWithClass(PluginCommandActivity.class)) {
                // Only add if the set didn't already do it
                if (filledActivities.add(pluginChild.getId())) {
                    result.addAll(pluginChild.getUnfilledSecrets());
                }
            }

            for (RunComponentProcessActivity runChild 
                    : rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class)) {
                // Only add if the set didn't already do it
                if (filledActivities.add(runChild.getId())) {
                    // The run step's id was added just before this call, so the recursion cannot
                    // come back through this same step.
                    result.addAll(runChild.getUnfilledSecrets(null, snapshot, filledActivities, null, null));
                }
            }
        }

        return result;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getResourceInventoryChanges(com.torrotix.ds.subsys.resource.domain.Resource, com.torrotix.ds.subsys.deploy.config.Version)
     */
    @Override
    public List<ResourceInventoryChange> getResourceInventoryChanges(Resource resource, 
            Version version) {
        // Builds one entry per add or remove inventory step in the graph, then always appends one
        // entry for the process itself, so the list is never empty. Example: one add step, one
        // remove step and versionChangeType ADD give three entries: ADD, REMOVE, then ADD with the
        // process's own status.
        List<ResourceInventoryChange> result = new ArrayList<ResourceInventoryChange>();
        
        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            // All add-step entries come before all remove-step entries, whatever their place in
            // the graph.
            List<Activity> inventoryChildren = new ArrayList<Activity>();
            inventoryChildren.addAll(rootActivity.getDescendantsWithClass(
                    AddResourceInventoryActivity.class));
            inventoryChildren.addAll(rootActivity.getDescendantsWithClass(
                    RemoveResourceInventoryActivity.class));
            
            for (Activity rawChild : inventoryChildren) {
                AddResourceInventoryActivity inventoryChild;
                RemoveResourceInventoryActivity removeInventoryChild;
                String statusName;
                InventoryChange.ChangeType actionType;
                
                // Only the two classes collected above can appear here, so anything that is not an
                // add step is a remove step.
                if (rawChild instanceof AddResourceInventoryActivity) {
                    inventoryChild = (AddResourceInventoryActivity)rawChild;
                    
                    statusName = inventoryChild.getStatusName();
                    actionType = InventoryChange.ChangeType.ADD;
                }
                else {
                    removeInventoryChild = (RemoveResourceInventoryActivity)rawChild;
                    
                    statusName = removeInventoryChild.getStatusName();
                    actionType = InventoryChange.ChangeType.REMOVE;
                }
                
                // The step's status name is turned into a Status through the status factory.
                Status status = getStatusFactory().getInventoryStatus(statusName);
                // The component comes from the version rather than from componentId, so a process
                // owned by a template still records the version's component.
                ResourceInventoryChange child = new ResourceInventoryChange(
                        resource, this, version.getComponent(), status, version, actionType);
                result.add(child);
            }
        }

        // Here statusName is the field, because the loop's local variable of the same name is out
        // of scope; the process status applies only when a version change type is set.
        if (versionChangeType != null) {
            Status status = getStatusFactory().getInventoryStatus(statusName);
            ResourceInventoryChange rootChild = new ResourceInventoryChange(
                    resource, this, version.getComponent(), status, version, versionChangeType);
            result.add(rootChild);
        }
        else {
            // Without a version change type the entry still records the resource, the process and
            // the version, with a null status and a null change type.
            ResourceInventoryChange child = new ResourceInventoryChange(
                    resource, this, version.getComponent(), null, version, null);

            result.add(child);
        }

        return result;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#userCanExecute(com.torrotix.ds.subsys.deploy.config.Component)
     */
    @Override
    public boolean userCanExecute(Component component) {
        // Starts false, so when a role is required the user is refused unless some team matches,
        // including when there are no teams at all.
        boolean result = false;
        
        /*
         * A null required role means anyone can execute the process.
         * If a role is not null, then the user must have the required role on a team that contains the 
         * component.
         */
        if (requiredRoleId != null) {
            SecurityUser user = UserLookup.getUser();
            // The role is resolved once before the loop, and each team's roles for the user are
            // compared to it with List.contains.
            Role userRole = FactoryLookup.getRoleFactory().getRoleById(requiredRoleId);
            // Only teams holding the security resource of the component passed in count, not those
            // of this process's own componentId.
            List<TeamSpace> teams = FactoryLookup.getTeamFactory().getAllTeamsWithResource(component.getSecurityResource());
            TO_NEXT_TEAM_FOR_LOOP:
            for (TeamSpace team : teams) {
                List<Role> roles = FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team, user);
                /*
                 * Check the required role to see if the user has it on the team.
                 */
                if (roles.contains(userRole)) {
                    // Stops at the first team where the user holds the role.
                    result = true;
                    break TO_NEXT_TEAM_FOR_LOOP;
                }
            }
        }
        else {
            result = true;
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#assertRead()
     */
    @Override
    public void assertRead() {
        // The returned component is discarded; any SecurityException from the lookup propagates to
        // the caller.
        if (componentId != null) {
            // Checks using the component's resource
            getComponent();
        }
        
        if (componentTemplateId != null) {
            // For a template process, failing to read the template is forgiven when the user can
            // read at least one component based on it; otherwise the original exception is
            // rethrown.
            try {
                // Checks using the component template's resource
                getComponentTemplate();
            }
            catch (SecurityException e) {
                // No access to CT, let's see if we have access to components based on that CT
                boolean hasComponentRead = getComponentFactory().doesUserHaveReadAccessToComponentsForTemplate(componentTemplateId);
                if (!hasComponentRead) {
                    throw e;
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#assertEdit()
     */
    @Override
    public void assertEdit() {
        // When both owner ids are set, both owners must allow Manage Processes; the first failure
        // stops the check.
        if (componentId != null) {
            // Checks using the component's resource
            getComponent().assertAction("Manage Processes");
        }
        
        if (componentTemplateId != null) {
            // Checks using the component template's resource
            getComponentTemplate().assertAction("Manage Processes");
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#userHasRead()
     */
    @Override
    public boolean userHasRead() {
        try {
            // A SecurityException from assertRead becomes false; any other exception still
            // propagates.
            assertRead();
            return true;
        }
        catch (SecurityException e) {
            return false;
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#validateCopy()
     */
    @Override
    public void validateCopy() {
        Activity root = getActivityGraph().getRootActivity();
        // A process with no root activity cannot be copied.
        if (root == null) {
            throw new TranslatableException("A component process must have activity before it can " 
                    + "be copied.");
        }

        // A Run Component Process step anywhere below the root blocks the copy, not just a direct
        // child.
        if (!root.getDescendantsWithClass(RunComponentProcessActivity.class).isEmpty()) {
            throw new TranslatableException("Cannot paste processes that use a 'Run Component " 
                    + "Process' Step.");
        }

        // The graph is validated before subprocess permissions are checked, so an invalid graph
        // reports that error first.
        RootActivityValidator validator = new RootActivityValidator(root);
        validator.assertValid();
        
        validator.assertPermissionToSubprocessesForNewProcess();
    }

	@Override
    public boolean isLockedBySomeoneElse() {
		// Determine if the item is locked by someone other than the current user.
        ProcessLock lock = getProcessLockFactory().getLockForProcess(this);
        // With no lock, or with a lock whose holder equals the current user, the process does not
        // count as locked by someone else.
        if (lock != null && !UserLookup.getUser().equals(lock.getUserHoldingLock())) {
            return true;
        }

        return false;
	}
    
    @Override
    public boolean isReadOnlyDueToLock() {
        ProcessLock lock = getProcessLockFactory().getLockForProcess(this);
        // No lock with locking required gives read-only; no lock without that requirement falls
        // through and gives false; a lock gives read-only only when another user holds it.
        if (lock == null) {
        	// If we require processes to be locked before they can be edited and aren't locked,
        	// then we are read-only.
        	if (SystemConfiguration.getInstance().isProcessLockingRequired()) {
        		return true;
        	}
        }
        
        return isLockedBySomeoneElse();
    }

    private void checkExistingComponentTemplateIDForName(String processName) {
        // Works like the component check, but the factory finds whichever object holds the
        // colliding process, and that object decides the outcome in handleProcessCollision, which
        // receives the name and the template name.
        if (componentTemplateId != null) {
            boolean doDuplicateNameCheck = doDuplicateNameCheck();
            if (doDuplicateNameCheck) {
                // Check if the process name collides with a different process in the CT.
                ComponentTemplate componentTemplate = getComponentTemplate();
                HasComponentProcess collidingObject =
                        getComponentProcessFactory().findObjectWithCollidingProcess(componentTemplate, this, processName);
                // With no colliding object nothing happens; an exception from
                // handleProcessCollision aborts setName before the name is stored.
                if (collidingObject != null) {
                    collidingObject.handleProcessCollision(processName, componentTemplate.getName());
                }
            }
        }
    }

    /**
     * Some subclasses determine whether or not the object should do a duplicate name check
     * based on other properties.  Subclasses can return false to disable the check.
     *
     * @return true if a subclass is doing a duplicate name check.  false disables the check.
     */
    protected boolean doDuplicateNameCheck() {
        // The default keeps both collision checks on.
        return true;
    }

    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************

    private ComponentFactory getComponentFactory() {
        // Each helper asks FactoryLookup on every call instead of caching the factory in a field.
        return FactoryLookup.getComponentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ProcessLockFactory getProcessLockFactory() {
        return FactoryLookup.getProcessLockFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
