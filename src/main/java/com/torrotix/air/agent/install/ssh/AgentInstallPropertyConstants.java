/*
 * Property keys that AgentInstallPropertiesWriter uses when writing the install properties file,
 * covering agent identity, install directory, Java home and agent-communication settings; the
 * private constructor prevents instantiation.
 */
package com.torrotix.air.agent.install.ssh;

public final class AgentInstallPropertyConstants {
    
    public static final String JAVA_HOME = "IBM TorroTix Deploy/java.home";
    public static final String INSTALL_DIR = "install.agent.dir";
    public static final String AGENT_NAME = "locked/agent.name";
    public static final String AGENT_ID = "locked/agent.id";
    public static final String AGENTCOMM_SERVER_URI = "agentcomm.server.uri";
    public static final String AGENTCOMM_PROXY_URI = "agentcomm.proxy.uri";
    public static final String AGENTCOMM_ENABLED = "agentcomm.enabled";
    
    private AgentInstallPropertyConstants() {
        // Constants
    }
}
