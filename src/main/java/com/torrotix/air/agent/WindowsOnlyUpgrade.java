package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;
import com.torrotix.commons.detection.GetOs;

import java.util.Properties;

/**
 * Wraps another upgrade and runs it only when the OS reported by GetOs is Windows.
 */
public class WindowsOnlyUpgrade implements AgentUpgrade {
    
    private AgentUpgrade upg;
    
    /**
     * Wraps the given upgrade so that it only runs on Windows.
     */
    WindowsOnlyUpgrade(AgentUpgrade upgrade) {
        this.upg = upgrade;
    }

    /**
     * Calls the upgrade method of the passed in upgrade
     * if the current system is Windows.
     * @return Returns false if not Windows
     */
    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        if (isWindows()) {
            // The wrapped upgrade's result is passed through unchanged.
            return upg.upgrade(curVersion, props);
        }
        else {
            return false;
        }
    }

    /**
     * @return Returns true if the system is windows, else false
     */
    private boolean isWindows() {
        // Exact, case-sensitive match against the lower-case name returned by GetOs.
        return GetOs.getOs().equals("windows");
    }

}
