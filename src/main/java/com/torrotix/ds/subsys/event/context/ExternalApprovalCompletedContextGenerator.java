/*
 * Builds the template context when an external approval finishes. It wraps the raw event and reads
 * the execution result, environment and process request from it. It records whether the request is
 * an application or a component request, so templates know which request key to read. The shared
 * entries that follow come from the request and the environment.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ExternalApprovalCompletedEvent;

import java.util.HashMap;
import java.util.Map;

public class ExternalApprovalCompletedContextGenerator implements ContextGenerator {
    
    @Override
    public Map<String, Object> generateContext(Event event) {
        Map<String, Object> result = new HashMap<String, Object>();
        ExternalApprovalCompletedEvent eapEvent = new ExternalApprovalCompletedEvent(event);
        ExecutionResult executionResult = eapEvent.getResult();
        Environment environment = eapEvent.getEnvironment();
        ProcessRequestBase procRequest = eapEvent.getProcessRequest();
        
        // Any request that is not an ApplicationProcessRequest is treated as a component request.
        // There is no third case, unlike ApprovalCompletedContextGenerator, which throws.
        if (procRequest instanceof ApplicationProcessRequest) {
            result.put("requestType", "applicationProcessRequest");
            result.put("appProcRequest", procRequest);
            // The snapshot is stored even when it is null; other generators omit the key instead.
            result.put("snapshot", ((ApplicationProcessRequest) procRequest).getSnapshot());
        }
        else {
            result.put("requestType", "componentProcessRequest");
            result.put("compProcRequest", procRequest);
        }
        
        result.put("fn", DeployTemplateHelper.getInstance());
        result.put("environment", environment);
        result.put("application", environment.getApplication());
        result.put("result", executionResult);
        // processId holds whatever getId returns, without the toString conversion the other
        // generators apply.
        result.put("processId", procRequest.getId());
        result.put("requester", procRequest.getUser());
        result.put("scheduledDate", procRequest.getCalendarEntry().getScheduledDate());
        result.put("properties", new ProcessRequestPropertyResolver(procRequest.getContext()));
        result.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        
        return result;
    }

}
