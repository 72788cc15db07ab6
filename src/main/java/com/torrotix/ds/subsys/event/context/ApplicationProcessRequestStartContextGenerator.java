/*
 * Builds the template context for the start of an application process request. Besides the request
 * and its application, process, environment, versions, properties and user, it groups the
 * request's resource inventory changes by component name. Templates can then list the changes per
 * component in name order. Unlike the completion generator, it reads the request directly from the
 * event without switching to the system user, and it adds no workflow trace.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartEvent;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationProcessRequestStartContextGenerator implements ContextGenerator {

    @Override
    public Map<String, Object> generateContext(Event event) {
        Map<String, Object> context = new HashMap<String, Object>();
        ApplicationProcessRequestStartEvent processEvent = (ApplicationProcessRequestStartEvent)event;
        ApplicationProcessRequest request = processEvent.getApplicationProcessRequest();
        
        context.put("fn", DeployTemplateHelper.getInstance());
        
        List<ResourceInventoryChange> changes = request.getResourceInventoryChanges();
        // Adds the "uniqueComponentNames" and "changesByComponent" entries; the remaining entries
        // are independent of these.
        appendInventoryToContext(context, changes);

        context.put("request", request);
        context.put("application", request.getApplication());
        context.put("applicationProcess", request.getApplicationProcess());
        context.put("environment", request.getEnvironment());
        context.put("versions", request.getVersionList());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        context.put("resourceFactory", FactoryLookup.getResourceFactory());

        return context;
    }
    
    /**
     * Add the data required to show the inventory changes to the context.
     *
     * @param context Add the data to this.
     * @param changes From this list.
     */
    private void appendInventoryToContext(Map<String,Object> context,
            List<ResourceInventoryChange> changes) {
        // One pass fills both structures. The map gives each component's changes in the order they
        // appear in the input, and the list gives each name once for sorting. For example, changes
        // for components B, A, B yield names [A, B] after sorting, and B's map entry holds its two
        // changes in the order seen.
        Map<String, List<ResourceInventoryChange>> changesByComponentName =
                new HashMap<String, List<ResourceInventoryChange>>();
        List<String> uniqueComponentNames = new ArrayList<String>();
        
        // An empty change list still adds both keys, with an empty list and an empty map.
        for (ResourceInventoryChange change : changes) {
            String componentName = change.getComponent().getName();
            // The map alone gives no ordering, so the list records each name once as a separate,
            // sortable sequence. The contains check keeps duplicates out of it.
            if (!uniqueComponentNames.contains(componentName)) {
                uniqueComponentNames.add(componentName);
            }
            // The per-component list is created on the first change for that name, so every map
            // entry holds at least one change.
            List<ResourceInventoryChange> resourceChanges = changesByComponentName.get(componentName);
            if (resourceChanges == null) {
                resourceChanges = new ArrayList<ResourceInventoryChange>();
                changesByComponentName.put(componentName, resourceChanges);
            }
            resourceChanges.add(change);
        }
        
        // Uses String natural ordering, which is case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(uniqueComponentNames);
        
        context.put("uniqueComponentNames", uniqueComponentNames);
        context.put("changesByComponent", changesByComponentName);
    }
}
