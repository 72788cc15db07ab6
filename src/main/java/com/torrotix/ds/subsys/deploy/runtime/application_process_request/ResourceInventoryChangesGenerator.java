/*
 * Predicts the resource inventory changes that one application process request would make, without
 * running it. The code walks the request's process graph and, for every component-process step,
 * works out the components, the component process, the resources and the versions involved. It
 * then asks each component process for its changes. Resources come from an enclosing resource
 * iterator, narrowed by tags when there is one, and versions come from whichever version-iterating
 * activity directly wraps the step. The results are collected in graph order, and repeats are
 * dropped.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.VersionResolver;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ResourceInventoryChangesGenerator {
    private final ApplicationProcessRequest apr;
    
    /**
     * Package-private, so only classes in this package can build one.
     */
    ResourceInventoryChangesGenerator(ApplicationProcessRequest req) {
        // fail fast on a null request
        req.getClass();
        apr = req;
    }
    
    /**
     * The request's own version list wins. The snapshot's versions are used only when that list is
     * empty and a snapshot exists.
     */
    public List<ResourceInventoryChange> getResourceInventoryChanges() {
        Snapshot snap = apr.getSnapshot();
        List<Version> versions = apr.getVersionList();
        if (snap != null && versions.isEmpty()) {
            versions = snap.getVersionList();
        }
        
        return getResourceInventoryChanges(apr.getEnvironment(), versions, snap, apr.isOnlyChanged());
    }
    
    private List<ResourceInventoryChange> getResourceInventoryChanges(Environment environment,
            List<Version> versions, Snapshot snapshot, boolean onlyChanged) {
        ApplicationProcess proc = apr.getApplicationProcess();
        List<ResourceInventoryChange> result = new ArrayList<ResourceInventoryChange>();
        // Removes duplicates by string form. A later change whose toString matches an earlier one
        // is dropped even when it is a different object, and the first occurrence keeps its
        // position.
        Set<String> encounteredChangeStrings = new HashSet<String>();
        
        Application application = environment.getApplication();
        
        // An empty graph, with no root, yields an empty list.
        Activity rootActivity = proc.getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            for (RunComponentProcessActivity componentChild : rootActivity
                    .getDescendantsWithClass(RunComponentProcessActivity.class)) {
                List<Component> componentsToExecuteOn =
                        componentChild.getAvailableComponents(application);
                Map<UUID, ComponentProcess> component2ComponentProcess;
                // Steps that serve several components look up their process by name for each
                // component. Otherwise there is a single entry keyed by the configured component
                // id, so every other available component finds no process and is skipped below.
                if (componentChild.canInformForMultipleComponents()) {
                    component2ComponentProcess =
                            getComponentProcessFactory().getComponentProcessForComponentsByName(
                                    componentsToExecuteOn,
                                    componentChild.getConfiguredComponentProcessName());
                } else {
                    component2ComponentProcess = new HashMap<UUID, ComponentProcess>();
                    component2ComponentProcess.put(componentChild.getConfiguredComponentId(),
                            componentChild.getComponentProcess(snapshot));
                }

                for (Component component : componentsToExecuteOn) {
                    ComponentProcess componentProcess = component2ComponentProcess.get(component.getId());
                    Activity firstParent = componentChild.getParentActivity();
                    // Skips a component that has no process and a step that has no parent, because
                    // a resource iterator cannot be found without one.
                    if (componentProcess == null || firstParent == null) {
                        continue;
                    }
                    else {
                        Activity secondParent = firstParent.getParentActivity();
                        // Handles the shape where the step sits under another activity that is
                        // itself inside a resource iterator. Versions are then resolved per
                        // resource, using that middle activity.
                        if (secondParent != null && secondParent instanceof ComponentEnvironmentIteratorActivity) {
                            // Get the tags from an enclosing tag iteration activity.
                            ComponentEnvironmentIteratorActivity resourceIterator =
                                    (ComponentEnvironmentIteratorActivity) secondParent;
                            
                            // The search starts at the step itself and climbs upward. When no tag
                            // iterator is found, the resource iterator's own tag is used instead.
                            List<Tag> tags = getTagsFromParentActivities(componentChild);
                            
                            List<Resource> resourceList;
                            if (!tags.isEmpty()) {
                                resourceList = resourceIterator.getResourceList(environment, component, tags);
                            }
                            else {
                                resourceList = resourceIterator.getResourceList(
                                    environment, resourceIterator.getTag(), component);
                            }
                            
                            for (Resource resource : resourceList) {
                                List<ResourceInventoryChange> changes = getResourceInventoryChangesFromResourceAndActivity(
                                        resource, componentChild, environment, versions, onlyChanged, component, 
                                        componentProcess);
                                for (ResourceInventoryChange change : changes) {
                                    String changeString = change.toString();
                                    if (!encounteredChangeStrings.contains(changeString)) {
                                        result.add(change);
                                        encounteredChangeStrings.add(changeString);
                                    }
                                }
                            }
                        }
                        else if (firstParent instanceof ComponentEnvironmentIteratorActivity) {
                                // Just iterate.
                                ComponentEnvironmentIteratorActivity resourceIterator =
                                        (ComponentEnvironmentIteratorActivity) firstParent;
                                // The step sits directly inside the resource iterator, so no
                                // version activity applies. Each resource yields a single change,
                                // built with the last three constructor arguments null. A
                                // component whose step fits neither shape adds nothing.
                                List<Resource> resourceList = resourceIterator.getResourceList(
                                        environment, resourceIterator.getTag(), component);
                                for (Resource resource : resourceList) {
                                    ResourceInventoryChange change = 
                                            new ResourceInventoryChange(resource, componentProcess, component, 
                                                    null, null, null);
                                    
                                    String changeString = change.toString();
                                    if (!encounteredChangeStrings.contains(changeString)) {
                                        result.add(change);
                                        encounteredChangeStrings.add(changeString);
                                    }
                                }
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the tags of the nearest EachTagIteratorActivity, checking the given activity before
     * its ancestors. It returns an empty list if the climb reaches the root without finding one.
     * The recursion depth equals the activity's nesting depth.
     */
    protected List<Tag> getTagsFromParentActivities(Activity activity) { 
        List<Tag> tags = new ArrayList<>();
        if (activity instanceof EachTagIteratorActivity) {
            tags = ((EachTagIteratorActivity)activity).getTags();
        }
        else if (activity.getParentActivity() != null) {
            return getTagsFromParentActivities(activity.getParentActivity());
        }
        return tags;
    }

    private List<ResourceInventoryChange> getResourceInventoryChangesFromResourceAndActivity(
            Resource resource, Activity activity, Environment environment,
            List<Version> versions, boolean onlyChanged, Component component,
            ComponentProcess componentProcess) {
        
        // Stays empty when the parent is none of the version activities below, so the method then
        // returns no changes.
        List<Version> versionList = Collections.emptyList(); 
        
        Activity parentActivity = activity.getParentActivity();
        
        if (parentActivity instanceof AllVersionsIteratorActivity || 
                parentActivity instanceof InventoryVersionDiffActivity) {
            // A version preset configured for the component takes precedence over the request's
            // versions. It is resolved against the environment.
            String preset = apr.getApplicationProcess().getVersionPresetForComponent(component);
            
            if (preset != null) {
                VersionResolver versionResolver = new VersionResolver(environment, null, component);
                versionList = versionResolver.resolveValue(preset);
            }
            else {
                // all given versions belonging to this component.
                versionList = getVersionsForComponent(component, versions);
            }
            // The diff activity then narrows the candidate list for this particular resource,
            // honouring onlyChanged.
            if (parentActivity instanceof InventoryVersionDiffActivity) {
                InventoryVersionDiffActivity versionIterator =
                        (InventoryVersionDiffActivity) parentActivity;

                versionList =
                        versionIterator.getVersionList(resource, component, versionList, onlyChanged);
            }
        }
        else if (parentActivity instanceof UninstallAllVersionsIteratorActivity) {
            UninstallAllVersionsIteratorActivity versionIterator =
                    (UninstallAllVersionsIteratorActivity) parentActivity;
            versionList = versionIterator.getVersionList(null, resource, component);
        }
        else if (parentActivity instanceof UninstallVersionDiffActivity) {
            UninstallVersionDiffActivity versionIterator =
                    (UninstallVersionDiffActivity) parentActivity;
            // Unlike the install branches, this receives the full version list, not one filtered
            // to the component.
            versionList = versionIterator.getVersionList(resource, versions, component,
                    onlyChanged);
        }
        
        List<ResourceInventoryChange> result = new ArrayList<ResourceInventoryChange>();
        // Joins each version's changes in version order, and this order carries through into the
        // final result.
        for (Version version : versionList) {
            result.addAll(componentProcess.getResourceInventoryChanges(resource, version));
        }
        return result;
    }

    /**
     * Keeps the versions whose component equals the given one, preserving their original order. An
     * empty input gives an empty list.
     */
    private List<Version> getVersionsForComponent(Component component, List<Version> versions) {
        List<Version> result = new ArrayList<Version>();

        for (Version version : versions) {
            if (version.getComponent().equals(component)) {
                result.add(version);
            }
        }

        return result;
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
}
