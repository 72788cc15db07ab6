/*
 * A mutable holder for the settings of one remote agent install. The fixed settings have plain
 * getters and setters, and any further key/value pairs go into an insertion-ordered map. Nothing
 * is checked or defaulted here: every String field starts null and the comm flag starts false
 * until a setter runs.
 */
package com.torrotix.air.agent.install.ssh;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values written to the install.properties file the agent installer reads on the remote host.
 */
public class AgentInstallProperties {
    private String agentName;
    private String installDir;
    private String javaHome;
    private String agentCommServerUri;
    private String agentCommProxyUri;
    /**
     * Primitive, so it reads false when the setter was never called.
     */
    private boolean agentCommEnabled;
    private String agentId;
    /**
     * LinkedHashMap keeps keys in the order setProperty first added them. Putting an existing key
     * again replaces its value but keeps its place.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getAgentCommServerUri() {
        return agentCommServerUri;
    }

    public void setAgentCommServerUri(String agentCommServerUri) {
        this.agentCommServerUri = agentCommServerUri;
    }

    public String getAgentCommProxyUri() {
        return agentCommProxyUri;
    }

    public void setAgentCommProxyUri(String agentCommProxyUri) {
        this.agentCommProxyUri = agentCommProxyUri;
    }

    public boolean isAgentCommEnabled() {
        return agentCommEnabled;
    }

    public void setAgentCommEnabled(boolean agentCommEnabled) {
        this.agentCommEnabled = agentCommEnabled;
    }

    /**
     * Null unless the agent is to be installed with a given ID.
     */
    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Further properties, written as they are; the live map, in insertion order.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        // A later call with the same key overwrites the earlier value without moving the key.
        properties.put(key, value);
    }
}
