/*
 * Base entity for tasks an agent must carry out, such as installing Java or changing server pins,
 * with subclasses in joined tables that add their own fields. Each task reuses the id of the
 * AgentCommand it was created for, and the constructor checks that the command targets the same
 * agent and has the command type matching the subclass's getType. Status starts as INCOMPLETE, and
 * the modified date also serves as the HasLastModified timestamp.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name="ds_agent_maint_task")
public abstract class AgentMaintenanceTask
implements HasLastModified {

    public static enum TaskType {

        INSTALL_JAVA,
        UNINSTALL_JAVA,
        SET_JAVA_HOME,
        ADD_SERVER_PIN,
        REMOVE_SERVER_PIN;

        /**
         * Maps each task type to exactly one command type; the default throws RuntimeException for
         * a constant added without a case here.
         */
        public AgentCommandType
        getCommandType() {
            switch (this) {
            case INSTALL_JAVA:
                return AgentCommandType.INSTALL_JAVA_PACKAGE;

            case UNINSTALL_JAVA:
                return AgentCommandType.UNINSTALL_JAVA_PACKAGE;

            case SET_JAVA_HOME:
                return AgentCommandType.SET_JAVA_HOME;

            case ADD_SERVER_PIN:
                return AgentCommandType.ADD_SERVER_PIN;

            case REMOVE_SERVER_PIN:
                return AgentCommandType.REMOVE_SERVER_PIN;

            default:
                throw new RuntimeException("unimplemented");
            }
        }
    }

    /**
     * Stored by constant name, so renaming a constant stops it matching existing rows.
     */
    public enum TaskStatus {
        INCOMPLETE,
        SUCCESS,
        FAILURE,
        CANCELED
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @Version
    @Column(name="version")
    private long version;

    @OneToOne(fetch=FetchType.LAZY, optional = false)
    @JoinColumn(name="agent_id", nullable=false)
    private Agent agent;

    @Column(name="created_date")
    private long createdDate;

    @Column(name="modified_date")
    private long modifiedDate;

    @Column(name="status", nullable=false)
    @Enumerated(EnumType.STRING)
    private TaskStatus status;

    protected
    AgentMaintenanceTask() {
    }

    protected
    AgentMaintenanceTask(
        Agent agent,
        AgentCommand cmd) {
        setAgent(agent);
        // Sharing the command's id ties task and command one to one; a null command id throws
        // NullPointerException in setId.
        setId(cmd.getId());
        setStatus(TaskStatus.INCOMPLETE);

        final long now = System.currentTimeMillis();
        setCreatedDate(now);
        // Creation and modification dates start equal, both from a single clock read.
        setModifiedDate(getCreatedDate());

        // A mismatch throws IllegalArgumentException from the constructor, so the half-built task
        // is never returned.
        if (!agent.getAgentId().equals(cmd.getAgentId())) {
            throw new IllegalArgumentException("agentId inconsistent");
        }

        // getType runs while the subclass is still being constructed, so an override must not rely
        // on its own fields, which are not yet assigned.
        if (cmd.getType() != this.getType().getCommandType()) {
            throw new IllegalArgumentException(
                String.format(
                        "wrong command type: task=%s cmd=%s", this.getType(), cmd.getType()));
        }
    }

    public UUID
    getId() {
        return this.id;
    }

    protected void
    setId(UUID id) {
        id.getClass();
        this.id = id;
    }

    public long
    getVersion() {
        return this.version;
    }

    protected void
    setVersion(long version) {
        this.version = version;
    }

    public Agent
    getAgent() {
        return this.agent;
    }

    protected void
    setAgent(Agent agent) {
        agent.getClass();
        this.agent = agent;
    }

    public long
    getCreatedDate() {
        return this.createdDate;
    }

    protected void
    setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long
    getModifiedDate() {
        return this.modifiedDate;
    }

    public void
    setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public TaskStatus
    getStatus() {
        return this.status;
    }

    public void
    setStatus(TaskStatus status) {
        status.getClass();
        this.status = status;
    }

    @Override
    public long
    getLastModified() {
        return getModifiedDate();
    }

    @Override
    public void
    setLastModified(long lastModified) {
        setModifiedDate(lastModified);
    }

    public abstract TaskType getType();
}
