package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

/**
 * How the server shows one property of a step type, from its property-ui element.
 */
public class PluginCommandPropertyUIExtension implements Extension {
    private final PluginCommandPropertyUIType type;
    private final String label;
    private final String description;
    private String defaultValue;
    private final boolean hidden;

    public PluginCommandPropertyUIExtension(PluginCommandPropertyUIType type, String label,
            String description, String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    public PluginCommandPropertyUIType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Set from a default-value element, which wins over the attribute.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only the type matters to callers of a step: label, description and default are display.
     */
    @Override
    public boolean apiEquals(Extension that) {
        if (!(that instanceof PluginCommandPropertyUIExtension)) {
            return false;
        }
        return type == ((PluginCommandPropertyUIExtension) that).type;
    }

    @Override
    public String toString() {
        return "PropertyUI(" + type + ", " + label + ")";
    }
}
