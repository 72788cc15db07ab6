/*
 * Runs one external command, then exposes its output properties as Properties or as a string map.
 */
package com.torrotix.air.agent.cmd.external;

import java.util.Map;
import java.util.Properties;

public interface ExternalCommand {

    public void run() throws Exception;

    public Properties getOutputProps();

    public Map<String,String> getOutputPropsMap();
}
