/*
 * Holds the package name, which must be non-null and at most 128 characters, for an
 * AgentMaintenanceTask that reports its type as UNINSTALL_JAVA.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_agent_uinst_java_task")
public class AgentUninstallJavaTask extends AgentMaintenanceTask {

    @Column(name="pkg_name", nullable=false)
    @Length(max=128)
    private String packageName;


    @SuppressWarnings("unused")
    protected AgentUninstallJavaTask() {}

    /**
     * The super constructor runs first, so a null name throws from setPackageName only after the
     * base fields are set.
     */
    public AgentUninstallJavaTask(Agent agent, AgentCommand cmd,
            String packageName) {

        super(agent, cmd);

        setPackageName(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public TaskType getType() {
        return AgentMaintenanceTask.TaskType.UNINSTALL_JAVA;
    }

    /**
     * Applies the column's nullable=false rule in Java, failing before any write. The length limit
     * is left to validation.
     */
    protected void setPackageName(String packageName) {
        if (packageName == null) {
            throw new NullPointerException();
        }

        this.packageName = packageName;
    }

}
