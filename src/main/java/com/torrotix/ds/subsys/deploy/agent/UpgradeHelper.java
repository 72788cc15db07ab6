/*
 * Builds the URLs and relative file paths of the agent and relay upgrade packages.
 * SystemConfiguration is read through a Supplier on each call, so every result follows the current
 * configuration. getInstance binds that supplier to SystemConfiguration.getInstance.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Objects;
import java.util.function.Supplier;

public class UpgradeHelper {
    
    private static final String AGENT_JAR_OFFSET = "rest/agent/upgradeJar";
    private static final String AGENT_JAR_LOCATION = "../opt/air-agentupgrade.jar";
    private static final String RELAY_JAR_OFFSET = "rest/relay/upgradeJar";
    private final Supplier<SystemConfiguration> config;
    
    public static UpgradeHelper getInstance() {
        return new UpgradeHelper(SystemConfiguration::getInstance);
    }
    
    UpgradeHelper(Supplier<SystemConfiguration> config) {
        super();
        this.config = Objects.requireNonNull(config);
    }

    public String getAgentUpgradeJarUrl() {
        return getUpgradeJarUrl(AGENT_JAR_OFFSET);
    }

    public String getAgentUpgradeJarLocation() {
        return AGENT_JAR_LOCATION;    
    }

    public String getRelayUpgradeJarUrl() {
        return getUpgradeJarUrl(RELAY_JAR_OFFSET);
    }

    public String getRelayUpgradeJarLocation() {
        return "../opt/tomcat/webapps/ROOT/tools/" + config.get().getProductSimpleName() + "-agentrelay.zip";
    }   

    private String getUpgradeJarUrl(String jarOffset) {
        String webUrl = config.get().getExternalURL();

        String jarUrl = webUrl;
        if (!jarUrl.endsWith("/")) {
            jarUrl += "/";
        }

        jarUrl += jarOffset;
        return jarUrl;
    }
}
