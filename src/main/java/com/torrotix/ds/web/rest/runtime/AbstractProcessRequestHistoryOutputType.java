/*
 * Builds the JSON summary of one process request for history listings, as a base shared by
 * formatters for specific request types. getJSON always writes id and traceId, then adds the user,
 * outcome, application, environment, external approval, approval and calendar blocks, each only
 * when its source object is present. Subclasses supply includeExternalApproval to decide whether
 * the environment's external approval process id is written, and they may extend getJSON by
 * calling it and adding their own fields.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.SecurityUser;

import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractProcessRequestHistoryOutputType<T extends ProcessRequestBase>
        implements JSONOutputFormatter<T> {

    @Override
    public JSONObject getJSON(T target) throws Exception {

        JSONObject result = new JSONObject()
            .put("id", target.getId())
            .put("traceId", target.getTraceId());

        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("userName", user.getDisplayName());
        }

        WorkflowMetadata workflowMetadata = target.getWorkflowMetadata();

        // With workflow metadata, result, state, paused and warningCount all come from it. Without
        // it, only "result" is written, taken from the request itself, so clients must expect
        // state, paused and warningCount to be missing.
        if (workflowMetadata != null) {
            result.put("result", workflowMetadata.getResult())
                .put("state", workflowMetadata.getStatus())
                .put("paused", workflowMetadata.isPaused())
                .put("warningCount", workflowMetadata.getWarningCount());
        }
        else {
            result.put("result", target.getResult());
        }

        Application application = target.getApplication();
        if (application != null) {
            result.put("application", new JSONObject()
                    .put("id", application.getId())
                    .put("name", application.getName()));
        }

        Environment environment = target.getEnvironment();
        if (environment != null) {
            result.put("environment", new JSONObject()
                    .put("id", environment.getId())
                    .put("name", environment.getName()));

            // This check sits inside the environment block, so the external approval process id is
            // never written for a request without an environment, whatever the subclass returns.
            if (includeExternalApproval(target)) {
                result.put("externalApprovalProcess", new JSONObject()
                        .put("id", environment.getExternalApprovalProcessId()));
            }
        }

        // Unlike the process id above, the external approval metadata does not depend on an
        // environment or on includeExternalApproval; it appears whenever the request has it.
        WorkflowMetadata meta = target.getExternalApprovalMetadata();
        if (meta != null) {
            result.put("externalApprovalMetadata", new JSONObject()
                    .put("result", meta.getResult())
                    .put("status", meta.getStatus())
                    .put("paused", meta.isPaused()));
        }

        Approval approval = target.getApproval();
        if (approval != null) {
            result.put("approval", new JSONObject()
                    .put("finished", approval.isFinished())
                    .put("failed", approval.isFailed())
                    .put("cancelled", approval.isCancelled()));
        }

        CalendarEntry calendarEntry = target.getCalendarEntry();
        if (calendarEntry != null) {
            // Only the scheduled date of the calendar entry is written, as entry.scheduledDate.
            result.put("entry", new JSONObject()
                    .put("scheduledDate", calendarEntry.getScheduledDate().getTime()));
        }

        return result;
    }

    /**
     * Should external approval identifiers be included in the JSON object
     */
    protected abstract boolean includeExternalApproval(T target);
}
