/*
 * Records an agent maintenance task that sets the agent's Java home path, stored in its own table
 * alongside the base task data and reporting itself as SET_JAVA_HOME.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_agent_set_java_task")
public class AgentSetJavaHomeTask extends AgentMaintenanceTask {
    @Column(name = "java_home", nullable = false)
    @Length(max = 1024)
    private String javaHome;

    // For Hibernate
    protected AgentSetJavaHomeTask() {
    }

    public AgentSetJavaHomeTask(Agent agent, AgentCommand cmd, String javaHome) {
        super(agent, cmd);

        setJavaHome(javaHome);
    }

    public String getJavaHome() {
        return this.javaHome;
    }

    @Override
    public TaskType getType() {
        return TaskType.SET_JAVA_HOME;
    }

    /**
     * Rejects null because the column is not nullable; the 1024 character limit is enforced by the
     * validator, not here.
     */
    protected void setJavaHome(String v) {
        this.javaHome = Objects.requireNonNull(v);
    }
}
