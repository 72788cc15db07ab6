/*
 * Persisted record of one plugin step request sent to an agent, keyed by a random dialogue ID. It
 * keeps the workflow, activity trace and activity name, the success and failure continuations as
 * strings, the property context ID and the agent ID. Request time, acknowledgement and resend time
 * and payload track delivery. The agent is fetched on demand as the system user, and deletion is
 * delegated to the plugin factory by dialogue ID.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(
    name = "ds_plugin_task_request",
    uniqueConstraints = @UniqueConstraint(columnNames = "dialogue_id"))
public class PluginTaskRequest
        extends AbstractEntity<UUID>
        implements PluginExecutionRecord {

    private static final long serialVersionUID = 1L;

    /**
     * The dialogue ID is both the primary key (getId returns it) and the unique column.
     */
    @Id
    @NotNull
    @Column(name = "dialogue_id")
    @Type(type = "uuid-char")
    private UUID dialogueId;

    @NotNull
    @Column(name = "workflow_id")
    @Type(type = "uuid-char")
    private UUID workflowId;

    @NotNull
    @Column(name = "activity_trace_id")
    @Type(type="uuid-char")
    private UUID activityTraceId;

    @NotNull
    @Column(name = "activity_name")
    @Length(max = 255)
    private String activityName;
    
    /**
     * Stored as Continuation.toString(); each getter rebuilds a new Continuation from this string.
     */
    @NotNull
    @Column(name = "success_continuation")
    private String successContinuation;
    
    @NotNull
    @Column(name = "failure_continuation")
    private String failureContinuation;
    
    @NotNull
    @Column(name = "property_context_id")
    @Type(type = "uuid-char")
    private UUID propertyContextId;
    
    /**
     * Only the ID is persisted; getAgent resolves the Agent on each call.
     */
    @Column(name = "agent_id")
    @Type(type = "uuid-char")
    private UUID agentId;

    @Column(name = "request_time")
    private Long requestTime;

    /**
     * Persisted as a Y/N column through Hibernate's yes_no type.
     */
    @NotNull
    @Column(name = "acked")
    @Type(type = "yes_no")
    private boolean acked;

    @Column(name = "last_resend_time")
    private Long lastResendTime;
    
    /**
     * Resend payload kept as a large object, as raw bytes.
     */
    @Column(name = "resend_message")
    @Lob
    private byte[] resendMessage;
    
    
    protected PluginTaskRequest() {}

    
    /**
     * Requires the runtime property "property.context.id" on the execution context; without it,
     * the constructor throws IllegalArgumentException and no request is created. Request time and
     * acknowledgement start unset and are filled through the setters.
     */
    protected PluginTaskRequest(
            Workflow workflow,
            ExecutionContextState executionContext,
            Continuation successCont,
            Continuation failureCont,
            Agent agent) {
        // Random per request, so every new request starts a new dialogue.
        this.dialogueId = UUID.randomUUID();
        this.workflowId = workflow.getId();
        this.activityName = executionContext.getActivity().getName();
        this.activityTraceId = executionContext.getTraceId();
        this.successContinuation = successCont.toString();
        this.failureContinuation = failureCont.toString();
        this.agentId = agent.getId();
        
        String contextIdString = executionContext.getRuntimeProperty("property.context.id");
        if (contextIdString == null) {
            throw new IllegalArgumentException("Execution context " + executionContext
                    + " has no property context ID available.");
        }
        
        // The context ID string is parsed with UUIDUtil.fromString.
        this.propertyContextId = UUIDUtil.fromString(contextIdString);
    }


    public long getLastResendTime() {
        return lastResendTime == null ? 0L : lastResendTime;
    }


    public void setLastResendTime(long time) {
        lastResendTime = time;
    }


    public Continuation getSuccessContinuation() {
        return new Continuation(successContinuation);
    }

    public Continuation getFailureContinuation() {
        return new Continuation(failureContinuation);
    }

    public String getActivityName() {
        return activityName;
    }


    @Override
    public UUID getDialogueId() {
        return dialogueId;
    }


    public UUID getPropertyContextId() {
        return propertyContextId;
    }


    protected UUID getAgentId() {
        return agentId;
    }


    @Override
    public Agent getAgent() {
        // The lookup runs as the system user; the caller's user is saved first and restored in
        // finally, even when the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        Agent result;
        
        try {
            result = getAgentFactory().getAgentForId(agentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        return result;
    }


    @Override
    public UUID getId() {
        return dialogueId;
    }


    @Override
    public Long getRequestTime() {
        return this.requestTime;
    }


    @Override
    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
    }


    @Override
    public boolean isAcked() {
        return this.acked;
    }


    @Override
    public void setAcked(boolean acked) {
        this.acked = acked;
    }


    @Override
    public void delete() {
        // Deletion removes the plugin requests for this dialogue ID through the factory rather
        // than through this entity.
        getAutomationPluginFactory().deletePluginRequestsForDialogue(dialogueId);
    }


    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
