/*
 * An agent command row (rt_command) without its command data, for listings and state and
 * log-mode changes that need not load and decrypt the data.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="rt_command")
public class AgentCommandThin extends AgentCommandBase {

    /**
     * For Hibernate.
     */
    protected AgentCommandThin() {
    }
}
