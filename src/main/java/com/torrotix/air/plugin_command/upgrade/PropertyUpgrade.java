/*
 * Record of one property change: its new name, its former name and a default value, all set once
 * by the constructor.
 */
package com.torrotix.air.plugin_command.upgrade;

public class PropertyUpgrade {
    private String name;
    private String oldName;
    private String defaultValue;

    public PropertyUpgrade(String name, String oldName, String defaultValue) {
        this.name = name;
        this.oldName = oldName;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return this.name;
    }

    public String getOldName() {
        return this.oldName;
    }
    
    public String getDefaultValue() {
        return this.defaultValue;
    }
}
