/*
 * Resolves a request parameter into a WorkflowTrace and rejects it unless the caller may read the
 * process requests the trace is tied to. The String constructor passes the raw text to
 * AbstractParam, whose parse hook looks the trace up by UUID. The UUID constructor reuses that
 * path through the UUID's string form. After the lookup, assertRead reads properties on the
 * trace's root activity and calls assertRead on each linked process request. A successful parse
 * has therefore passed every one of those read checks.
 */
package com.torrotix.ds.web.param.workflow;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.StringUtils;

public class WorkflowTraceParam extends AbstractParam<WorkflowTrace> {

    public WorkflowTraceParam(final WorkflowTrace value) {
        super(value);
    }

    public WorkflowTraceParam(final String param) throws WebApplicationException {
        super(param);
    }

    public WorkflowTraceParam(final UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    @Override
    protected WorkflowTrace parse(final String param) throws Throwable {
        // The lookup is by id only: the UUID conversion feeds getWorkflowTraceById, no name lookup
        // is supplied, and the translated message covers the case where no trace has that id.
        final WorkflowTrace result = parseByIdThenName(
                this::attemptUUIDConversion,
                getWorkflowFactory()::getWorkflowTraceById,
                null,
                i18nMsg("No workflow trace with id")
        );

        // The read check has to run after the lookup, because it needs the resolved trace and its
        // root activity.
        assertRead(result);

        return result;
    }

    /**
     * Checks three optional root properties independently, so when more than one is set the caller
     * must pass every matching assertRead. StringUtils.isEmpty treats a missing (null) value and
     * an empty value alike as absent.
     */
    private void assertRead(WorkflowTrace workflowTrace) {
        final DeployRuntimeFactory deployRuntimeFactory = getDeployRuntimeFactory();

        final ActivityTrace rootActivity = workflowTrace.getRoot();
        // A trace without a root activity carries none of the request-id properties, so no check
        // applies.
        if ((rootActivity == null)) {
            return;
        }

        final String processRequestId = rootActivity.getPropertyValue("process.request.id");

        if (!StringUtils.isEmpty(processRequestId)) {
            // A request recorded against this trace's id as an external approval takes precedence.
            // Only when there is none is the property parsed as a UUID and looked up in the
            // generic process request factory.
            ProcessRequestBase r = deployRuntimeFactory.getProcessRequestForExternalApprovalTraceId(workflowTrace.getId());
            if (r != null) {
                r.assertRead();
            }
            else {
                final UUID processRequestUUID = UUIDUtil.fromString(processRequestId);
                final ProcessRequestFactory processRequestFactory = FactoryLookup.getProcessRequestFactory();
                final ProcessRequest request = processRequestFactory.getProcessRequest(processRequestUUID);
                request.assertRead();
            }
        }

        final String compRequestId = rootActivity.getPropertyValue("activity.comp.request.id");

        if (!StringUtils.isEmpty(compRequestId)) {
            final UUID compRequestUUID = UUIDUtil.fromString(compRequestId);
            final ComponentProcessRequest request = deployRuntimeFactory.getComponentProcessRequest(compRequestUUID);
            request.assertRead();
        }

        final String appRequestId = rootActivity.getPropertyValue("activity.app.request.id");

        if (!StringUtils.isEmpty(appRequestId)) {
            final UUID appRequestUUID = UUIDUtil.fromString(appRequestId);
            final ApplicationProcessRequest request = deployRuntimeFactory.getApplicationProcessRequest(appRequestUUID);
            request.assertRead();
        }

    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
