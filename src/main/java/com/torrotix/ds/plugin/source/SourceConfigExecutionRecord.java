/*
 * Persists one source config plugin execution in the pl_source_config_execution table. It holds
 * the component and agent ids, status, timing, the auth token id, JSON input properties and the
 * agent acknowledgement state. A new record starts WAITING with a random id that also serves as
 * its dialogue id with the agent. setStatus moves it to SUCCESS, FAILURE or CANCELLED: it stamps
 * the end time, deletes the auth token and queues a post-commit transaction that updates the
 * component's integration-failed flag. The component and agent are stored only as ids and are
 * resolved through their factories as the system user on each access.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONArray;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A record referencing a source config execution
 */
@Entity
@Table(name = "pl_source_config_execution")
public class SourceConfigExecutionRecord implements PluginExecutionRecord {
    /**
     * Enumerates the possible execution status types for a source config plugin execution
     */
    public enum SourceConfigExecutionStatus {
        /**
         * The constructor sets WAITING; SUCCESS, FAILURE and CANCELLED are the states that
         * setStatus and isSourceConfigExecutionCompleted treat as finished.
         */
        WAITING,
        EXECUTING,
        SUCCESS,
        FAILURE,
        CANCELLED;
    }
    
    /*
     * Preset task info strings
     */
    /**
     * Manual plugin task type
     */
    public static final String MANUAL_TASK_TYPE = "Manual Version Import";
    /**
     * Automatic plugin task type
     */
    public static final String AUTO_TASK_TYPE = "Automatic Version Import";
    
    /**
     * Primary key, stored as a character UUID; getDialogueId returns it, and the listener finds
     * records by the agent command id through it.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * Free text capped at 255 characters by validation, such as MANUAL_TASK_TYPE or
     * AUTO_TASK_TYPE.
     */
    @Column(name = "task_info")
    @Length(max = 255)
    private String taskInfo;
    
    /**
     * Only the id is persisted; getComponent loads the entity on demand.
     */
    @NotNull
    @Column(name = "component_id")
    @Type(type = "uuid-char")
    private UUID componentId;
    
    /**
     * Only the id is persisted; getAgent loads the entity on demand, and toString relies on this
     * being non-null.
     */
    @NotNull
    @Column(name = "agent_id")
    @Type(type = "uuid-char")
    private UUID agentId;
    
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private SourceConfigExecutionStatus status;

    /**
     * Milliseconds since the epoch, taken when the record is constructed.
     */
    @Column(name = "start_time")
    private long startTime;
    
    /**
     * Stays 0 until a finishing status is set through setStatus.
     */
    @Column(name = "end_time")
    private long endTime = 0;
    
    /**
     * Holds the id of an AuthToken, which setStatus deletes once the execution finishes; toString
     * masks it.
     */
    @Column(name = "auth_token")
    private String authToken;
    
    /**
     * Large text column holding the input properties as stringified JSON.
     */
    @Column(name = "input_properties")
    @Lob
    private String propertyData;

    /**
     * A boxed Long, so it is null until setRequestTime is called.
     */
    @Column(name = "request_time")
    private Long requestTime;
    
    /**
     * Stored by Hibernate's yes_no type as a Y/N column.
     */
    @NotNull
    @Column(name = "acked")
    @Type(type = "yes_no")
    private boolean acked;
    
    /**
     * The requesting user is a real association through sec_user_id, unlike the component and
     * agent.
     */
    @ManyToOne
    @JoinColumn(name = "sec_user_id")
    private SecurityUser requestingUser;
    
    /**
     * Constructor for Hibernate
     */
    protected SourceConfigExecutionRecord() {
    }
    
