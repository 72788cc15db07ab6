package com.torrotix.air.agent.upgrade;

import java.util.Properties;

/**
 * Implementations upgrade the running agent in place. A false return is a reported outcome; fatal
 * errors surface as exceptions.
 */
public interface AgentUpgrade {
    /**
     * Perform an in-place upgrade of the currently running agent.
     * 
     * @param agentSourceDirPath
     *            the agent source directory
     * @param agentProperties
     *            the agent properties
     * @return the result of the upgrade
     * @throws Exception
     *             if a fatal error occurs
     */
    public boolean upgrade(String agentSourceDirPath, Properties agentProperties) throws Exception;
}
