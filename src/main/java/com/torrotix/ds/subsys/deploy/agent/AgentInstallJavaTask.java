/*
 * Maintenance task entity recording which Java package an agent is to install, kept in its own
 * joined table and tied to an INSTALL_JAVA_PACKAGE command.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.java.JavaPackageName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Entity representing a task command to install a Java package on the agent.
 */
@Entity
@Table(name="ds_agent_inst_java_task")
public class AgentInstallJavaTask
extends AgentMaintenanceTask {

    @Column(name="pkg_name", nullable=false)
    @Type(
            type="com.torrotix.ds.persistence.types.JavaPackageNameType")
    private JavaPackageName packageName;

    protected
    AgentInstallJavaTask() {
    }

    public
    AgentInstallJavaTask(
            Agent agent, AgentCommand cmd, JavaPackageName packageName) {
        // The superclass constructor calls getType and rejects a command whose type is not
        // INSTALL_JAVA_PACKAGE before packageName is set.
        super(agent, cmd);
        setPackageName(packageName);
    }

    public JavaPackageName
    getPackageName() {
        return packageName;
    }

    @Override
    public TaskType
    getType() {
        return TaskType.INSTALL_JAVA;
    }

    protected void
    setPackageName(JavaPackageName packageName) {
        // A null package name throws NullPointerException, in line with the non-null column.
        packageName.getClass();
        this.packageName = packageName;
    }
}
