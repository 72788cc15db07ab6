/*
 * Persistent record of one discovery run, stored in ds_discovery_execution. It links the command,
 * the resource and the agent, and holds the action, status, timing, acknowledgement and an
 * optional auth token. A new record starts WAITING with a random id and the current time.
 * setRequestTime moves it to EXECUTING; setStatus with SUCCESS, FAILURE or CANCELLED stamps the
 * end time and deletes the stored auth token. Every setStatus call also sets or clears the
 * resource's discovery-failed flag. Listeners find a record by the agent command's id, which
 * getDialogueId also returns.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.resource.domain.Resource;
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_discovery_execution")
public class DiscoveryExecutionRecord implements PluginExecutionRecord {
    /**
     * WAITING is set on creation and EXECUTING by setRequestTime; the other three are terminal and
     * are set through setStatus.
     */
    public enum DiscoveryExecutionStatus {
        WAITING, EXECUTING, SUCCESS, FAILURE, CANCELLED
    }
    public enum DiscoveryExecutionAction {
        COMPARE, CONFIGURE, APPLY
    }
    /**
     * Stored in its column as characters through the uuid-char type; getDialogueId returns this
     * same value.
     */
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "command_id")
    private Command command;
    @NotNull
    @ManyToOne
    @JoinColumn(name = "resource_id")
    private Resource resource;
    @NotNull
    @ManyToOne
    @JoinColumn(name = "agent_id")
    private Agent agent;
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private DiscoveryExecutionStatus status;
    @Column(name="start_time")
    private long startTime;
    /**
     * Stays zero until a terminal status calls setEndDate.
     */
    @Column(name="end_time")
    private long endTime = 0;
    /**
     * Id of an auth token; setStatus deletes that token once the run reaches a terminal status.
     */
    @Column(name="auth_token")
    private String authToken;
    /**
     * A boxed Long so that it stays null until setRequestTime is called.
     */
    @Column(name="request_time")
    private Long requestTime;
    /**
     * Stored as a yes/no flag in the column.
     */
    @NotNull
    @Column(name="acked")
    @Type(type="yes_no")
    private boolean acked;
    @Column(name = "action")
    @Enumerated(EnumType.STRING)
    private DiscoveryExecutionAction actionType;
    
    /**
     * No-argument constructor for the persistence layer; it leaves every field unset, including
     * the status.
     */
    protected DiscoveryExecutionRecord() {
    }
    
    public DiscoveryExecutionRecord(Command command, Resource resource,
            Agent agent, DiscoveryExecutionAction action) {
        // The random id is also the dialogue id, which is how listeners find this record from the
        // agent command.
        this.id = UUID.randomUUID();
        this.command = command;
        this.resource = resource;
        this.agent = agent;
        this.actionType = action;
        this.startTime = System.currentTimeMillis();
        status = DiscoveryExecutionStatus.WAITING;
    }
    
    public Command getCommand() {
        return command;
    }
    
    public Resource getResource() {
        return resource;
    }
    
    @Override
    public Agent getAgent() {
        return agent;
    }

    public long getStartTime() {
        return startTime;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public UUID getId() {
        return id;
    }
    
    public void setEndDate() {
        endTime = System.currentTimeMillis();
    }

    public void setStatus(DiscoveryExecutionStatus status) {
        this.status = status;
        // Only the three terminal statuses stamp the end time and remove the token; WAITING or
        // EXECUTING leave both alone.
        if (status == DiscoveryExecutionStatus.SUCCESS || status == DiscoveryExecutionStatus.FAILURE || status == DiscoveryExecutionStatus.CANCELLED) {
            setEndDate();
            // a finished execution no longer needs its auth token
            String authToken = getAuthToken();
            if (authToken != null) {
                // The token is removed as the system user, and the previous user is restored even
                // if the lookup or delete throws.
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
        // This runs for every status: FAILURE sets the resource flag, and any other value, such as
        // SUCCESS or EXECUTING, clears it.
        if (status == DiscoveryExecutionStatus.FAILURE) {
            getResource().setDiscoveryFailed(true);
        } else {
            getResource().setDiscoveryFailed(false);
        }
    }
    
    public DiscoveryExecutionStatus getStatus() {
        return status;
    }
    
    @Override
    public UUID getDialogueId() {
        return id;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public Long getRequestTime() {
        return requestTime;
    }

    /**
     * Moves the status to EXECUTING whatever it was before, even a terminal one.
     */
    @Override
    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
        status = DiscoveryExecutionStatus.EXECUTING;
    }

    @Override
    public boolean isAcked() {
        return acked;
    }

    @Override
    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public DiscoveryExecutionAction getActionType() {
        return actionType;
    }
    public void setActionType(DiscoveryExecutionAction type) {
        this.actionType = type;
    }

    @Override
    public void delete() {
        // Reloads the record by its id and deletes that loaded copy, so a call on an instance that
        // was never saved or is already gone does nothing.
        DiscoveryExecutionRecord persistentSelf = this.getDiscoveryExecutionRecordFactory().getExecutionRecordForId(this.id);
        if (persistentSelf != null) {
            this.getDiscoveryExecutionRecordFactory().deleteRecord(persistentSelf);
        }
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }
}
