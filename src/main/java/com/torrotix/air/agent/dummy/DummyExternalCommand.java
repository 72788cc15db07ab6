/*
 * Simulates a step. run always records two fixed output properties, then executes a DummyShellStep
 * script in the temp directory. The script is the step's own scriptBody for the Shell plugin, and
 * otherwise a single sleep of the default duration.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.cmd.external.ExternalCommand;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class DummyExternalCommand implements ExternalCommand {
    
    private AgentCommandMessage cmd;
    private Properties outputProps;
    private File tempDir;

    /**
     * Seconds, turned into "sleep N": 2.5 becomes "sleep 2.5", which DummyShellStep runs as a 2500
     * ms sleep. A negative value gives text that matches no command, so nothing sleeps.
     */
    private final double defaultDuration;

    public DummyExternalCommand(AgentCommandMessage cmd, File tempDir, double defaultDuration) {
        this.cmd = Objects.requireNonNull(cmd);
        this.defaultDuration = defaultDuration;
        this.tempDir = Objects.requireNonNull(tempDir);
        outputProps = new Properties();
    }

    @Override
    public Properties getOutputProps() {
        return outputProps;
    }

    @Override
    public Map<String, String> getOutputPropsMap() {
        // Copies into a fresh HashMap, converting keys and values with String.valueOf, so changing
        // the result leaves outputProps untouched.
        Map<String, String> map = new HashMap<String, String>();
        for (Object k : outputProps.keySet()) {
            map.put(String.valueOf(k), String.valueOf(outputProps.get(k)));
        }
        return map;
    }

    @Override
    public void run() throws Exception {
        final String pluginId = cmd.getPluginId();
        final Map<String, String> props = cmd.getProps();
        
        DummyShellStep shellStep = null;
        // Any other plugin, or a Shell step without scriptBody, falls back to the default sleep.
        if ("com.torrotix.air.plugin.Shell".equals(pluginId) && props.get("scriptBody") != null) {
            shellStep = new DummyShellStep(tempDir, props.get("scriptBody"));
        }
        else {
            shellStep = new DummyShellStep(tempDir, "sleep " + defaultDuration);
        }
        
        // have the script produce some output properties 
        outputProps.setProperty("somekey", "some value");
        // Both properties are set before the script runs, so they stay even if shellStep.run
        // throws.
        outputProps.put("Status", "Success");
        
        // run the script as configured above
        shellStep.run();
    }
}
