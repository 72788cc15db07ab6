package com.torrotix.air.agent.install.ssh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Writes {@link AgentInstallProperties} to file
 */
public class AgentInstallPropertiesWriter {


    /**
     * Writes an install properties file from the install properties and outputs to the provided file
     * @param installProps The agent install properties to write 
     * @param file The file on disk to write the install properties to
     * @throws IOException If an error occurs
     */
    public void writeToPropertiesFile(AgentInstallProperties installProps, File file) throws IOException {
        file.getParentFile().mkdirs();
        Properties outputProps = new Properties();
        setProperty(outputProps, AgentInstallPropertyConstants.AGENT_NAME, installProps.getAgentName());
        setProperty(outputProps, AgentInstallPropertyConstants.INSTALL_DIR, installProps.getInstallDir());
        setProperty(outputProps, AgentInstallPropertyConstants.JAVA_HOME, installProps.getJavaHome());
        setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_SERVER_URI, installProps.getAgentCommServerUri());
        setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_PROXY_URI, installProps.getAgentCommProxyUri());
        
        if (installProps.isAgentCommEnabled()) {
            setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_ENABLED, "true");
        }
        
        if (installProps.getAgentId() != null) {
            setProperty(outputProps, AgentInstallPropertyConstants.AGENT_ID, installProps.getAgentId());
        }
        
        for (Map.Entry<String, String> ent : installProps.getProperties().entrySet()) {
            setProperty(outputProps, ent.getKey(), ent.getValue());
        }
        
        try (FileOutputStream o = new FileOutputStream(file)) {
            outputProps.store(o, null);
        }
    }

    private void setProperty(Properties props, String key, String value) {
        props.setProperty(key, value == null ? "" : value);
    }
}
