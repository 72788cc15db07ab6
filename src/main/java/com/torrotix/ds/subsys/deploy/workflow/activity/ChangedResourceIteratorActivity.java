/*
 * Chooses the resources that a child activity should run on, for one component in the request's
 * environment, and keeps only those affected by changes to monitored components. The parent class
 * drives the resource iteration; this subclass supplies the resource list, the per-child setup
 * records and the child runtime properties. The execution context is held in a field only while
 * execute runs, so the getters can read runtime properties and runtime data during that call.
 * Settings such as component, tag, monitored components and selection mode are stored as string
 * activity properties and parsed back on each read.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangedResourceIteratorActivity extends AbstractResourceIteratorActivity {

    private static final Logger log =
        Logger.getLogger(ChangedResourceIteratorActivity.class);

    private static final long serialVersionUID = 0;

    private static final String RESOURCE_SELECTION_MODE =  "resource.selection.mode";
    public static final String COMPONENT_IDS =  "component.ids";
    public static final String COMPONENT_MONITOR_TAG =  "monitorTag";
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";

    /**
     * Set only for the duration of execute and reset to null in its finally block. Outside that
     * call the getters fall back to stored properties, but getResourceList reads from this field
     * directly, so it relies on being reached through execute.
     */
    private ExecutionContext executionContext;
    
    /**
     * ONLY_WHERE_COMPONENTS_CHANGED selects each resource whose root agent resource tree holds a
     * change to a monitored component. ALL_MAPPED_RESOURCES selects every mapped resource once any
     * monitored component has changed.
     */
    public enum ResourceSelectionMode {
        ONLY_WHERE_COMPONENTS_CHANGED,
        ALL_MAPPED_RESOURCES;
    }

    public ChangedResourceIteratorActivity(UUID id) {
        super(id);
        faultHandler = new ActivityFaultHandler(log);
    }

    public ChangedResourceIteratorActivity(String name, 
        Component component, List<Component> components, ResourceSelectionMode selectionMode, 
        Tag tag, Tag monitorTag, String preconditionScript) {
        super(name, preconditionScript);
        faultHandler = new ActivityFaultHandler(log);

        // Only non-null settings are stored, so a getter that finds the property missing uses its
        // default or fallback.
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        if (selectionMode != null) {
            setProperty("resource.selection.mode", selectionMode.toString());
        }
        // Component ids are joined with commas, so two components give "id1,id2". An empty list
        // stores an empty string, which getComponentIdsToMonitor reads as no explicit components.
        // The list itself must not be null, because it is iterated directly.
        String componentIds = "";
        for (Component checkComponent : components) {
            if (componentIds.length() > 0) {
                componentIds += ",";
            }
            componentIds += checkComponent.getId().toString();
        }
        setProperty("component.ids", componentIds);
        if (tag != null) {
            setProperty("activity.tag.id", tag.getId().toString());
        }
        if (monitorTag != null) {
            setProperty("monitorTag", monitorTag.getId().toString());
        }
    }

    @Override
    public synchronized ExecutionStatus execute(
            ExecutionContext executionContext) throws Exception {
        // The field must be set before the parent's iteration calls back into getResourceList and
        // the getters. It is cleared in finally, even when the iteration throws.
        setExecutionContext(executionContext);
        try {
            // call resource iteration implemented in abstract parent
            return super.execute(executionContext);
        }
        finally {
            setExecutionContext(null);
        }
    }

    /**
     * @return ID of the component to deploy, or null if none is set
     */
    public UUID getComponentId() {
        UUID result = null;
        String compId = null;
        // A component id found in the runtime properties wins over the stored one and is copied
        // into the stored property, so reads made after execute still see it.
        if (executionContext != null) {
            compId = executionContext.getRuntimeProperty("activity.component.id");
            if (compId != null) {
                setProperty("activity.component.id", compId);
            }
        }
        if (compId == null) {
            compId = getProperty("activity.component.id");
        }
        if (compId != null) {
            result = UUIDUtil.fromString(compId);
        }
        return result;
    }

    public Component getComponent() {
        Component result = null;
        // Each call begins and ends its own transaction around the lookup, which is closed even if
        // the lookup throws.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UUID id = getComponentId();
            if (id != null) {
                result = getComponentFactory().getComponentForId(id);
            }
        }
        finally {
            txman.end();
        }
        return result;
    }

    public List<Component> getComponentsToMonitor() {
        List<Component> result = new ArrayList<Component>();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<UUID> componentIds = getComponentIdsToMonitor();
            Tag tag = getComponentTagToMonitor();
            // Explicit component ids take precedence, and the tag is used only when no ids are
            // stored; if neither is set, the result is an empty list.
            if (!componentIds.isEmpty()) {
                for (UUID componentId : componentIds) {
                    result.add(getComponentFactory().getComponentForId(componentId));
                }
            }
            else if (tag != null) {
                result.addAll(getComponentFactory().getComponentsForTag(tag));
            }
        }
        finally {
            txman.end();
        }
        return result;
    }

    public List<UUID> getComponentIdsToMonitor() {
        List<UUID> result = new ArrayList<UUID>();
        String componentIds = getProperty("component.ids");
        if (!StringUtils.isEmpty(componentIds)) {
            // Empty pieces are skipped, so "a,,b" or a trailing comma yields only the real ids.
            for (String componentIdString : componentIds.split(",")) {
                if (!StringUtils.isEmpty(componentIdString)) {
                    result.add(UUIDUtil.fromString(componentIdString));
                }
            }
        }
        return result;
    }

    public Tag getComponentTagToMonitor() {
        Tag result = null;
        String tagProperty = getProperty("monitorTag");
        if (tagProperty != null) {
            result = getTagFactory().getTagForId(UUIDUtil.fromString(tagProperty));
        }
        return result;
    }

    public ResourceSelectionMode getResourceSelectionMode() {
        String modeStringValue = getProperty("resource.selection.mode");
        // A missing property means ONLY_WHERE_COMPONENTS_CHANGED. A stored value has to be an
        // exact constant name, because valueOf throws an exception for anything else.
        ResourceSelectionMode result = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        if (modeStringValue != null) {
            result = ResourceSelectionMode.valueOf(modeStringValue);
        }
        return result;
    }

    public UUID getTagId() {
        UUID result = null;
        // check if the tag property is set
        String tagIdString = getProperty("activity.tag.id");
        // fall back to the role id
        if (tagIdString == null) {
            tagIdString = getProperty("activity.role.id");
        }
        // process properties set as runtime data values
        if (tagIdString == null && executionContext != null) {
            // The runtime data may be either map type; any other type, or a missing entry, leaves
            // the tag id null.
            Serializable dataEntry = executionContext.getRuntimeDataEntry("iterationProperties");
            if (dataEntry instanceof HashMap) {
                HashMap<String, String> properties = (HashMap<String, String>) dataEntry;
                tagIdString = properties.get("tag.id");
            }
            else if (dataEntry instanceof SecurePropMap) {
                SecurePropMap properties = (SecurePropMap) dataEntry;
                tagIdString = properties.get("tag.id");
            }
        }
        if (tagIdString != null) {
            result = UUIDUtil.fromString(tagIdString);
        }
        return result;
    }

    public Tag getTag() {
        Tag result = null;
        UUID tagId = getTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }
        return result;
    }

    @Override
    protected ChildSetup createChildSetup() {
        return new ChangeResourceChildSetup();
    }

    @Override
    protected void setChildSetupProperties(List<ChildSetup> childSetups) {
        // Every child gets the same component and tag, both read once before the loop.
        // getComponent has to find a component here, because its id is used directly.
        UUID tagId = getTagId();
        String componentIdString = getComponent().getId().toString();
        String tagIdString = null;
        if (tagId != null) {
            tagIdString = tagId.toString();
        }
        for (ChildSetup setup : childSetups) {
            // The cast relies on the setup records having come from createChildSetup.
            ChangeResourceChildSetup crSetup = (ChangeResourceChildSetup) setup;
            crSetup.componentId = componentIdString;
            crSetup.tagId = tagIdString;
        }
    }

    @Override
    protected void setChildExecutionContextProperties(List<ChildSetup> childSetups) {
        for (ChildSetup setup : childSetups) {
            ChangeResourceChildSetup crSetup = (ChangeResourceChildSetup) setup;
            crSetup.executionContext.setRuntimeProperty(
                "activity.component.id", crSetup.componentId);
            // The tag property is set only when a tag id exists, so a child without a tag sees no
            // such runtime property.
            if (crSetup.tagId != null) {
                crSetup.executionContext.setRuntimeProperty(
                    "activity.tag.id", crSetup.tagId);
            }
        }
    }

    @Override
    protected List<Resource> getResourceList(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        // getTag goes through getTagId, so the tag can come from the activity properties or from
        // the iterationProperties runtime data.
        Tag tag = getTag();

        // Get base list of valid resources
        List<Resource> resourceList = new ArrayList<Resource> ();
        List<Component> componentsToGetResources = new ArrayList<>();
        componentsToGetResources.add(getComponent());
        List<Resource> resources = environment.getResourcesForComponents(componentsToGetResources);
        for (Resource resource : resources) {
            Agent agent = resource.resolveAgent();
            // When the agent.id runtime property is empty, resources of any agent pass; otherwise
            // only resources that resolve to that agent are kept.
            String agentIdString = executionContext.getRuntimeProperty("agent.id");
            if (isAgentValid(agent, agentIdString) && isResourceActiveWithTag(tag, resource)) {
                resourceList.add(resource);
            }
        }

        // Get list of components to monitor for changes in this iterator's environment
        List<Component> componentList = getComponentsToMonitor();
        // With no explicit ids and no tag, every component of the environment's application counts
        // as monitored.
        if (componentList.isEmpty()) {
            componentList = environment.getApplication().getComponentList();
        }
        Set<Component> components = new HashSet<Component>(componentList);
        
        // Get list of resource inventory changes for the request
        List<ResourceInventoryChange> changes = request.getResourceInventoryChanges();

        // Inventory entries recorded for the request are turned into ADD changes and appended to
        // the list returned by getResourceInventoryChanges, so both sources are matched together
        // below.
        List<ResourceInventoryEntry> requestChanges =
            getDeployInventoryFactory().getResourceEntriesForApplicationRequest(request);
        for (ResourceInventoryEntry change : requestChanges) {
            UUID resourceId = change.getResourceUuid();
            UUID versionId = change.getVersionUuid();
            UUID componentId = change.getComponentUuid();

            Resource resource = getResourceFactory().getResourceForId(resourceId);
            Version version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
            Component changeComponent = getComponentFactory().getComponentForId(componentId);

            // Only resource, component and version are filled in; the other constructor arguments
            // are null.
            changes.add(new ResourceInventoryChange(resource, null, changeComponent, null, 
                    version, InventoryChange.ChangeType.ADD));
        }

        // Filter base list of resources based on the changes
        List<Resource> finalResourceList = new ArrayList<Resource> ();
        ResourceSelectionMode resourceSelectionMode = getResourceSelectionMode();
        // Example: monitored {C1}, base resources R1 under agent X and R2 under agent Y, and one
        // change to C1 on a resource in X's recursive child list. This mode selects R1 and R2,
        // while the other mode selects only R1. With no change to a monitored component, both
        // modes return an empty list.
        if (resourceSelectionMode == ResourceSelectionMode.ALL_MAPPED_RESOURCES) {
            // Any change to a monitored component selects all mapped resources
            for (ResourceInventoryChange change : changes) {
                if (components.contains(change.getComponent())){
                    finalResourceList.addAll(resourceList);
                    // One matching change is enough, so the loop stops at the first one and the
                    // base list is added only once.
                    break;
                }
            }
        }
        else {
            // Only select resources whose agent resource has a change to a monitored component
            for (Resource resource : resourceList) {
                Resource rootAgentResource = resource.getRootAgentResource();
                List<Resource> rootAgentResourceChildren = null;
                // Children are listed only when there are changes to match. A resource without a
                // root agent resource keeps a null list and is never selected.
                if (rootAgentResource != null && !changes.isEmpty()) {
                    rootAgentResourceChildren = rootAgentResource.getRecursiveChildList();
                }
                for (ResourceInventoryChange change : changes) {
                    if (rootAgentResourceChildren != null 
                    && rootAgentResourceChildren.contains(change.getResource()) 
                    && components.contains(change.getComponent())) {
                        finalResourceList.add(resource);
                        // break stops a resource from being added once per matching change.
                        break;
                    }
                }
            }
        }

        return finalResourceList;
    }

    /**
     * Returns true if the resource is not deleted and has the given tag, if any
     */
    protected boolean isResourceActiveWithTag(Tag tag, Resource resource) {
        return !resource.isDeleted() && (tag == null || resource.hasTag(tag));
    }

    protected boolean isAgentValid(Agent agent, String agentIdString) {
        // An empty or null agent id accepts every resource, even one whose agent is null;
        // otherwise the agent's id string must equal it exactly.
        return StringUtils.isEmpty(agentIdString) || 
                (agent != null && agent.getId().toString().equals(agentIdString));
    }

    void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();   
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();   
    }

    /**
     * Adds the component and tag id strings, which setChildExecutionContextProperties copies into
     * each child's context.
     */
    static class ChangeResourceChildSetup extends AbstractResourceIteratorActivity.ChildSetup {
        String componentId;
        String tagId;
    }
}
