package com.torrotix.air.devilfish.apps.agentcontrol;

import java.util.Map;

/**
 * Values and errors come back as two maps keyed by property name. Nothing here requires the two
 * key sets to be disjoint.
 */
public interface PropertiesCollector {

    /**
     * @return Map property key, collected value
     */
    public Map<String, String> getProperties();
    
    /**
     * @return Map property key, error message
     */
    public Map<String, String> getErrors();
}