    /**
     * Create a new source config execution record
     * @param taskInfo the task info for the task type
     * @param component the component associated with this record
     * @param agent the agent associated with this record
     * @param requestingUser the user requesting the execution
     */
    public SourceConfigExecutionRecord(String taskInfo, Component component, Agent agent, SecurityUser requestingUser) {
        // A fresh random UUID, so every constructed record is distinct even for the same component
        // and agent.
        this.id = UUID.randomUUID();
        this.taskInfo = taskInfo;
        this.componentId = component.getId();
        this.agentId = agent.getId();
        this.requestingUser = requestingUser;
        this.startTime = System.currentTimeMillis();
        this.status = SourceConfigExecutionStatus.WAITING;
        // Starts as an empty JSON array, "[]", so getPropertyData returns valid JSON before any
        // properties are set.
        this.propertyData = new JSONArray().toString();
    }
    
    /**
     * Returns the task info for this task type
     * @return task type
     */
    public String getTaskInfo() {
        return taskInfo;
    }
    
    /**
     * Returns the associated component
     */
    public Component getComponent() {
        /*
         * Temporarily assume system user so we get access to the record reguardless of permissions
         */
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        
        Component component;
        try {
            // The previous user, possibly null, is put back in the finally block even when the
            // factory throws.
            component = getComponentFactory().getComponentForId(componentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return component;
    }
    
    public UUID getComponentId() {
        return componentId;
    }

    /**
     * Returns the associated agent
     */
    @Override
    public Agent getAgent() {
        /*
         * Temporarily assume system user so we get access to the record reguardless of permissions
         */
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        Agent agent;
        try {
            // Same user swap as getComponent; the result may be null if no agent has that id.
            agent = getAgentFactory().getAgentForId(agentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return agent;
    }

    public UUID getAgentId() {
        return agentId;
    }
    
    /**
     * Returns the user that requested the plugin execution
     */
    public SecurityUser getRequestingUser() {
        return requestingUser;
    }
    
    /**
     * Returns the execution status of the plugin execution
     */
    public SourceConfigExecutionStatus getExecutionStatus() {
        return status;
    }

    /**
     * Returns the start time in ms since the epoch
     */
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Returns the end time in ms since the epoch
     */
    public long getEndTime() {
        return endTime;
    }
    
    /**
     * Returns the id for this record
     */
    public UUID getId() {
        return id;
    }
    
    
    /**
     * Sets end time to current time. Call when task execution is completed
     */
    public void setEndDate() {
        // Overwrites the value on each call, so repeated finishing statuses keep the latest time.
        endTime = System.currentTimeMillis();
    }

    /**
     * Sets the status of the plugin execution
     * @param status the new status
     */
    public void setStatus(final SourceConfigExecutionStatus status) {
        // The field is assigned first; the checks below read the new value.
        this.status = status;

        //  set end date if we're finished executing
        if (this.status == SourceConfigExecutionStatus.SUCCESS
                || this.status == SourceConfigExecutionStatus.FAILURE
                || this.status == SourceConfigExecutionStatus.CANCELLED) {
            // Example: setStatus(FAILURE) sets endTime to now and removes the token, while
            // setStatus(EXECUTING) skips this whole block.
            setEndDate();
            
            //  delete the authtoken
            String authToken = getAuthToken();
            // The token is looked up by its id and deleted only if it still exists; the authToken
            // field itself is kept, so a later finishing status repeats a lookup that finds
            // nothing.
            if (authToken != null) {
                SecurityUser curUser = UserLookup.getUser();
                
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    AuthTokenFactory fact = FactoryLookup.getAuthTokenFactory();
                    AuthToken token = fact.getAuthTokenById(authToken);
                    if (token != null) {
                        fact.deleteAuthToken(token);
                    }
                }
                finally {
                    UserLookup.setUser(curUser);
                }
            }
        }

        // Every status change, WAITING included, reaches this point and queues a component update.
        final TxManager txMan = UDTxManagerLookup.get();
        // Only the component id is captured, so the queued work reloads the component inside its
        // own transaction.
        final UUID compId = getComponent().getId();
        
        // Post-commit work runs after the caller's transaction commits, so the component flag
        // changes only once the new status is stored.
        txMan.queuePostCommitWork( new Runnable() {
            @Override
            public void run() {
                // forceBegin starts a separate transaction for this update, and forceEnd in the
                // finally block always closes it.
                txMan.forceBegin();
                try {
                    SecurityUser curUser = UserLookup.getUser();
                    
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        Component comp = FactoryLookup.getComponentFactory().getComponentForId(compId);
                        // The status read here is the final parameter, which shadows the field, so
                        // each queued task applies the value passed to its own call; CANCELLED,
                        // WAITING and EXECUTING leave the flag untouched.
                        if (status == SourceConfigExecutionStatus.SUCCESS)
                            comp.setIntegrationFailed(false);
                        else if (status == SourceConfigExecutionStatus.FAILURE)
                            comp.setIntegrationFailed(true);
                    }
                    finally {
                        UserLookup.setUser(curUser);
                    }
                    
                    txMan.commit();
                }
                finally {
                    txMan.forceEnd();
                }
            }
        });
    }

    public SourceConfigExecutionStatus getStatus() {
        return status;
    }
    
    /**
     * Returns true if the specified plugin execution is in a completed state
     */
    public boolean isSourceConfigExecutionCompleted() {
        // Same three finishing states as the check in setStatus.
        SourceConfigExecutionStatus status = getStatus();
        return (status == SourceConfigExecutionStatus.SUCCESS
                || status == SourceConfigExecutionStatus.FAILURE
                || status == SourceConfigExecutionStatus.CANCELLED);
    }
 
    /**
     * @return the dialogueId used to reference this record in the agent
     */
    @Override
    public UUID getDialogueId() {
        // The record id is also the dialogue id used with the agent.
        return id;
    }
    
    /**
     * Sets the auth token used for this execution
     * @param authToken the token
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Returns this record's auth token
     */
    public String getAuthToken() {
        return authToken;
    }
    
    /**
     * @return the JSON formatted input property data
     */
    public String getPropertyData() {
        return propertyData;
    }
    
    /**
     * Sets the input property data for this task
     * @param propData stringified JSON data
     */
    public void setPropertyData(String propData) {
        this.propertyData = propData;
    }

    /**
     * @return the time that the request for processing occurred
     */
    @Override
    public Long getRequestTime() {
        return requestTime;
    }

    /**
     * Sets the time that the request for processing occurred
     * @param requestTime
     */
    @Override
    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * @return acked true when this record is acknowledged to have been received by the agent
     */
    @Override
    public boolean isAcked() {
        return acked;
    }

    /**
     * Sets this task's dialogue as acknowledged
     * @param acked true for acknowledged dialogue
     */
    @Override
    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    /**
     * Deletes this record from the database
     */
    @Override
    public void delete() {
        // Reloads the persistent instance by id and deletes that copy; if no row has this id,
        // nothing happens.
        SourceConfigExecutionRecord persistentSelf = getSourceConfigExecutionRecordFactory()
                .getExecutionRecordForId(id);
        
        if (persistentSelf != null) {
            getSourceConfigExecutionRecordFactory().deleteRecord(persistentSelf);
        }
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Reads each field through its getter; the agent id must be non-null here because toString
        // is called on it.
        builder.append("[")
        .append("id:").append(getId()).append(",")
        .append("data:").append(getPropertyData()).append(",")
        .append("acked:").append(isAcked()).append(",")
        .append("status:").append(getStatus()).append(",")
        .append("requested:").append(getRequestTime()).append(",")
        .append("started:").append(getStartTime()).append(",")
        .append("dialogue:").append(getDialogueId()).append(",")
        .append("agentId:").append(getAgentId().toString()).append(",")
        // the token itself is a credential and is kept out of the output
        .append("auth_token:").append(getAuthToken() != null ? "****" : null)
        .append("]");
        return builder.toString();
    }
}
