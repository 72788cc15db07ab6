/*
 * Builds the template context when a generic process request completes. It casts the event and
 * looks up the workflow trace by the request's trace id. When the trace has a root, it adds a
 * filtered analysis and, on failure, a failure analysis that also covers plugin commands. It then
 * adds entries from the request, filling "scheduledDate" from the submitted date and
 * "resourceName" from the request's "resource.name" property.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.GenericProcessCompletedEvent;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericProcessCompletedContextGenerator implements ContextGenerator {

    @Override
    public Map<String, Object> generateContext(Event event) {
        GenericProcessCompletedEvent processEvent = (GenericProcessCompletedEvent)event;
        ProcessRequest request = processEvent.getProcessRequest();
        
        Map<String, Object> context = new HashMap<String, Object>();
        
        context.put("fn", DeployTemplateHelper.getInstance());

        // workflow trace
        WorkflowTrace trace = FactoryLookup.getWorkflowFactory().getWorkflowTraceById(request.getTraceId());
        context.put("workflowTrace", trace);
        if (trace != null && trace.getRoot() != null) {
            TraceAnalyzer rootAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(trace.getRoot());
            List<Class<?>> baseClassList = new ArrayList<Class<?>>();
            // Only RunProcessTraceAnalyzer is listed. The application-process generator also lists
            // RunComponentProcessTraceAnalyzer.
            baseClassList.add(RunProcessTraceAnalyzer.class);
            context.put("analysis", new FilteredAnalysis(rootAnalyzer, baseClassList));
            // As with the other trace-based generator, "failureAnalysis" exists only when the root
            // failed. Templates must therefore expect the key to be missing on success.
            if (rootAnalyzer.isFailed()) {
                List<Class<?>> classList = new ArrayList<Class<?>>();
                classList.add(RunProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                context.put("failureAnalysis", new FilteredFailureAnalysis(rootAnalyzer, classList));
            }
        }
        
        context.put("requestType", "processRequest");
        context.put("request", request);
        context.put("process", request.getProcess());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        context.put("processId", request.getId().toString());
        // The "scheduledDate" key holds the submitted date, which keeps the key name the approval
        // generators use.
        context.put("scheduledDate", request.getSubmittedDate());
        context.put("resourceName", request.getPropValue("resource.name"));
        
        return context;
    }

}
