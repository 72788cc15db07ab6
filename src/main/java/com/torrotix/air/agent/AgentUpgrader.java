/*
 * Runs registered AgentUpgrade steps in insertion order when the stored agent version differs from
 * the binary version, then records the binary version through AgentVersion.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AgentUpgrader {
    private static final Logger log = Logger.getLogger(AgentUpgrader.class);
    
    private List<AgentUpgrade> upgrades;
    
    private String agentVersion;
    private String binaryVersion;
    private Properties props;
    private AgentVersion version;
    
    
    public AgentUpgrader(String agentVersion, String binaryVersion, Properties props, AgentVersion version) {
        this.agentVersion = agentVersion;
        this.binaryVersion = binaryVersion;
        this.props = props;
        this.version = version;
        
        upgrades = new ArrayList<AgentUpgrade>();
    }
    
    
    public boolean upgrade() throws Exception {
        boolean result = false;
        
        // Any string difference, including a downgrade, runs the steps; equal strings skip them
        // and leave the version file alone.
        if(!agentVersion.equals(binaryVersion)) {
            log.info("Upgrading agent from " + agentVersion + " to " + binaryVersion);

            for(AgentUpgrade runner : upgrades) {
                // Non-short-circuit OR, so every step runs and the result is true if any step
                // returned true.
                result |= runner.upgrade(agentVersion, props);
            }
            
            // Reached only if no step threw, so a failing step leaves the old version recorded.
            version.setVersion(binaryVersion);
            version.writeVersionToFile();
        }
        
        return result;
    }
    
    
    public void addUpgrade(AgentUpgrade upgrade) {
        upgrades.add(upgrade);
    }
}
