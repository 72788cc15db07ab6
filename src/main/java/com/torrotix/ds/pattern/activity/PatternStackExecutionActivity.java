/*
 * Tracks one pattern stack as a workflow step and keeps the workflow paused until the stack
 * reaches a final state. execute loads the application process request and the integration
 * provider, then creates a StackExecutionRecord that holds a continuation pointing at
 * activityCompleted. It runs one immediate sync through StackExecutionService and saves the record
 * id as an activity property. When the service later resumes the workflow, activityCompleted
 * reloads the record through that property and turns its result into a closed status, a cancel, or
 * a thrown fault. cancel first cancels running component process workflows in the activity's
 * environment and then calls the base cancel.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.automation.StackExecutionService;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PatternStackExecutionActivity extends Activity {
    private static final Logger log = Logger.getLogger(PatternStackExecutionActivity.class);
    private static final long serialVersionUID = -4747400195144352252L;

    /**
     * execute writes the record id under this key and getStackExecutionRecord reads it back, so
     * execute must have committed before activityCompleted can find the record.
     */
    public static final String STACK_EXEC_RECORD_ID = "stack.exec.record.id";

    /**
     * handleFault passes every fault to this handler, which logs to this class's logger.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public PatternStackExecutionActivity(String name) {
        super(name);
    }

    public PatternStackExecutionActivity(UUID id) {
        super(id);
    }

    /**
     * Check for running process requests for the environment of this activity
     * and cancel them before attempting to cancel other resources.
     */
    @Override
    protected ExecutionStatus cancel(final ExecutionContext executionContext) {
        // syncUninterruptibly waits for the component cancellations to be attempted, so they
        // always come before super.cancel below.
        getDbOperator().runSync(null, (txContext) -> {
            Environment environment = getEnvironment(executionContext);
            List<ComponentProcessRequest> compProcRequests = FactoryLookup.getComponentProcessRequestFactory()
                .getRunningComponentProcessRequestsForEnvironment(environment);
            // Workflow cancellation runs as the system user; the finally clears the user so the
            // thread does not keep that identity afterwards.
            UserLookup.setUser(UserLookup.getSystemUser()); // run as system
            try {
                // Each request is cancelled separately: a failure is logged and skipped, so the
                // other requests and the base cancel still go ahead.
                compProcRequests.forEach((componentProcessRequest) -> {
                    UUID traceId = componentProcessRequest.getTraceId();
                    try {
                        getWorkflowFactory().cancelWorkflow(traceId);
                    }
                    catch (Exception e) {
                        log.error("Failed to cancel BPD component process for trace " + traceId, e);
                    }
                });
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        return super.cancel(executionContext);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) {
        // On success the activity stays EXECUTING; it only finishes when the workflow is continued
        // at activityCompleted.
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        try {
            TxManager txman = UDTxManagerLookup.get();
            // forceEnd in the finally ends the transaction on every path, so nothing is committed
            // if a step throws before txman.commit.
            txman.forceBegin();

            try {
                if (log.isDebugEnabled()) {
                    log.debug("In execute of Pattern Resource Activity : " + getName());
                }

                // The continuation names activityCompleted; the record stores it and the service
                // resumes it once the record has a result.
                Continuation continuation = executionContext.continueAt("activityCompleted");

                String requestId = executionContext.getRuntimeProperty("activity.app.request.id");

                // The request is loaded as the system user; the thread then switches to the
                // request's own user for the property lookups and the record creation.
                UserLookup.setUser(UserLookup.getSystemUser());
                ApplicationProcessRequest request = getDeployRuntimeFactory().getApplicationProcessRequest(
                    UUIDUtil.fromString(requestId));

                UserLookup.setUser(request.getUser());
                String stackId = executionContext.getRuntimeProperty("activity.stack.id");

                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                // integrationProviderId is read from the resolved activity properties, so it may
                // come from a property reference rather than a literal value.
                Map<String, String> properties = propertyHelper.getResolvedProperties(
                    context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                String strIntegrationProviderId = properties.get("integrationProviderId");

                UUID integrationProviderId = UUIDUtil.fromString(strIntegrationProviderId);

                PatternIntegrationProvider provider = getPatternIntegrationProviderFactory().getIntegrationProviderForId(
                    integrationProviderId);

                // The immediate sync may already set a final result and queue the continuation on
                // executionContext; otherwise the result stays null and the background thread
                // polls the record later.
                StackExecutionRecord record = getStackExecutionRecordFactory().createStackExecutionRecord(
                    request, continuation, stackId, provider);
                StackExecutionService.getInstance().syncStackResource(record, executionContext);

                result = ExecutionStatus.EXECUTING;
                // The id is stored as a string and parsed again by getStackExecutionRecord.
                setProperty(STACK_EXEC_RECORD_ID, record.getId().toString());
                txman.commit();
            } finally {
                UserLookup.setUser(null);
                txman.forceEnd();
            }
        }
        catch (Exception e) {
            // Any failure, including one in commit, is logged and rethrown unchecked, wrapping the
            // original exception.
            log.error(e,e);
            throw new RuntimeException(e);
        }

        return result;
    }

    public ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        if (log.isDebugEnabled()) {
            log.debug("Closing activity " + this + "...");
        }

        // Mapping: SUCCEEDED gives CLOSED, CANCELED gives the base cancel's status, FAULTED throws
        // with a reason built from the resource data, and any other value, including null, throws.
        ExecutionStatus result = null;

        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();

            try {
                StackExecutionRecord record = getStackExecutionRecord();
                ExecutionResult stackExecutionResult = record.getResult();

                if (stackExecutionResult == ExecutionResult.SUCCEEDED) {
                    result = ExecutionStatus.CLOSED;
                }
                else if (stackExecutionResult == ExecutionResult.FAULTED) {
                    // For example, two failed resources with reasons "A" and "B" produce the
                    // message "A.\nB".
                    String reason = getReason(record);

                    throw new RuntimeException(reason);
                }
                else if (stackExecutionResult == ExecutionResult.CANCELED) {
                    result = super.cancel(executionContext);
                }
                else {
                    throw new RuntimeException("Completed PatternResourceActivity but the record did not have an "
                            + "expected result: " + stackExecutionResult);
                }

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        catch (Exception e) {
            log.error(e,e);
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Joins the resourceStatusReason of every resource whose status ends in _FAILED, using ".\n"
     * between them. If the data is non-empty but no resource failed, it returns null. Null data,
     * empty data or unparsable JSON give the fixed text "Stack creation failed".
     */
    private String getReason(StackExecutionRecord record) {
        String recordData = record.getResourceData();

        if (recordData != null && recordData.length() > 0) {
            try {
                String reason = null;

                JSONArray resources = new JSONArray(recordData);
                for (int x = 0; x < resources.length(); x++) {
                    JSONObject resource = resources.getJSONObject(x);

                    String status = JSONUtilities.getStringFromJsonObject(resource, "resourceStatus");
                    if (status != null && status.endsWith("_FAILED")) {
                        String resourceStatusReason = JSONUtilities.getStringFromJsonObject(resource,
                                                                                       "resourceStatusReason");
                        if (reason == null) {
                            reason = resourceStatusReason;
                        }
                        else {
                            reason += ".\n" + resourceStatusReason;
                        }
                    }
                }
                return reason;
            }
            catch (JSONException e) {
                log.error(e,e);
                return "Stack creation failed";
            }
        }
        else {
            return "Stack creation failed";
        }
    }

    /**
     * Loads the record by the id that execute stored; a Hibernate session get returns null if that
     * row no longer exists.
     */
    protected StackExecutionRecord getStackExecutionRecord() {
        String recordIdString = getProperty(STACK_EXEC_RECORD_ID);
        UUID recordId = UUIDUtil.fromString(recordIdString);

        return getStackExecutionRecordFactory().getStackExecutionRecord(recordId);
    }

    /**
     * The environment id comes from a runtime property, and the environment is loaded without a
     * security check.
     */
    protected Environment getEnvironment(ExecutionContext executionContext) {
        UUID id = executionContext.getUUIDRuntimeProperty("activity.application.environment.id");
        return FactoryLookup.getEnvironmentFactory().getEnvironmentForIdWithoutSecurity(id);
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault)  {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

    private StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return FactoryLookup.getStackExecutionRecordFactory();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
