/*
 * Builds a resource iterator's list from the resources the current application process request has
 * actually touched. getResourceList walks the request's activity trace tree depth-first and reads
 * a resource id from each trace. It adds that resource and its ancestors, stopping at the nearest
 * environment base resource or the first resource with its own agent or agent pool. The set keeps
 * insertion order, so resources appear in the order they were found. The child setup hooks then
 * copy each resource's path and this activity's raw properties onto every child execution context.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TouchedResourceIteratorActivity extends AbstractResourceIteratorActivity {
    private static final Logger log = Logger.getLogger(TouchedResourceIteratorActivity.class);

    /**
     * Carries the resource path computed in setChildSetupProperties over to
     * setChildExecutionContextProperties.
     */
    static class TouchedResourceChildSetup extends ChildSetup {
        String resourcePath;
    }

    private static final long serialVersionUID = 1L;

    public TouchedResourceIteratorActivity(String name, String preconditionScript) {
        super(name, preconditionScript);
    }

    public TouchedResourceIteratorActivity(UUID id) {
        super(id);
    }

    @Override
    protected List<Resource> getResourceList(ApplicationProcessRequest request) {
        // Use an insertion ordered set
        LinkedHashSet<Resource> resources = new LinkedHashSet<Resource>();
        // Copied into a HashSet so the contains check made on every step of the recursion is a
        // hash lookup.
        Set<Resource> baseResources = new HashSet<Resource>(request.getEnvironment().getBaseResources());
        ActivityTrace rootTrace = request.getTrace().getRoot();
        addResourcesToListForActivityTraceTree(rootTrace, resources, baseResources);

        if (log.isTraceEnabled()) {
            log.trace("Final resource list!");
            for (Resource res : resources) {
                log.trace(res.getPath());
            }
        }

        return new ArrayList<Resource>(resources);
    }

    /**
     * Recurses into every child trace even when this trace has no resource or its lookup fails; a
     * failure is logged and only skips this trace's resource.
     */
    private void addResourcesToListForActivityTraceTree(ActivityTrace trace, Set<Resource> resources, Set<Resource> baseResources) {
        // Find resources touched by trace
        // The resource id may be stored under either of two property names
        String resId = trace.getPropertyValue("resource.id");
        if (resId == null) {
            resId = trace.getPropertyValue("activity.resource.id");
        }
        if (resId != null ){
            try {
                Resource resource = getResourceFactory().getResourceForId(
                        UUIDUtil.fromString(resId));
                if(!resources.contains(resource)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Found resource directly touched by process request: " + resource.getPath());
                    }
                    addResourceAndAncestorsToList(resource, resources, baseResources);
                }
            } catch (Exception e) {
                log.error("error adding resource to resource list", e);
            }
        }

        for (ActivityTrace child : trace.getChildren()) {
            addResourcesToListForActivityTraceTree(child, resources, baseResources);
        }
    }

    /**
     * A resource without an agent is not added, and its ancestors are not reached through it.
     * After a resource is added, the walk stops at a base resource or at a resource with its own
     * agent or pool. For example, for component resource C under agent resource A under group G,
     * where C reports hasAgent() and A has an agent: C is added, then A is added and the walk
     * ends, so G is left out.
     */
    private void addResourceAndAncestorsToList(Resource resource, Set<Resource> resources, Set<Resource> baseResources) {

        // If resource is already in list or doesn't have an agent, we don't want it
        if (resources.contains(resource) || !resource.hasAgent()) {
            if (log.isTraceEnabled()) {
                log.trace("Found a resource that has already been added, or doesn't have an agent to run steps on: " + resource.getPath());
            }
            return;
        }

        if(log.isTraceEnabled()) {
            log.trace("Found resource touched by process request : "  + resource.getPath());
        }

        resources.add(resource);

        // If we found a base resource of the environment, or if we have specified an agent or agent pool at non-base resource
        // level, we should stop adding parents to the list
        if (baseResources.contains(resource) || resource.getAgent() != null || resource.getAgentPool() != null) {
            if (log.isTraceEnabled()) {
                log.trace("Found a base resource of the environment: " + resource.getPath());
            }
            return;
        }

        // All non-top-level resources should have parents, so just double check that
        Resource parentResource = resource.getParent();
        // A null parent ends the walk after the resource itself has been added.
        if (parentResource != null) {
            if (log.isTraceEnabled()) {
                log.trace("Found resource parent of a resource touched by an request: " + parentResource.getPath());
            }
            addResourceAndAncestorsToList(parentResource, resources, baseResources);
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Found a resource without a parent???" + resource.getPath());
            }
        }
    }

    @Override
    protected ChildSetup createChildSetup()  {
        return new TouchedResourceChildSetup();
    }

    @Override
    protected void setChildSetupProperties(List<ChildSetup> childSetups) {
        for (ChildSetup setup: childSetups) {
            TouchedResourceChildSetup trSetup = (TouchedResourceChildSetup) setup;
            trSetup.resourcePath = trSetup.resource.getPath();
        }
    }


    @Override
    protected void setChildExecutionContextProperties(List<ChildSetup> childSetups) {
        Set<Map.Entry<String, String>> properties = getRawProperties().entrySet();
        for (ChildSetup setup: childSetups) {
            TouchedResourceChildSetup trSetup = (TouchedResourceChildSetup) setup;
            Activity activity = trSetup.executionContext.getActivity();
            for (Map.Entry<String, String> property : properties) {
                activity.setProperty(property.getKey(), property.getValue());
            }
            trSetup.executionContext.setRuntimeProperty("resourcePath", trSetup.resourcePath);
        }
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
