/*
 * Serializable value holder for a dialogue id, an integer status, a type string and a Properties
 * set, created only within this package and read through getters.
 */
package com.torrotix.air.plugin_command;

import java.io.Serializable;
import java.util.Properties;

public class PluginRecoveryObject implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String dialogueId;
    private int status;
    private String type;
    private Properties props;
    
    /**
     * Stores props as given, so later changes to that Properties object show through
     * getProperties.
     */
    PluginRecoveryObject(String diaId, int status, String type, Properties props) {
        this.dialogueId = diaId;
        this.status = status;
        this.type = type;
        this.props = props;
    }
    
    public String getDialogueId() {
        return this.dialogueId;
    }
    
    public int getStatus() {
        return this.status;
    }
    
    public String getType() {
        return this.type;
    }
    
    public Properties getProperties() {
        return this.props;
    }
}
