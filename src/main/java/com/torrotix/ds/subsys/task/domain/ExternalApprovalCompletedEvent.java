/*
 * Builds and reads the event that reports an external approval outcome for a process request.
 * newEvent puts the event type, request id and result into a JSON object, and declares Exception
 * because the JSON puts can throw. The constructor accepts only events of that type and parses the
 * id and result back. The process request and its environment are loaded lazily on first access
 * and cached.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class ExternalApprovalCompletedEvent {
    /**
     * Shared by newEvent and the constructor check; an event carrying any other type is rejected
     * with IllegalArgumentException.
     */
    public static final String EVENT_TYPE = "uDeploy.ExternalApprovalCompleted";
    public static final String PROCESS_REQUEST_ID_PROPERTY = "processRequestId";
    public static final String RESULT_PROPERTY = "executionResult";

    public static Event newEvent(UUID procRequestId, ExecutionResult result) throws Exception {
        JSONObject json = new JSONObject()
            .put("event_type_name", EVENT_TYPE)
            .put(PROCESS_REQUEST_ID_PROPERTY, procRequestId)
            .put(RESULT_PROPERTY, result);
        return new Event(json);
    }
    
    private UUID procRequestId;
    private ExecutionResult result;
    private Environment environment;
    private ProcessRequestBase processRequest;
    
    public ExternalApprovalCompletedEvent(Event event) {
        if (!EVENT_TYPE.equals(event.getType())) {
            throw new IllegalArgumentException(
                    String.format("Expected event type %s but found %s", EVENT_TYPE, event.getType()));
        }
        this.procRequestId = UUIDUtil.fromString(event.getString(PROCESS_REQUEST_ID_PROPERTY));
        // valueOf throws IllegalArgumentException when the stored string names no ExecutionResult
        // constant.
        this.result = ExecutionResult.valueOf(event.getString(RESULT_PROPERTY));
    }
    
    public UUID getProcessRequestId() {
        return procRequestId;
    }
    
    public ProcessRequestBase getProcessRequest() {
        if (processRequest == null) {
            processRequest = FactoryLookup.getDeployRuntimeFactory()
                    .getProcessRequestForId(procRequestId);
        }
        return processRequest;
    }
    
    public ExecutionResult getResult() {
        return result;
    }
    
    public Environment getEnvironment() {
        if (environment == null) {
            // Goes through getProcessRequest, so asking for the environment also loads and caches
            // the request.
            environment = getProcessRequest().getEnvironment();
        }
        return environment;
    }
}
