/*
 * Builds the map of named values that a notification template reads when an application process
 * request completes. It casts the event, loads the request as the system user and adds the
 * workflow trace. When the trace has a root, it adds a filtered analysis of run-process steps, and
 * only on failure a failure analysis that also covers plugin commands. The remaining entries come
 * straight from the request and from global singletons. The key names are what templates depend
 * on, so renaming one breaks every template that reads it.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.notification.ApplicationProcessCompletedEvent;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationProcessCompletedContextGenerator implements ContextGenerator {
    
    @Override
    public Map<String, Object> generateContext(Event event) throws Exception {
        Map<String, Object> context = new HashMap<String, Object>();
        ApplicationProcessCompletedEvent processEvent = (ApplicationProcessCompletedEvent)event;
        // Loading the request as the system user means the lookup does not depend on the
        // permissions of the current caller. The method reference defers the getter until
        // doAsSystemUser runs it.
        ApplicationProcessRequest request = UserLookup.doAsSystemUser(processEvent::getApplicationProcessRequest);
        
        context.put("fn", DeployTemplateHelper.getInstance());

        // workflow trace
        WorkflowTrace trace = FactoryLookup.getWorkflowFactory().getWorkflowTraceById(request.getTraceId());
        // The trace is stored even when it is null, so templates find the key with a null value
        // rather than no key at all.
        context.put("workflowTrace", trace);
        // Both checks guard getAnalyzer, which is given the root node. With no trace or no root,
        // neither "analysis" nor "failureAnalysis" is added.
        if (trace != null && trace.getRoot() != null) {
            TraceAnalyzer rootAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(trace.getRoot());
            List<Class<?>> baseClassList = new ArrayList<Class<?>>();
            baseClassList.add(RunComponentProcessTraceAnalyzer.class);
            baseClassList.add(RunProcessTraceAnalyzer.class);
            context.put("analysis", new FilteredAnalysis(rootAnalyzer, baseClassList));
            // "failureAnalysis" is present only when the root analyzer reports failure. Its class
            // list adds PluginCommandTraceAnalyzer to the two run-process classes used for
            // "analysis", so a failure can be followed down to individual plugin commands.
            if (rootAnalyzer.isFailed()) {
                List<Class<?>> classList = new ArrayList<Class<?>>();
                classList.add(RunComponentProcessTraceAnalyzer.class);
                classList.add(RunProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                context.put("failureAnalysis", new FilteredFailureAnalysis(rootAnalyzer, classList));
            }
        }
        
        Snapshot snapshot = request.getSnapshot();
        // When the request has no snapshot the key is left out entirely rather than stored as
        // null.
        if (snapshot != null) {
            context.put("snapshot", snapshot);
        }
        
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
}
