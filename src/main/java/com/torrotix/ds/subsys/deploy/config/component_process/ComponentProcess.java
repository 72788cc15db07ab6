package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A process belonging to a component.
 *
 */
public interface ComponentProcess
extends RoleLimitedProcess, PersistentProcess, GenericProcessContainer {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * @return The active state of this process
     */
    public Boolean isActive();
    
    /**
     * @param active The desired active state of the process
     */
    public void setActive(Boolean active);
    
    /**
     * @return true if this process has been marked as deleted.
     */
    public boolean isDeleted();
    
    /**
     * Get the default working directory.
     * @return the path to the working directory to use if the executed process does not specify one
     */
    public String getDefaultWorkingDir();
    
    /**
     * Set the default working directory.
     * @param defaultWorkingDir
     */
    public void setDefaultWorkingDir(String defaultWorkingDir);
    
    /**
     * @return Does this process require a version to run?
     */
    public Boolean isTakesVersion();
    
    /**
     * @param takesVersion Set whether this process requires a version to run
     */
    public void setTakesVersion(Boolean takesVersion);
    
    /**
     * @return the Component for this process, or null if the processes is not associated with a 
     *         component.
     * @see #getComponentTemplate()
     */
    public Component getComponent();
    
    /**
     * @return the id of the Component for this process, or null if the processes is not associated 
     *         with a component.
     * @see #getComponentTemplateId()
     */
    public UUID getComponentId();
    
    /**
     * @return the component template for this process, or null if the processes is not associated 
     *         with a component template.
     * @see #getComponent()
     */
    public ComponentTemplate getComponentTemplate();
    
    /**
     * @return the component template for this process, or null if the processes is not associated 
     *         with a component template. This method might be used for administrative functions 
     *         such as determining whether properties should allow editing.
     * @see #getComponentTemplate()
     */
    public ComponentTemplate getComponentTemplateAsAdmin();
    
    /**
     * @return the id of the component template for this process, or null if the processes is not 
     *         associated with a component template.
     * @see #getComponentId()
     */
    public UUID getComponentTemplateId();
    
    /**
     * @return Role id required to be able to execute this process, or null if there is no special 
     *         role required
     */
    @Override
    public String getRequiredRoleId();
    
    /**
     * @param requiredRoleId Set the role required to be able to execute this process, or null
     *                     to indicate no role is required
     */
    public void setRequiredRoleId(String requiredRoleId);
    
    /**
     * @return the inventory change type caused by the process.
     */
    public InventoryChange.ChangeType getInventoryActionType();
    
    /**
     * Set the way the process' version is added to the resource.
     * @param type
     */
    public void setInventoryActionType(InventoryChange.ChangeType type);
    
    /**
     * @return the configuration change type caused by the process.
     */
    public InventoryChange.ChangeType getConfigActionType();
    
    /**
     * Set the way the process might actually change an installed version's configuration.
     * @param type
     */
    public void setConfigActionType(InventoryChange.ChangeType type);
    
    /**
     * @return The inventory status for this component process; could be null
     */
    public String getStatus();
    
    /**
     * Set the inventory status for this component process.
     * @param status the status to use for this component process; could be null.
     */
    public void setStatus(String status);
    
    /**
     * Gets properties that are defined but not filled for this process.
     * @param prefix the property prefix
     * @return hierarchy-ready prop sheet def tree
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix);
    
    /**
     * Gets properties that are defined but not filled for this process when being run
     * on a version belonging to the given repository snapshot. One also needs to pass all 
     *  activities previously encountered during the iteration through all snapshots or 
     * relatively parallel processes to avoid duplicate entries.
     * @param prefix the property prefix
     * @param snapshot
     * @param filledActivities set of activities that would already provide their properties and 
     *                         shouldn't be added as command activities are.
     * @return hierarchy-ready prop sheet def tree
     */
    public PropSheetDefTree getUnfilledProperties(String prefix, Snapshot snapshot, Set<UUID> filledActivities);
    
    /**
     * Gets all secrets that are defined but not filled for this process when being run
     * on a version belonging to the given repository snapshot. One also needs to pass all 
     * activities previously encountered during the iteration through all snapshots or 
     * relatively parallel processes to avoid duplicate entries.
     * @param snapshot
     * @param filledActivities set of activities that would already provide their properties and 
     *                         shouldn't be added as command activities are.
     * @return a set of unfilled secrets
     */
    public Set<SecretPrompt> getUnfilledSecrets(Snapshot snapshot, Set<UUID> filledActivities);
    
    /**
     * Gets all inventory change objects for running this process on the provided resource
     * and version
     * @param resource the resource
     * @param version the version
     * @return List<ResourceInventoryChange> 
     */
    public List<ResourceInventoryChange> getResourceInventoryChanges(Resource resource, Version version);
    
    /**
     * Gets the process path. may be null
     * @return String
     */
    public String getProcessPath();

    //**********************************************************************************************
    // SECURITY METHODS
    //**********************************************************************************************
    
    /**
     * @param component the component to check against.  If the process requires a role, the user
     *        must have that role on a team containing the given component to be allowed to
     *        execute the process.
     * @return true if the user is allowed to execute the process for the given component
     */
    public boolean userCanExecute(Component component);
    
    /**
     * Checks whether the user has read access to the process.
     * Component processes: User must be able to read the component.
     * Component template processes: User must be able to read the component template OR
     *     one or more of the derived components.
     * @throws SecurityException if user does not have read on this process
     */
    public void assertRead() throws SecurityException;
    
    /**
     * Checks whether the user has edit access to the process: the Manage Processes action
     * on the component and/or component template of the process.
     * @throws SecurityException if user does not have edit on this process
     */
    public void assertEdit() throws SecurityException;
    
    /**
     * Checks if the user has read on the process.
     * @return true if the user has read on the process; false otherwise.
     */
    public boolean userHasRead();
    
    /**
     * Check to see if this process can be copied.
     * @throws TranslatableException if process is not copyable
     */
    public void validateCopy() throws TranslatableException;
    
    /**
     * Determines if the process is locked by someone else and therefore
     * cannot be edited.
     * @return true if the object is locked by someone else.
     */
    public boolean isLockedBySomeoneElse();

    /**
     * Determines if object is locked by someone else or is in a state that
     * makes it readonly (i.e., locking is required but item isn't locked).
     * @return true if the object is read-only.
     */
    public boolean isReadOnlyDueToLock();
}
