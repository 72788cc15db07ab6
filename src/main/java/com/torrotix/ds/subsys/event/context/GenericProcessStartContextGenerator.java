/*
 * Builds the template context when a generic process request starts. It casts the event, takes the
 * request, and hands it to a private overload that fills in the entries.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartEvent;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.HashMap;
import java.util.Map;

public class GenericProcessStartContextGenerator implements ContextGenerator {

    @Override
    public Map<String, Object> generateContext(Event event) {
        GenericProcessRequestStartEvent processEvent = (GenericProcessRequestStartEvent)event;
        ProcessRequest request = processEvent.getProcessRequest();
        
        // This calls the private ProcessRequest overload, not itself. Overload resolution picks
        // that overload because the argument's static type is ProcessRequest rather than Event.
        return generateContext(request);
    }

    /**
     * Produces the same keys as the non-trace entries of GenericProcessCompletedContextGenerator.
     * At start there are no "workflowTrace", "analysis" or "failureAnalysis" entries.
     */
    private Map<String, Object> generateContext(ProcessRequest request) {
        Map<String, Object> context = new HashMap<String, Object>();
        
        context.put("requestType", "processRequest");
        context.put("fn", DeployTemplateHelper.getInstance());
        context.put("request", request);
        context.put("process", request.getProcess());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        context.put("processId", request.getId().toString());
        context.put("scheduledDate", request.getSubmittedDate());
        context.put("resourceName", request.getPropValue("resource.name"));
        
        return context;
    }
}
