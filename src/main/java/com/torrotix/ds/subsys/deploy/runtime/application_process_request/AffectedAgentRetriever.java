/*
 * Works out which agents a deployment request touches, first the agents behind each changed
 * resource and then the agents behind every resource of components that must be fully online.
 * getAffectedAgents takes the inventory changes from the request and resolves each changed
 * resource to its agent. It then scans the process's activity graph for changed-resource iterators
 * in all-mapped-resources mode. The monitored components that actually changed select target
 * components, and every environment resource of those targets is resolved to an agent too. The
 * only state is the request. A resource that resolves to no agent aborts the whole computation
 * with a TranslatableException.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Retrieves the set of affected agents for an application process request.
 */
public class AffectedAgentRetriever {
    
    private final ApplicationProcessRequest apr;

    public AffectedAgentRetriever(ApplicationProcessRequest apr) {
        // A null request is rejected here, so the later calls on apr need no null checks.
        this.apr = Objects.requireNonNull(apr);
    }
    
    /**
     * Gets agents affected by the deployment.
     * This is agents that either have a changed resource or have a resource of a component whose
     * resources must all be online because of a changed component.
     * @return the agents affected
     */
    public Set<Agent> getAffectedAgents() {
        List<ResourceInventoryChange> changes = apr.getResourceInventoryChanges();

        Set<Agent> affectedAgents = new HashSet<Agent>();

        for (ResourceInventoryChange change : changes) {
            Resource resource = change.getResource();

            // A null agent is fatal, and the message depends on the resource. If it sits under an
            // agent pool, the pool has no online agent; otherwise the resource has no agent at
            // all.
            Agent agent = resource.resolveAgent();
            if (agent == null) {
                if (resource.getRootAgentPool() != null) {
                    throw new TranslatableException("The following agent pool resource has no online agents: " 
                            + resource.getPath());
                }
                else {
                    throw new TranslatableException("The following component resource is orphaned from an agent: " +  
                            resource.getPath());
                }
            }
            // Collecting into a set removes duplicates, so two changed resources on the same agent
            // add that agent once.
            affectedAgents.add(agent);
        }
        
        
        // With no changes the activity scan is skipped and an empty set is returned, since no
        // monitored component can have changed.
        if (!changes.isEmpty()) {
            Set<Component> componentsAllResourcesMustBeOnlineFor = getComponentsAllResourceMustBeOnlineFor(changes);
            if (!componentsAllResourcesMustBeOnlineFor.isEmpty()) {
                // This takes every environment resource of the selected components, not just the
                // changed ones, which is what pulls unchanged agents into the result.
                List<Resource> resources = 
                        apr.getEnvironment().getResourcesForComponents(componentsAllResourcesMustBeOnlineFor);
                for (Resource resource : resources) {
                    Agent agent = resource.resolveAgent();
                    // Unlike the first loop, this check does not look at agent pools and always
                    // reports the resource as orphaned.
                    if (agent == null) {
                        throw new TranslatableException("The following component resource is orphaned from an agent: " + 
                                resource.getPath());
                    }
                    affectedAgents.add(agent);
                }
            }
        }
        
        return affectedAgents;
    }
    
    private Set<Component> getComponentsAllResourceMustBeOnlineFor(List<ResourceInventoryChange> changes) {
        Map<Component, Set<Component>> componentsToLookFor = getComponentsWithRunOnlyOnChangedAndAllMappedResources();
        Set<Component> componentsWithChange = getComponentsWithChange(changes);
        // retainAll on the key view removes whole map entries in place. For example, {A->{X},
        // B->{Y}} with changes only on A becomes {A->{X}}, and the method then returns {X}.
        componentsToLookFor.keySet().retainAll(componentsWithChange);
        
        //result is the union of the components mapped to the monitored components that have a change
        Set<Component> result = new HashSet<Component>();
        
        for (Collection<Component> set : componentsToLookFor.values()) {
            result.addAll(set);
        }
        
        return result;
    }

    private Set<Component> getComponentsWithChange(List<ResourceInventoryChange> changes) {
        //create set of change components
        Set<Component> result = new HashSet<Component>();
        for (ResourceInventoryChange change : changes) {
            // Several changes to the same component collapse into one entry.
            result.add(change.getComponent());
        }

        return result;
    }

    /**
     * Maps each monitored component to the components of changed resource iterators that run on all mapped
     * resources.
     * @return the map of monitored component to the components whose resources must be online
     */
    private Map<Component, Set<Component>> getComponentsWithRunOnlyOnChangedAndAllMappedResources() {
        Map<Component, Set<Component>> result = new HashMap<Component, Set<Component>>();

        ApplicationProcess appProc = apr.getApplicationProcess();
        Activity rootAct = appProc.getActivityGraph().getRootActivity();

        // A graph without a root yields an empty map, so only the changed resources' agents are
        // returned.
        if (rootAct != null) {
            for (ChangedResourceIteratorActivity changedAct : rootAct.getDescendantsWithClass(
                    ChangedResourceIteratorActivity.class)) {
                updateSetWithAffectedComponents(result, changedAct);
            }
        }

        return result;
    }

    /**
     * Update set with components.
     * @param result the result
     * @param changedAct the changed iterator
     */
    void updateSetWithAffectedComponents(Map<Component, Set<Component>> result, 
            ChangedResourceIteratorActivity changedAct) {
                
        // Only iterators in ALL_MAPPED_RESOURCES mode add targets; iterators in any other mode are
        // ignored.
        if (!changedAct.getResourceSelectionMode().equals(ChangedResourceIteratorActivity.
                ResourceSelectionMode.ALL_MAPPED_RESOURCES)) {
            return;
        }
        
        Component comp = changedAct.getComponent();
        // An iterator without a component contributes no target, even if it lists components to
        // monitor.
        if (comp != null) {
            for (Component compToMonitor : changedAct.getComponentsToMonitor()) {
                addCompToMonitorToCompForResources(compToMonitor, comp, result);
            }
        }
    }

    /**
     * Add component to monitor to list of components for resources.
     * @param compToMonitor the component to monitor
     * @param resourceComp the components for the resources (Target)
     * @param result the results to add to
     */
    private void addCompToMonitorToCompForResources(
            Component compToMonitor, Component resourceComp, Map<Component, Set<Component>> result) {

        // The set for a monitored component is created on first use. A target reached through
        // several iterators is then stored once.
        Set<Component> set = result.get(compToMonitor);
        if (set == null) {
            set = new HashSet<Component>();
            result.put(compToMonitor, set);
        }

        set.add(resourceComp);
    }
}
