/*
 * A saved set of settings for installing agents on remote hosts: where the agent goes, which Java
 * it runs with, the temporary directory the installer may use, and the agent configuration
 * template that supplies the server and relay addresses. Stored in versioned configuration.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.vc.Persistent;

import java.util.UUID;

public interface AgentInstallProperties extends Persistent {

    UUID getId();

    String getName();

    String getDescription();

    /**
     * @return the directory the agent is installed into on the host
     */
    String getAgentDir();

    /**
     * @return the Java home the agent runs with on the host
     */
    String getJavaHomePath();

    /**
     * @return the directory the installer unpacks into on the host
     */
    String getTempDirPath();

    /**
     * @return the id of the agent configuration template to use, or null
     */
    UUID getAgentConfigTemplate();

    /**
     * Mark the settings deleted.
     */
    void delete();
}
