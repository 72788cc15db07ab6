/*
 * Builds the template context when a scheduled application process request has not started. It
 * uses the key names of the generic process generators ("process", "processId", "scheduledDate",
 * "resourceName"), but fills them from an application process request.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.ScheduledProcessNotStartedEvent;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ScheduledProcessNotStartedContextGenerator implements ContextGenerator {

    @Override
    public Map<String, Object> generateContext(Event event) {
        Map<String, Object> context = new HashMap<String, Object>();
        
        ScheduledProcessNotStartedEvent processEvent = (ScheduledProcessNotStartedEvent)event;
        ApplicationProcessRequest request = processEvent.getApplicationProcessRequest();
        
        context.put("requestType", "applicationProcessRequest");
        context.put("fn", DeployTemplateHelper.getInstance());
        context.put("request", request);
        // "process" holds the application process, under the same key the generic generators use
        // for their process.
        context.put("process", request.getApplicationProcess());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        context.put("processId", request.getId().toString());
        // Unlike the generic generators, "scheduledDate" is the time the request was scheduled to
        // start, from its calendar entry.
        context.put("scheduledDate", request.getCalendarEntry().getScheduledDate());
        // The resource name is read through the request's property sheet, rather than through
        // getPropValue on the request as the generic generators do.
        context.put("resourceName", request.getPropSheet().getPropValue("resource.name"));
        
        return context;
    }

}
