/*
 * Builds the template context for a completed approval. It reads the approval id from the wrapped
 * event and loads the approval. It then branches on which kind of request the approval belongs to.
 * Each branch fills the same local variables and adds its own request entry and task list; the
 * application branch also adds a snapshot when there is one. The shared entries at the end are
 * then built from those locals, so any new branch must assign every one of them.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApprovalCompletedContextGenerator implements ContextGenerator {

    @Override
    public Map<String, Object> generateContext(Event event) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The raw event is wrapped in ApprovalCompletedEvent rather than cast, and the id comes
        // from that wrapper.
        ApprovalCompletedEvent approvalEvent = new ApprovalCompletedEvent(event);
        UUID approvalId = approvalEvent.getApprovalId();
        Approval approval = FactoryLookup.getTaskFactory().getApprovalForId(approvalId);
        result.put("approval", approval);

        UUID appRequestId = approval.getApplicationProcessRequestId();
        UUID compRequestId = approval.getComponentProcessRequestId();
        UUID processId;
        String requestType;
        ProcessRequestBase request;
        Environment environment;
        SecurityUser requester;
        Date scheduledDate;
        // The application request takes precedence. When both ids are set, only the application
        // request is loaded, "compRequest" is never added, and requestType is
        // "applicationProcessRequest".
        if (appRequestId != null) {
            processId = appRequestId;
            // Templates use requestType to decide whether to read "appRequest" or "compRequest";
            // only the one matching the branch is present.
            requestType = "applicationProcessRequest";
            ApplicationProcessRequest appRequest = 
                    FactoryLookup.getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
            request = appRequest;
            result.put("appRequest", appRequest);
            environment = appRequest.getEnvironment();
            Snapshot snapshot = appRequest.getSnapshot();
            // The snapshot key is omitted when there is none, and it never appears for component
            // requests.
            if (snapshot != null) {
                result.put("snapshot", snapshot);
            }
            requester = appRequest.getUser();
            scheduledDate = appRequest.getCalendarEntry().getScheduledDate();
            
            List<ApprovalTask> taskList = appRequest.getApproval().getTaskList();
            result.put("tasks", taskList);
        }
        else if (compRequestId != null) {
            processId = compRequestId;
            requestType = "componentProcessRequest";
            ComponentProcessRequest compRequest = 
                    FactoryLookup.getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
            request = compRequest;
            result.put("compRequest", compRequest);
            environment = compRequest.getEnvironment();
            requester = compRequest.getUser();
            scheduledDate = compRequest.getCalendarEntry().getScheduledDate();
            
            List<ApprovalTask> taskList = compRequest.getApproval().getTaskList();
            result.put("tasks", taskList);
        }
        else {
            // An approval with neither id ends generation here, so callers get an exception rather
            // than a partial map.
            throw new RuntimeException("Neither an application process request " +
                    "nor a component process request were given for an approval.");
        }
        
        result.put("fn", DeployTemplateHelper.getInstance());
        result.put("environment", environment);
        // The application is taken from the environment rather than from the request, so both
        // branches obtain it the same way.
        result.put("application", environment.getApplication());
        result.put("requester", requester);
        result.put("scheduledDate", scheduledDate);
        // The UUID is stored as its string form, not as a UUID object.
        result.put("processId", processId.toString());
        result.put("requestType", requestType);
        result.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        result.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        
        return result;
    }

}
